package com.sdk.getidlib.presentation.features.nfc

import com.sdk.getidlib.app.common.objects.Localization
import com.sdk.getidlib.app.common.objects.Screens
import com.sdk.getidlib.model.data.repository.document_type.DocumentTypeRepository
import com.sdk.getidlib.mrz.MrzRecord
import com.sdk.getidlib.presentation.global.BasePresenterImpl
import com.sdk.getidlib.ui.common.ActionBarMode

import java.io.File

/**
 * Keeps what was read from the document's chip: its MRZ and the face picture.
 */
class NfcPresenter(
    private val documentTypeRepository: DocumentTypeRepository
) : BasePresenterImpl<NfcContract.View>(), NfcContract.Presenter {

    override lateinit var view: NfcContract.View
    override var flowScreen: String? = Screens.Nfc.screenKey
    override var formTitleScreen: String? = null
    override var eventScreenName: String? = "nfc"

    override val mrzRecord: MrzRecord?
        get() = documentTypeRepository.getMrzRecord()

    override fun onStart() {
        super.onStart()
        updateCurrentFlowScreen()
        view.changeToolbarMode(ActionBarMode.BACK)
        view.changeTitleToolbar(Localization.dictionary.document_shared_documentPhoto)
        setDesignColorSchema()
    }

    override fun saveNfcFile(file: File) {
        documentTypeRepository.saveNfcFile(file)
    }

    override fun saveNfcRecord(record: String) {
        documentTypeRepository.saveNfcRecord(record)
    }
}
