/*
 * Wires each repository to its runtime state from storage, creating every repository once per
 * component. Some states are shared. appPhotoState feeds the photo, document type and video
 * recording repositories, and setupState feeds setup and photo. loadingRepository is built from
 * repository instances, so it comes after them.
 */
package com.sdk.getidlib.app.di.repository

import android.content.Context
import com.sdk.getidlib.app.di.network.NetworkComponent
import com.sdk.getidlib.app.di.storage.StorageComponent
import com.sdk.getidlib.model.data.repository.consent.ConsentRepository
import com.sdk.getidlib.model.data.repository.consent.ConsentRepositoryImpl
import com.sdk.getidlib.model.data.repository.document_type.DocumentTypeRepository
import com.sdk.getidlib.model.data.repository.document_type.DocumentTypeRepositoryImpl
import com.sdk.getidlib.model.data.repository.events.EventsRepository
import com.sdk.getidlib.model.data.repository.events.EventsRepositoryImpl
import com.sdk.getidlib.model.data.repository.flow.FlowRepository
import com.sdk.getidlib.model.data.repository.flow.FlowRepositoryImpl
import com.sdk.getidlib.model.data.repository.form.FormRepository
import com.sdk.getidlib.model.data.repository.form.FormRepositoryImpl
import com.sdk.getidlib.model.data.repository.liveness.LivenessRepository
import com.sdk.getidlib.model.data.repository.liveness.LivenessRepositoryImpl
import com.sdk.getidlib.model.data.repository.loading.LoadingRepository
import com.sdk.getidlib.model.data.repository.loading.LoadingRepositoryImpl
import com.sdk.getidlib.model.data.repository.photo.PhotoRepository
import com.sdk.getidlib.model.data.repository.photo.PhotoRepositoryImpl
import com.sdk.getidlib.model.data.repository.setup.SetupRepository
import com.sdk.getidlib.model.data.repository.setup.SetupRepositoryImpl
import com.sdk.getidlib.model.data.repository.thank_you.ThankYouRepository
import com.sdk.getidlib.model.data.repository.thank_you.ThankYouRepositoryImpl
import com.sdk.getidlib.model.data.repository.video_recording.VideoRecordingRepository
import com.sdk.getidlib.model.data.repository.video_recording.VideoRecordingRepositoryImpl

/**
 * One repository of each kind for the flow, over the states in storage.
 */
class RepositoryComponent(
    context: Context,
    storage: StorageComponent,
    network: NetworkComponent
) {
    /**
     * Setup gets setupState and the network component.
     */
    val setupRepository: SetupRepository = SetupRepositoryImpl(storage.setupState, network)

    val consentRepository: ConsentRepository = ConsentRepositoryImpl(storage.appConsentState)

    val flowRepository: FlowRepository = FlowRepositoryImpl(storage.appFlowState)

    val formRepository: FormRepository = FormRepositoryImpl(storage.appFormState)

    /**
     * Photo also receives setupState besides its own photo state.
     */
    val photoRepository: PhotoRepository =
        PhotoRepositoryImpl(storage.appPhotoState, storage.setupState, network)

    /**
     * Document type also receives appPhotoState, so it and the photo repository act on one shared
     * state instance.
     */
    val documentTypeRepository: DocumentTypeRepository =
        DocumentTypeRepositoryImpl(storage.appDocumentTypeState, storage.appPhotoState, network)

    /**
     * Liveness gets the preferences on disk in addition to its runtime state.
     */
    val livenessRepository: LivenessRepository =
        LivenessRepositoryImpl(storage.appLivenessState, storage.preferences)

    val thankYouRepository: ThankYouRepository = ThankYouRepositoryImpl(storage.appThankYouState)

    val videoRecordingRepository: VideoRecordingRepository =
        VideoRecordingRepositoryImpl(storage.appVideoRecordingState, storage.appPhotoState)

    /**
     * Built from the repository instances declared above, so it must stay below them.
     */
    val loadingRepository: LoadingRepository = LoadingRepositoryImpl(
        setupRepository,
        consentRepository,
        documentTypeRepository,
        formRepository,
        photoRepository,
        livenessRepository,
        videoRecordingRepository,
        network
    )

    /**
     * Keeps the context passed in, which DI gives as the application context.
     */
    val eventsRepository: EventsRepository = EventsRepositoryImpl(context, network)
}
