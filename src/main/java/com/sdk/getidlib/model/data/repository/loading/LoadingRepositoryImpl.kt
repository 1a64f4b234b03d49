/*
 * Builds and sends the final verification submission: a JSON envelope plus multipart media parts,
 * both read from the other repositories at call time. sendEnvelopedApp serializes an
 * EnvelopedAppRequest holding the token manager's jwt and the user data built by getUserData and
 * getEA, which merge setup metadata, consent and form values, the chosen document and liveness
 * signatures. Media goes separately: getPhoto wraps each captured file with a fixed part name and
 * MIME type, getAdditionalFiles turns form file fields into parts, and the liveness parts come
 * ready-made. getPhoto asserts its source with !!, so it is only called after a null check on that
 * same source.
 */
package com.sdk.getidlib.model.data.repository.loading

import com.google.gson.GsonBuilder
import com.sdk.getidlib.app.common.objects.PhotoEnum
import com.sdk.getidlib.app.di.network.NetworkComponent
import com.sdk.getidlib.app.utils.getCurrentDateTime
import com.sdk.getidlib.app.utils.getIPAddress
import com.sdk.getidlib.model.app.form.FormValueType
import com.sdk.getidlib.model.data.repository.consent.ConsentRepository
import com.sdk.getidlib.model.data.repository.document_type.DocumentTypeRepository
import com.sdk.getidlib.model.data.repository.form.FormRepository
import com.sdk.getidlib.model.data.repository.liveness.LivenessRepository
import com.sdk.getidlib.model.data.repository.photo.PhotoRepository
import com.sdk.getidlib.model.data.repository.setup.SetupRepository
import com.sdk.getidlib.model.data.repository.video_recording.VideoRecordingRepository
import com.sdk.getidlib.model.entity.ea.Document
import com.sdk.getidlib.model.entity.ea.EnvelopedAppRequest
import com.sdk.getidlib.model.entity.ea.EnvelopedApplication
import com.sdk.getidlib.model.entity.ea.Face
import com.sdk.getidlib.model.entity.ea.Field
import com.sdk.getidlib.model.entity.ea.LivenessArtifactAttributes
import com.sdk.getidlib.model.entity.ea.MediaFace
import com.sdk.getidlib.model.entity.ea.Metadata
import com.sdk.getidlib.model.entity.ea.NFCContent
import com.sdk.getidlib.model.entity.ea.UserData
import com.sdk.getidlib.model.entity.ea.VerifyDataResponse

import java.util.Locale

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import retrofit2.Response

/**
 * Holds no state of its own; every value sent is read from the injected repositories when
 * sendEnvelopedApp runs, so captures must be finished before it is called.
 */
