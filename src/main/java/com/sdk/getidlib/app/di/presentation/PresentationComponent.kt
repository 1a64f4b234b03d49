/*
 * Creates a presenter for each screen from the one storage and repository instances of the flow.
 * Every call builds a fresh presenter, but all presenters of a flow share the same repositories.
 * What one screen writes into a repository is therefore what the next screen's presenter reads.
 * The methods take no arguments and keep nothing between calls.
 */
package com.sdk.getidlib.app.di.presentation

import com.sdk.getidlib.app.di.repository.RepositoryComponent
import com.sdk.getidlib.app.di.storage.StorageComponent
import com.sdk.getidlib.presentation.activity.GetIdContract
import com.sdk.getidlib.presentation.activity.GetIdPresenter
import com.sdk.getidlib.presentation.features.consent.ConsentContract
import com.sdk.getidlib.presentation.features.consent.ConsentPresenter
import com.sdk.getidlib.presentation.features.document_type.ChoosingDocumentTypeContract
import com.sdk.getidlib.presentation.features.document_type.ChoosingDocumentTypePresenter
import com.sdk.getidlib.presentation.features.document_type.PickDocumentImageContract
import com.sdk.getidlib.presentation.features.document_type.PickDocumentImagePresenter
import com.sdk.getidlib.presentation.features.form.FormContract
import com.sdk.getidlib.presentation.features.form.FormPresenter
import com.sdk.getidlib.presentation.features.guidelines.BackPhotoGuidelinePresenter
import com.sdk.getidlib.presentation.features.guidelines.BaseGuidelineContract
import com.sdk.getidlib.presentation.features.guidelines.FrontPhotoGuidelinePresenter
import com.sdk.getidlib.presentation.features.guidelines.PassportGuidelinePresenter
import com.sdk.getidlib.presentation.features.guidelines.SelfieGuidelinePresenter
import com.sdk.getidlib.presentation.features.liveness.LivenessContract
import com.sdk.getidlib.presentation.features.liveness.LivenessPresenter
import com.sdk.getidlib.presentation.features.loading.LoadingContract
import com.sdk.getidlib.presentation.features.loading.LoadingPresenter
import com.sdk.getidlib.presentation.features.nfc.NfcContract
import com.sdk.getidlib.presentation.features.nfc.NfcPresenter
import com.sdk.getidlib.presentation.features.photo_document.BackPhotoDocumentPresenter
import com.sdk.getidlib.presentation.features.photo_document.FrontPhotoDocumentPresenter
import com.sdk.getidlib.presentation.features.photo_document.LibraryDocumentPresenter
import com.sdk.getidlib.presentation.features.selfie.SelfieContract
import com.sdk.getidlib.presentation.features.selfie.SelfiePresenter
import com.sdk.getidlib.presentation.features.thank_you.ThankYouContract
import com.sdk.getidlib.presentation.features.thank_you.ThankYouPresenter
import com.sdk.getidlib.presentation.features.video_recording.VideoRecordingContract
import com.sdk.getidlib.presentation.features.video_recording.VideoRecordingPresenter
import com.sdk.getidlib.presentation.features.video_recording.VideoRecordingPreviewContract
import com.sdk.getidlib.presentation.features.video_recording.VideoRecordingPreviewPresenter

/**
 * Builds a new presenter for each screen that asks for one, over the flow's repositories.
 */
class PresentationComponent(
    private val storage: StorageComponent,
    private val repository: RepositoryComponent
) {
    /**
     * The activity's presenter gets nine repositories plus the preferences, the widest view of the
     * flow of any presenter here.
     */
    fun getId(): GetIdContract.Presenter = GetIdPresenter(
        repository.setupRepository,
        repository.consentRepository,
        repository.flowRepository,
        repository.livenessRepository,
        repository.photoRepository,
        repository.videoRecordingRepository,
        repository.formRepository,
        repository.documentTypeRepository,
        repository.thankYouRepository,
        storage.preferences
    )

    fun consent(): ConsentContract.Presenter = ConsentPresenter(repository.consentRepository)

    /**
     * The form also gets the consent repository and the preferences, not only its own repository.
     */
    fun form(): FormContract.Presenter =
        FormPresenter(repository.formRepository, repository.consentRepository, storage.preferences)

    /**
     * The loading repository is itself built over most of the other repositories.
     */
    fun loading(): LoadingContract.Presenter = LoadingPresenter(repository.loadingRepository)

    /**
     * Recording and its preview share one video recording repository instance.
     */
    fun videoRecording(): VideoRecordingContract.Presenter = VideoRecordingPresenter(repository.videoRecordingRepository)

    fun videoRecordingPreview(): VideoRecordingPreviewContract.Presenter =
        VideoRecordingPreviewPresenter(repository.videoRecordingRepository)

    /**
     * NFC works from the document type repository.
     */
    fun nfc(): NfcContract.Presenter = NfcPresenter(repository.documentTypeRepository)

    fun choosingDocumentType(): ChoosingDocumentTypeContract.Presenter =
        ChoosingDocumentTypePresenter(repository.documentTypeRepository)

    fun pickDocumentImage(): PickDocumentImageContract.Presenter =
        PickDocumentImagePresenter(repository.documentTypeRepository)

    fun thankYou(): ThankYouContract.Presenter = ThankYouPresenter(repository.thankYouRepository)

    fun livenessCheck(): LivenessContract.Presenter = LivenessPresenter(repository.livenessRepository)

    /**
     * Selfie uses the same photo repository instance as the document photo screens.
     */
    fun selfie(): SelfieContract.Presenter = SelfiePresenter(repository.photoRepository)

    /**
     * The four guideline presenters share one contract type and one repository, differing only in
     * class.
     */
    fun frontPhotoGuideline(): BaseGuidelineContract.Presenter =
        FrontPhotoGuidelinePresenter(repository.documentTypeRepository)

    fun backPhotoGuideline(): BaseGuidelineContract.Presenter =
        BackPhotoGuidelinePresenter(repository.documentTypeRepository)

    fun passportGuideline(): BaseGuidelineContract.Presenter =
        PassportGuidelinePresenter(repository.documentTypeRepository)

    fun selfieGuideline(): BaseGuidelineContract.Presenter =
        SelfieGuidelinePresenter(repository.documentTypeRepository)

    /**
     * Internal, so visible only inside the module, and typed as the concrete class rather than a
     * contract, like the other two document photo factories.
     */
    internal fun frontPhotoDocument(): FrontPhotoDocumentPresenter = FrontPhotoDocumentPresenter(
        repository.photoRepository,
        repository.documentTypeRepository,
        repository.formRepository
    )

    /**
     * Takes the same three repositories as the front and library document photo presenters.
     */
    fun backPhotoDocument(): BackPhotoDocumentPresenter = BackPhotoDocumentPresenter(
        repository.photoRepository,
        repository.documentTypeRepository,
        repository.formRepository
    )

    internal fun libraryPhotoDocument(): LibraryDocumentPresenter = LibraryDocumentPresenter(
        repository.photoRepository,
        repository.documentTypeRepository,
        repository.formRepository
    )
}
