/*
 * Names every screen of the flow as a singleton object with a string key. Because the class is
 * sealed, a when over Screens can cover all cases without an else branch. Objects compare by
 * identity, while the key is the string form of a screen.
 */
package com.sdk.getidlib.app.common.objects

/**
 * The screens of the flow; screenKey names the fragment GetIdActivity shows for it.
 */
sealed class Screens(val screenKey: String) {
    /**
     * Keys are distinct snake_case strings; two objects sharing a key could not be told apart by
     * key.
     */
    object Consent : Screens("consent")
    object Form : Screens("form")
    object ChooseDocumentType : Screens("choose_document_type")
    object PickDocumentImage : Screens("pick_document_image")
    object FrontGuideline : Screens("front_guideline")
    object BackGuideline : Screens("back_guideline")
    object PassportGuideline : Screens("passport_guideline")
    object SelfieGuideline : Screens("selfie_guideline")
    object FrontPhotoDocument : Screens("front_photo_document")
    object BackPhotoDocument : Screens("back_photo_document")
    object LibraryPhotoDocument : Screens("library_photo_document")
    object Nfc : Screens("nfc")
    object Selfie : Screens("selfie")
    object LivenessCheck : Screens("liveness_check")
    object VideoRecording : Screens("video_recording")
    object VideoRecordingPreview : Screens("video_recording_preview")
    object Loading : Screens("loading")
    object ThankYou : Screens("thank_you")
}