internal class LoadingRepositoryImpl(
    private val setupRepository: SetupRepository,
    private val consentRepository: ConsentRepository,
    private val documentTypeRepository: DocumentTypeRepository,
    private val formRepository: FormRepository,
    private val photoRepository: PhotoRepository,
    private val livenessRepository: LivenessRepository,
    private val videoRecordingRepository: VideoRecordingRepository,
    private val networkComponent: NetworkComponent
) : LoadingRepository {

    /**
     * Returns the raw Retrofit response without inspecting it, so status and body handling are
     * left to the caller; any media not captured is passed as a null part.
     */
    override suspend fun sendEnvelopedApp(): Response<VerifyDataResponse> {
        // Pretty printing only adds whitespace to the JSON; field names and values are unchanged.
        val gson = GsonBuilder().setPrettyPrinting().create()

        val eaRequest = EnvelopedAppRequest(
            jwt = networkComponent.tokenManager.jwt,
            userData = getUserData()
        )

        val eaJson = gson.toJson(eaRequest)

        // The JSON envelope is sent as its own part body, labelled with the multipart/form-data
        // media type.
        val requestEA = eaJson.toRequestBody("multipart/form-data".toMediaTypeOrNull())

        val files = getAdditionalFiles()

        // A front image without a back side is sent as a single page
        var frontPhoto: MultipartBody.Part? =
            photoRepository.getFrontDocumentMedia()?.let {
                // With both sides captured the parts are named "front" and "back"; with only a
                // front, a single part named "single-page" is sent and backPhoto below stays null.
                if (photoRepository.getBackDocumentMedia() == null) MultipartBody.Part.createFormData(
                    "single-page",
                    "blob",
                    it.asRequestBody("image/jpeg".toMediaTypeOrNull())
                )
                else getPhoto(PhotoEnum.FRONT)
            }
        // Each getter here is read twice, once for the null check and again inside getPhoto, so
        // its value must not turn null between the two reads or the !! there throws.
        val backPhoto: MultipartBody.Part? =
            photoRepository.getBackDocumentMedia()?.let { getPhoto(PhotoEnum.BACK) }
        val selfiePhoto: MultipartBody.Part? =
            photoRepository.selfieMediaPic?.let { getPhoto(PhotoEnum.SELFIE) }
        // The selfie video travels as its own part, separate from the liveness video below.
        var videoPhoto: MultipartBody.Part? =
            videoRecordingRepository.video?.let { getPhoto(PhotoEnum.VIDEO) }
        val nfcPhoto: MultipartBody.Part? =
            documentTypeRepository.getNfcFile()?.let { getPhoto(PhotoEnum.NFC_FACE) }

        // The liveness repository supplies finished parts, so their names and MIME types are set
        // there, not in this class.
        val livenessVideo: MultipartBody.Part? = livenessRepository.getLivenessVideo()
        val livenessImage: MultipartBody.Part? = livenessRepository.getLivenessFullFace()

        // Arguments are positional, so their order must match the parameter order of sendEA.
        return networkComponent.appService().sendEA(
            requestEA,
            frontPhoto,
            backPhoto,
            selfiePhoto,
            nfcPhoto,
            videoPhoto,
            livenessVideo,
            livenessImage,
            files
        )
    }

    /**
     * Turns every FILE-type form field that holds a file into an image part, across all forms in
     * form order; with no such fields the list is empty.
     */
    private fun getAdditionalFiles(): List<MultipartBody.Part>? {
        val files: MutableList<MultipartBody.Part> = mutableListOf()
        val fields = formRepository.getFormFields()
        fields.forEach { form ->
            val arrayFiles =
                form.value.filter { field -> field.valueType == FormValueType.FILE && field.file != null }
            arrayFiles.forEach { field ->
                if (form.value.size > 0) {
                    // The part name is the field title lowercased with the default locale, e.g.
                    // "ID Scan" becomes "id scan"; a null title throws, and two fields with the
                    // same title give two parts with one name.
                    files.add(
                        MultipartBody.Part.createFormData(
                            field.title!!.lowercase(Locale.getDefault()),
                            "blob",
                            field.file!!.asRequestBody("image/jpeg".toMediaTypeOrNull())
                        )
                    )
                } else return null
            }
        }
        return files
    }

    /**
     * Builds a single media part from the repository value for the given type; callers must have
     * checked that value first, because each branch asserts it with !!.
     */
    private fun getPhoto(photoType: PhotoEnum): MultipartBody.Part {
        return when (photoType) {
            PhotoEnum.FRONT -> {
                // The enum name lowercased gives the part names "front", "back" and "selfie".
                MultipartBody.Part.createFormData(
                    PhotoEnum.FRONT.name.lowercase(),
                    "blob",
                    photoRepository.getFrontDocumentMedia()!!.asRequestBody("image/jpeg".toMediaTypeOrNull())
                )
            }
            PhotoEnum.BACK -> {
                MultipartBody.Part.createFormData(
                    PhotoEnum.BACK.name.lowercase(),
                    "blob",
                    photoRepository.getBackDocumentMedia()!!.asRequestBody("image/jpeg".toMediaTypeOrNull())
                )
            }
            PhotoEnum.SELFIE -> {
                MultipartBody.Part.createFormData(
                    PhotoEnum.SELFIE.name.lowercase(),
                    "blob",
                    photoRepository.selfieMediaPic!!.asRequestBody("image/jpeg".toMediaTypeOrNull())
                )
            }
            // Video is the only branch sent as video/mp4; the others are image/jpeg.
            PhotoEnum.VIDEO -> {
                MultipartBody.Part.createFormData(
                    "selfie-video",
                    "blob",
                    videoRecordingRepository.video!!.asRequestBody("video/mp4".toMediaTypeOrNull())
                )
            }
            PhotoEnum.NFC_FACE -> {
                MultipartBody.Part.createFormData(
                    "nfc-face",
                    "blob",
                    documentTypeRepository.getNfcFile()!!.asRequestBody("image/jpeg".toMediaTypeOrNull())
                )
            }
        }
    }

    private fun getUserData(): UserData {
        return UserData(
            ea = getEA()
        )
    }

    /**
     * Documents are set after construction because they may be replaced by an empty list.
     */
    private fun getEA(): EnvelopedApplication {
        val ea = EnvelopedApplication(
            metadata = getMetaData(),
            fields = getFields(),
            faces = getFaces(),
        )

        // getDocuments always yields exactly one document, so documents is either that one or
        // empty when its documentType is null.
        ea.documents = getDocuments().let { values ->
            if (values.isNotEmpty() && values[0].documentType != null) {
                values
            } else emptyList()
        }

        return ea
    }

    private fun getMetaData(): Metadata {
        // Each type name is lowercased with underscores turned into hyphens, e.g. "A_B" becomes
        // "a-b"; an empty set gives null, which Gson leaves out of the JSON by default.
        val eaVerificationTypes: MutableList<String>? = if (setupRepository.verificationTypes.isEmpty()) null else {
            val typeList = mutableListOf<String>()
            setupRepository.verificationTypes.forEach {
                typeList.add(it.name.replace("_", "-").lowercase())
            }
            typeList
        }
        // Extensions become the labels map keyed by extention; a repeated key keeps the last
        // value, and a null or empty list gives null labels.
        val extensions: MutableMap<String, String>? = setupRepository.extensions.let { list ->
            if (!list.isNullOrEmpty()) {
                val map = mutableMapOf<String, String>()
                list.forEach {
                    map[it.extention] = it.extentionData
                }
                return@let map
            }
            return@let null
        }

        // Platform and livenessSchemaVersion are fixed literals; the other values come from setup
        // state and helpers.
        return Metadata(
            ipAddress = getIPAddress(),
            platform = "android",
            submissionTime = getCurrentDateTime(),
            locale = setupRepository.locale,
            sdkVersion = setupRepository.sdkVersion,
            livenessSchemaVersion = "0.3",
            sessionId = setupRepository.sessionId,
            traceId = setupRepository.traceId,
            labels = extensions,
            deviceId = setupRepository.deviceId,
            verificationTypes = eaVerificationTypes
        )
    }

    /**
     * Collects the envelope's field list: consent first, then visible form fields in form order,
     * then hidden fields.
     */
    private fun getFields(): List<Field> {
        val newFields: MutableList<Field> = mutableListOf()

        // The consent field is always added, its value being the state's toString, so an unchecked
        // box is still reported.
        consentRepository.checkBoxConsentState.also { state ->
            val booleanField = Field(
                type = "boolean",
                name = "consent",
                value = state.toString()
            )
            newFields.add(booleanField)
        }

        val oldFields = formRepository.getFormFields()

        // The hidden fields go once, after the forms' fields; the forms stay as they are.
        (oldFields.entries.toList() + mapOf("hidden" to formRepository.getHiddenFields()).entries).forEach { form ->
            val fields =
                form.value.filterNot { formField -> formField.value.isEmpty() && formField.isOptional || formField.valueType == FormValueType.FILE }
            // Empty optional fields and file fields (sent as files) are left out. A field is sent
            // only when its value is non-empty, and TEXT and CUSTOM map to "string".
            fields.forEach { field ->
                val fieldType = when (field.valueType) {
                    // TEXT and CUSTOM both map to "string", so the server cannot tell them apart
                    // by type.
                    FormValueType.TEXT -> "string"
                    FormValueType.SEX -> "sex"
                    FormValueType.DATE -> "date"
                    FormValueType.COUNTRY -> "country"
                    FormValueType.CUSTOM -> "string"
                    FormValueType.FILE -> "string"
                }
                // Required fields also drop out here when empty, e.g. a required field with value
                // "" passes the filter above but is not sent.
                if (field.value.isNotEmpty()) {
                    val oldField = Field(
                        type = fieldType,
                        name = field.name,
                        value = field.value
                    )
                    newFields.add(oldField)
                }
            }
        }
        return newFields
    }

    /**
     * Wraps the selected country, document type, NFC record and gallery flag into a one-element
     * list.
     */
    private fun getDocuments(): List<Document> {
        val newDocuments: MutableList<Document> = mutableListOf()

        Document(
            issuingCountry = documentTypeRepository.getCountry().countryCode,
            documentType = documentTypeRepository.getDocument().name,
            nfc = NFCContent(
                nfcRecord = documentTypeRepository.getNfcRecord()
            ),
            fromGallery = documentTypeRepository.getFromGallery()
        ).let {
            newDocuments.add(it)
        }

        return newDocuments
    }

    /**
     * Groups liveness signatures into at most one "liveness" face; e.g. only a video signature
     * gives one face with one video entry, and no signatures give an empty list.
     */
    private fun getFaces(): List<Face> {
        val newFaces: MutableList<Face> = mutableListOf()
        val livenessMediaFaces: MutableList<MediaFace> = mutableListOf()

        // Signatures are added image first, then video, so that is their order in the content
        // list.
        livenessRepository.getLivenessFullFaceSignature()?.let {
            val livenessFullFace = MediaFace(
                mimeType = "image/jpeg",
                contentType = "liveness-full-face",
                attributes = LivenessArtifactAttributes(signature = it)
            )
            livenessMediaFaces.add(livenessFullFace)
        }
        livenessRepository.getLivenessVideoSignature()?.let {
            val livenessVideo = MediaFace(
                mimeType = "video/mp4",
                contentType = "liveness-video",
                attributes = LivenessArtifactAttributes(signature = it)
            )
            livenessMediaFaces.add(livenessVideo)
        }

        // Without this check a liveness face with empty content would be sent when no liveness
        // data exists.
        if (livenessMediaFaces.isNotEmpty()) {
            val face = Face(
                category = "liveness",
                content = livenessMediaFaces
            )

            newFaces.add(face)
        }

        return newFaces
    }
}
