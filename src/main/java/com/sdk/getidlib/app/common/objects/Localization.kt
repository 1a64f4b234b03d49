/*
 * Holds the current screen texts as one Dictionary, whose properties look up server translations
 * by key and fall back to built-in English. setDictionary swaps in a whole new Dictionary rather
 * than changing the old one. Code that kept a reference to an earlier dictionary therefore keeps
 * reading its texts. Code that reads Localization.dictionary at each use sees the change.
 */
package com.sdk.getidlib.app.common.objects

import kotlin.properties.ReadOnlyProperty

/**
 * The texts shown on screen: English by default, replaced by the server's translations.
 */
object Localization {

    /**
     * Starts with an empty map, so every property reads its English default until setDictionary is
     * called.
     */
    var dictionary: Dictionary = Dictionary(emptyMap())
        private set

    /**
     * Each key the translations hold replaces its English default; the other keys keep their
     * defaults, also when an earlier call had translated them.
     */
    fun setDictionary(translations: Map<String, String>) {
        // Example: after setDictionary(mapOf("global_shared_next" to "Weiter")),
        // global_shared_next reads "Weiter" and global_shared_cancel reads "Cancel"; a later call
        // without that key brings "Next" back.
        dictionary = Dictionary(translations)
    }

    /**
     * Each property is named as its translation key and reads that key's text, or its default.
     */
    @Suppress("PropertyName")
    class Dictionary(private val translations: Map<String, String?>) {
        /**
         * The translation key is the property name exactly as written, so renaming a property
         * breaks its match with the translations and it falls back to its default.
         */
        val document_badPhoto_noDocument by text("We could not find a document in the photo")
        val document_choice_countryPlaceholder by text("Issuing country")
        val document_choice_description by text("Choose the country that issued your document and the document type")
        val document_errors_missingFrontSide by text("The front side of the document is missing")
        val document_errors_unacceptableDocumentType by text("This document type is not accepted")
        val document_nfc_description by text("Your document has a chip. Scan it to verify the document faster")
        val document_nfc_deviceIsTooFar by text("Keep the phone close to the document")
        val document_nfc_failureDescription by text("We could not read the chip. Try again or skip this step")
        val document_nfc_failureTitle by text("Chip reading failed")
        val document_nfc_instructions by text("Place your phone on the document and hold still")
        val document_nfc_noChip by text("My document has no chip")
        val document_nfc_scan by text("Scan")
        val document_nfc_skipAndGo by text("Skip and continue")
        val document_nfc_successDescription by text("The chip was read")
        val document_nfc_successTitle by text("Success")
        val document_shared_backHeader_mobile by text("Take a photo of the back side")
        val document_shared_documentPhoto by text("Document photo")
        val document_shared_frontHeader_mobile by text("Take a photo of the front side")
        val document_shared_singleHeader_mobile by text("Take a photo of the document")
        val document_sourceChoice_description by text("Take a photo of your document or upload one from the gallery")
        val document_sourceChoice_galleryOption_mobile by text("Upload from gallery")
        val document_sourceChoice_title by text("Document photo")
        val document_types_drivingLicence by text("Driving licence")
        val document_types_idCard by text("ID card")
        val document_types_passport by text("Passport")
        val document_types_residencePermit by text("Residence permit")
        val document_types_voterCard by text("Voter card")
        val errors_shared_somethingWentWrong by text("Something went wrong")
        val errors_verifyData_description by text("Your data could not be sent. Check your connection and try again")
        val errors_verifyData_title by text("Sending failed")
        val global_session_alreadyExists by text("A verification for this session already exists")
        val global_session_warning by text("Warning")
        val global_shared_accessToCameraDescription_mobile by text("Allow access to the camera in the settings to continue")
        val global_shared_cancel by text("Cancel")
        val global_shared_error by text("Error")
        val global_shared_finish by text("Finish")
        val global_shared_goToSettings_mobile by text("Go to settings")
        val global_shared_makePhoto by text("Take a photo")
        val global_shared_next by text("Next")
        val global_shared_okGotIt by text("OK, got it")
        val global_shared_pleaseRetake by text("Please retake the photo")
        val global_shared_retake by text("Retake")
        val global_shared_tryAgain by text("Try again")
        val global_shared_tryLater by text("Try later")
        val global_shared_usePhoto_mobile by text("Use photo")
        val global_shared_wellDone by text("Well done!")
        /**
         * The ActionName entries are short lowercase labels and the Command entries full
         * instructions; the two tilt actions have a label here but no command text.
         */
        val liveness_actions_closeEyesActionName by text("close eyes")
        val liveness_actions_closeEyesCommand by text("Close your eyes")
        val liveness_actions_smileActionName by text("smile")
        val liveness_actions_smileCommand by text("Smile")
        val liveness_actions_tiltLeftActionName by text("tilt left")
        val liveness_actions_tiltRightActionName by text("tilt right")
        val liveness_actions_turnLeftActionName by text("turn left")
        val liveness_actions_turnLeftCommand by text("Turn your head left")
        val liveness_actions_turnRightActionName by text("turn right")
        val liveness_actions_turnRightCommand by text("Turn your head right")
        val liveness_errors_followInstructions by text("Please follow the instructions.")
        val liveness_errors_multipleFaces by text("More than one face is in the frame")
        val liveness_errors_noFace by text("No face is in the frame")
        val liveness_errors_slowConnection by text("The connection is too slow")
        val liveness_errors_timeout by text("Time is up")
        val liveness_errors_tooManyFrames by text("Too many frames were sent")
        val liveness_errors_tooManyWarnings by text("Too many warnings")
        val liveness_info_alone by text("Only you are in the frame")
        val liveness_info_faceInFrame by text("Your face is inside the frame")
        val liveness_info_title by text("Before you start, make sure that")
        val liveness_info_wellLit by text("Your face is well lit")
        val liveness_preparations_next_mobile by text("I'm ready")
        val liveness_session_detectedTask by text("Detected:")
        val liveness_session_expectedTask by text("Expected:")
        val liveness_session_ok by text("OK")
        val liveness_session_success by text("Liveness check passed")
        val liveness_session_taskComplete by text("Task complete")
        val liveness_shared_header by text("Liveness check")
        val profileData_fieldCategories_address by text("Address")
        val profileData_fieldCategories_dateOfBirth by text("Date of birth")
        val profileData_fieldCategories_email by text("Email")
        val profileData_fieldCategories_firstName by text("First name")
        val profileData_fieldCategories_lastName by text("Last name")
        val profileData_fieldCategories_nationality by text("Nationality")
        val profileData_fieldCategories_personalNumber by text("Personal number")
        val profileData_fieldCategories_sex by text("Sex")
        val profileData_form_allowedFileFormats by text("Allowed file formats:")
        val selfie_badPhoto_noFace by text("No face found on the photo. Please try again")
        val selfie_shared_header by text("Selfie")
        /**
         * The double underscore is part of the key, since the key is this name as written.
         */
        val submission__sendingData by text("Sending your data…")
        val thanks__description by text("Your data has been sent for verification")
        val thanks__header by text("Thank you!")
        val video_completion_description by text("Your video has been recorded")
        val video_completion_title by text("Video recorded")
        val video_preview_approve by text("Use video")
        val video_preview_retake by text("Retake")

        /**
         * Builds one delegate per property whose lookup runs on every read, not once at
         * construction; a key that is absent or mapped to null yields the default passed here.
         */
        private fun text(default: String) =
            ReadOnlyProperty<Dictionary, String> { _, property -> translations[property.name] ?: default }
    }
}
