/*
 * Serves the chip reading screen from DocumentTypeRepository. mrzRecord is read fresh from it on
 * each access, and the file and record text read from the chip are saved straight back to it.
 * followCapture is a static helper that edits the flow list to add this screen.
 */
package com.sdk.getidlib.presentation.features.nfc

import com.sdk.getidlib.app.common.objects.Localization
import com.sdk.getidlib.app.common.objects.Screens
import com.sdk.getidlib.model.app.navigation.ScreenFlowItem
import com.sdk.getidlib.model.data.repository.document_type.DocumentTypeRepository
import com.sdk.getidlib.model.data.repository.flow.FlowRepository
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
        startFlowScreen(ActionBarMode.BACK)
        view.changeTitleToolbar(Localization.dictionary.document_shared_documentPhoto)
    }

    override fun saveNfcFile(file: File) {
        documentTypeRepository.saveNfcFile(file)
    }

    override fun saveNfcRecord(record: String) {
        documentTypeRepository.saveNfcRecord(record)
    }

    companion object {
        /**
         * Keys compared against flow item names to find where the capture ends.
         */
        private val captureScreens = setOf(Screens.FrontPhotoDocument.screenKey, Screens.BackPhotoDocument.screenKey)

        /**
         * Puts the NFC screen into the flow once, right after the document capture (after its back
         * side when the flow holds one): an MRZ record was read, and it opens the chip.
         */
        fun followCapture(flowRepository: FlowRepository) {
            val flows = flowRepository.getActiveFlows()
            // If an NFC screen is already in the flow, nothing is added, so calling again leaves
            // the flow unchanged.
            if (flows.any { it.name == Screens.Nfc.screenKey }) return
            // Example: flows consent, front, back, selfie give index 2, so NFC goes in at 3,
            // before selfie. With no capture screen, indexOfLast gives -1 and NFC goes first.
            val index = flows.indexOfLast { it.name in captureScreens } + 1
            flowRepository.onUpdateFlows(flows.toMutableList().apply { add(index, ScreenFlowItem(Screens.Nfc.screenKey, true)) })
        }
    }
}
