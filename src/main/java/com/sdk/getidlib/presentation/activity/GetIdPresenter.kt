/*
 * Runs the identity-verification host activity's setup. It checks the caller's configuration and
 * fills in defaults, pushes the settings into the repositories, builds the ordered list of flow
 * screens, and then loads translations and countries before moving to the first screen. The
 * required call order is setData (token, url, config, locale), then init (relaunch check, context,
 * view), then onStart. The config field is shared by every setup step and is force-unwrapped
 * throughout, which is why checkConfig fills every sub-config it later reads. The view drives the
 * toolbar, back-press and metadata calls once the flow is running.
 */
package com.sdk.getidlib.presentation.activity

import android.content.Context
import android.content.Intent

import com.sdk.getidlib.R
import com.sdk.getidlib.app.common.objects.Localization
import com.sdk.getidlib.app.common.objects.Screens
import com.sdk.getidlib.config.ConfigurationPreset
import com.sdk.getidlib.config.FlowScreens
import com.sdk.getidlib.config.FlowScreens.SCREEN_CONSENT
import com.sdk.getidlib.config.FlowScreens.SCREEN_DOCUMENT
import com.sdk.getidlib.config.FlowScreens.SCREEN_FORM
import com.sdk.getidlib.config.FlowScreens.SCREEN_LIVENESS
import com.sdk.getidlib.config.FlowScreens.SCREEN_SELFIE
import com.sdk.getidlib.config.FlowScreens.SCREEN_THANKS
import com.sdk.getidlib.config.FlowScreens.SCREEN_VIDEO_RECORDING
import com.sdk.getidlib.config.GetIDFactory
import com.sdk.getidlib.model.app.document.CountryDocumentConfig
import com.sdk.getidlib.model.app.form.CategoryType
import com.sdk.getidlib.model.app.form.FormConfig
import com.sdk.getidlib.model.app.form.FormField
import com.sdk.getidlib.model.app.form.FormValueType
import com.sdk.getidlib.model.app.navigation.ScreenFlowItem
import com.sdk.getidlib.model.app.selfie.SelfieConfig
import com.sdk.getidlib.model.app.thank_you.ThankYouConfig
import com.sdk.getidlib.model.app.video_recording.VideoRecordingConfig
import com.sdk.getidlib.model.data.cache.local.AppPreferences
import com.sdk.getidlib.model.data.repository.consent.ConsentRepository
import com.sdk.getidlib.model.data.repository.document_type.DocumentTypeRepository
import com.sdk.getidlib.model.data.repository.flow.FlowRepository
import com.sdk.getidlib.model.data.repository.form.FormRepository
import com.sdk.getidlib.model.data.repository.liveness.LivenessRepository
import com.sdk.getidlib.model.data.repository.photo.PhotoRepository
import com.sdk.getidlib.model.data.repository.setup.SetupRepository
import com.sdk.getidlib.model.data.repository.thank_you.ThankYouRepository
import com.sdk.getidlib.model.data.repository.video_recording.VideoRecordingRepository
import com.sdk.getidlib.model.entity.base.DataResponse
import com.sdk.getidlib.model.entity.countries.Country
import com.sdk.getidlib.model.entity.countries.DataCountry
import com.sdk.getidlib.model.entity.countries.Document
import com.sdk.getidlib.model.entity.ea.Extension
import com.sdk.getidlib.presentation.global.BasePresenterImpl
import com.sdk.getidlib.ui.common.ActionBarMode

import java.util.Locale

class GetIdPresenter(
    private val setupRepository: SetupRepository,
    private val consentRepository: ConsentRepository,
    override val flowRepository: FlowRepository,
    private val livenessRepository: LivenessRepository,
    private val photoRepository: PhotoRepository,
    private val videoRecordingRepository: VideoRecordingRepository,
    private val formRepository: FormRepository,
    private val documentTypeRepository: DocumentTypeRepository,
    private val thankYouRepository: ThankYouRepository,
    private val appPreferences: AppPreferences,
) : BasePresenterImpl<GetIdContract.View>(), GetIdContract.Presenter {
    /**
     * Must be assigned before init, because init calls view.init and checkRelaunchApp may call
     * view.clearFragmentManager.
     */
    override lateinit var view: GetIdContract.View

    override var flowScreen: String? = null
    override var formTitleScreen: String? = null
    override var eventScreenName: String? = null
    /**
     * Set in init and read in onStart by setupThankYouConfig for string resources, so init has to
     * run before onStart.
     */
    lateinit var context: Context
    private lateinit var apiKey: String
    private lateinit var url: String
    /**
     * Null until setData; every later step unwraps it with !!.
     */
    private var config: ConfigurationPreset? = null

    /**
     * Stays null until changeToolbarMode is called, so changeMode does nothing before then.
     */
    private var barMode: ActionBarMode? = null
    private var isContentUnderToolbar = false
    /**
     * Starts as the device tag. setData replaces it with the caller's first locale, and
     * getTranslations replaces it with the server locale it matches.
     */
    private var locale: String = Locale.getDefault().toLanguageTag()

    /**
     * setupConfig must come before initScreens, because setupFormConfig updates
     * consentRepository's consent-on-form flag, which initScreens reads. initScreens also builds
     * the flow before the translation chain navigates into it.
     */
    override fun onStart() {
        setupConfig()
        setDesignColorSchema()
        initScreens()
        getTranslations()
        handleRequest(serviceMethod = {
            setupRepository.getPermissions()
        }, onSuccess = { data ->
            if (data != null) {
                // Only a non-null response is applied; with null data, none of the session, video
                // or liveness settings change.
                setupRepository.setIds(data.sessionId, data.traceId)
                photoRepository.videoPermission = data.sdkPermissions.videoRecording
                photoRepository.videoDurationPermission = data.sdkPermissions.maxVideoDuration

                // Liveness servers from sdkConfiguration take priority, and its jwt is stored only
                // when non-empty. Otherwise the servers from sdkPermissions.livenessParams are
                // used, if that object is present.
                if (data.sdkConfiguration?.liveness != null && !data.sdkConfiguration!!.liveness!!.servers.isNullOrEmpty()) {
                    livenessRepository.setLivenessServers(data.sdkConfiguration!!.liveness!!.servers)
                    if (!data.sdkConfiguration!!.liveness!!.jwt.isNullOrEmpty()) {
                        appPreferences.livenessJwt = data.sdkConfiguration!!.liveness!!.jwt
                    }
                } else {
                    data.sdkPermissions.livenessParams?.let {
                        livenessRepository.setLivenessServers(it.servers)
                    }
                }
            }
        })
    }

    /**
     * Runs three requests in a chain (locales, then localization, then countries) and navigates
     * only after the last one succeeds. Inside the first lambda, the new local val is not yet in
     * scope in its own initializer, so contains(locale) reads the property. For example, a current
     * "en" matches a server "en-US". A current "en-US" does not match a server "en", so the device
     * default is used instead.
     */
    private fun getTranslations() {
        handleRequest(serviceMethod = {
            setupRepository.getLocales()
        }, onSuccess = { locales ->
            val locale = locales?.locales?.firstOrNull { entry -> entry.locale!!.contains(locale) }?.locale ?: Locale.getDefault().toLanguageTag()
            this.locale = locale
            handleRequest(serviceMethod = {
                setupRepository.getLocalization(this.locale)
            }, onSuccess = { localization ->
                localization?.translations?.let { Localization.setDictionary(it) }
                handleRequestData({
                    // Countries are requested in the locale chosen above. The acceptable-documents
                    // filter runs only when the caller's map is non-empty. The saved names come
                    // from the full result and are collected into a set, so duplicate names are
                    // kept once.
                    documentTypeRepository.getCountries(this.locale)
                }, onSuccess = { result ->
                    val countries = result.countries
                    if (config!!.countryDocumentConfig!!.acceptableDocuments!!.isNotEmpty()) {
                        setupAcceptableDocuments(result.countries)
                    }
                    appPreferences.countries = countries!!.map { it.name!! }.toMutableSet()

                    navigateToNextFlowScreen()
                })
            })
        })
    }

    /**
     * The "on-stop" event goes to the events repository before the base class handles onStop.
     */
    override fun onStop() {
        eventsRepository.sendCommonEvent("on-stop")
        super.onStop()
    }

    override fun init(context: Context) {
        // Runs before context is assigned, so the relaunch check must not depend on context.
        checkRelaunchApp()
        this.context = context
        view.init()
    }

    /**
     * This must run before onStart: url is lateinit, and a null config is the default one. The first
     * given locale wins; otherwise the device default is used.
     */
    override fun setData(
        config: ConfigurationPreset?,
        token: String,
        url: String,
        locales: ArrayList<String>?,
    ) {
        // The token goes into preferences rather than a field, so the repositories can read it
        // from there.
        appPreferences.jwt = token
        this.url = url

        // A null config becomes a fresh ConfigurationPreset, which checkConfig then completes with
        // defaults.
        checkConfig(config ?: ConfigurationPreset())
        // For example, ["de-DE", "en"] gives "de-DE"; an empty or null list falls back to the
        // device tag.
        locale = if (!locales.isNullOrEmpty()) {
            locales[0]
        } else {
            Locale.getDefault().toLanguageTag()
        }
    }

    /**
     * Mutates the given preset in place, so that later steps can unwrap every sub-config. The
     * default flow order is consent, selfie, document, form, liveness, thanks; video recording
     * appears only when the caller lists it. Verification types are forwarded only when non-empty.
     */
    private fun checkConfig(config: ConfigurationPreset) {
        if (config.formConfig == null) config.formConfig = FormConfig()
        if (config.selfieConfig == null) config.selfieConfig = SelfieConfig()
        if (config.videoRecordingConfig == null) config.videoRecordingConfig = VideoRecordingConfig()
        if (config.countryDocumentConfig == null) config.countryDocumentConfig = CountryDocumentConfig()
        if (config.thankYouConfig == null) config.thankYouConfig = ThankYouConfig()
        if (config.flowItems.isNullOrEmpty()) {
            config.flowItems = listOf(
                SCREEN_CONSENT,
                SCREEN_SELFIE,
                SCREEN_DOCUMENT,
                SCREEN_FORM,
                SCREEN_LIVENESS,
                SCREEN_THANKS
            )
        }

        this.config = config
        if (!config.verificationTypes.isNullOrEmpty()) {
            setupRepository.setVerificationTypes(config.verificationTypes!!)
        }
    }

    /**
     * When exactly one fragment is left, going back leaves the SDK; otherwise one step back is
     * taken.
     */
    override fun backPressed(countOfFragments: Int) {
        if (countOfFragments == 1) {
            exit()
        } else {
            back()
        }
    }

    /**
     * Returns true only for request code 111, whatever the result code or data.
     */
    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val authRequestCode = 111
        return requestCode == authRequestCode
    }

    /**
     * Re-applies the last mode stored by changeToolbarMode; before any such call it has no effect.
     */
    override fun setFirstActionBarMode() {
        changeMode()
    }

    override fun changeToolbarMode(toolbarMode: ActionBarMode) {
        barMode = toolbarMode
        isContentUnderToolbar = true
        changeMode()
    }

    override fun onClickActionMenu() {
        view.onClickActionMenu()
    }

    /**
     * Device metadata goes to the setup repository first, then the config's custom metadata is
     * added as extensions.
     */
    override fun addMetadata(version: String?, locale: Locale?, deviceId: String?) {
        setupRepository.addMetadata(version, locale, deviceId)
        setExtensions()
    }

    /**
     * Throws if setData never set url, because url is lateinit. The API key is passed only when it
     * was initialised.
     */
    private fun setupConfig() {
        if (this::apiKey.isInitialized) {
            setupRepository.setApiKey(apiKey)
        }
        setupRepository.setBaseUrl(url)

        setupRepository.setupDesign(config!!.design)

        photoRepository.configSelfieParams(config!!.selfieConfig!!)
        videoRecordingRepository.configVideoRecordingParams(config!!.videoRecordingConfig!!)
        documentTypeRepository.configCountryDocument(config!!.countryDocumentConfig!!)
        documentTypeRepository.saveAllowDocumentPhotosFromGallery(config!!.countryDocumentConfig!!.allowDocumentPhotosFromGallery!!)

        setupThankYouConfig()
        setupFormConfig()
    }

    /**
     * Fills only empty or null texts from string resources, writing them into the shared config
     * object before handing it to the repository.
     */
    private fun setupThankYouConfig() {
        val thankYouConfig = config!!.thankYouConfig!!

        if (thankYouConfig.title.isNullOrEmpty()) {
            thankYouConfig.title = context.getString(R.string.thank_you)
        }
        if (thankYouConfig.detailsText.isNullOrEmpty()) {
            thankYouConfig.detailsText = context.getString(R.string.verification_results)
        }
        if (thankYouConfig.buttonTitle.isNullOrEmpty()) {
            thankYouConfig.buttonTitle = context.getString(R.string.done)
        }

        thankYouRepository.configThankYouState(thankYouConfig)
    }

    /**
     * Works on a copy of the title-to-fields map, but the FormField objects themselves are mutated
     * by setCategory and setValueType. Replacing values for existing keys during forEach does not
     * change the map's key set.
     */
    private fun setupFormConfig(): FormConfig {
        val formConfig = config!!.formConfig!!

        consentRepository.onUpdateShowingConsentOnForm(formConfig.isNeedToShowConsentOnForm)

        formConfig.formFields.toMutableMap().let { fields ->
            fields.forEach {
                // setCategory must run before setValueType, because the value type is chosen from
                // the category.
                fields[it.key] = it.value.onEach {
                    setCategory(it)
                    setValueType(it)
                }.filter {
                    // A field is dropped only when it is CUSTOM with no custom values. distinctBy
                    // then keeps the first of titles that differ only in case, so "Email" and
                    // "email" leave one field.
                    it.valueType !== FormValueType.CUSTOM || it.customValues.isNotEmpty()
                }.distinctBy { it.title!!.lowercase(Locale.getDefault()) } as ArrayList<FormField>
            }
            // The fields are registered only when the config has at least one form title.
            if (fields.isNotEmpty()) {
                formRepository.addFormFields(fields)
            }
        }

        return formConfig
    }

    /**
     * Keys are lists of country codes. A key equal to listOf("default") holds the documents for
     * every country. Example: {["DE","AT"]: passport, ["default"]: id card} gives every country
     * the id card, and then DE and AT get the passport. Without a default entry, only DE and AT
     * are kept.
     */
    private fun setupAcceptableDocuments(countries: List<Country>?) {
        val countryDocumentConfig = config!!.countryDocumentConfig!!
        val customConfig = countryDocumentConfig.acceptableDocuments
        var countryList: MutableList<Country> = mutableListOf()
        if (customConfig != null) {
            // Map lookup uses list equality, so only a key that is exactly the single element
            // "default" matches.
            val defaultConfig = customConfig[listOf("default")]
            if (defaultConfig.isNullOrEmpty()) {
                for (keyValue in customConfig) {
                    val keys = keyValue.key
                    for (key in keys) {
                        // Without a default entry, countries are collected in the order of the
                        // keys and their codes, not in server order.
                        val item = countries!!.firstOrNull {
                            it.countryCode == key
                        }
                        item?.let { countryList.add(item) }
                    }
                }
            } else {
                // toMutableList copies only the list, so clearing documents here changes the same
                // Country objects held in result.countries.
                countryList = countries!!.toMutableList()
                countryList.forEach {
                    it.documents!!.clear()
                    defaultConfig.forEach { document ->
                        it.documents!!.add(Document(composition = document.composition, name = document.documentName))
                    }
                }
            }

            // This second pass overrides specific countries on top of either result above; country
            // codes that are not in countryList are skipped.
            for (keyValue in customConfig) {
                val keys = keyValue.key
                val values = keyValue.value
                for (key in keys) {
                    val country = countryList.firstOrNull { c -> c.countryCode == key }
                    country?.let {
                        it.documents!!.clear()
                        values.forEach { document ->
                            it.documents!!.add(Document(composition = document.composition, name = document.documentName))
                        }
                    }
                }
            }

            val dataCountry = DataCountry().apply {
                this.countries = countryList.toList()
            }
            // The filtered list is passed on with the device locale tag, not with the locale
            // chosen in getTranslations.
            documentTypeRepository.handleCountries(DataResponse(dataCountry), Locale.getDefault().toLanguageTag())
        }
    }

    /**
     * Устанавливает категории полям формы
     * Category field determinates the field type
     */
    private fun setCategory(formField: FormField) {
        // Titles are lower-cased with the device locale and compared against both the localized
        // resource and fixed English aliases; the first matching branch wins. For example,
        // "Surname" becomes LAST_NAME and "Phone" becomes CUSTOM. Nationality has only English
        // aliases.
        val title = formField.title!!.lowercase(Locale.getDefault())
        formField.category = when {
            title == getStringRes(R.string.first_name)!!.lowercase(Locale.getDefault()) || title == "first name" || title == "name" || title == "given names" -> {
                CategoryType.FIRST_NAME
            }
            title == getStringRes(R.string.last_name)!!.lowercase(Locale.getDefault()) || title == "last name" || title == "surname" || title == "family name" || title == "second name" -> {
                CategoryType.LAST_NAME
            }
            title == getStringRes(R.string.email)!!.lowercase(Locale.getDefault()) || title == "email" || title == "e-mail" -> {
                CategoryType.EMAIL
            }
            title == getStringRes(R.string.date_of_birth)!!.lowercase(Locale.getDefault()) || title == "date of birth" || title == "birth date" || title == "birthdate" || title == "dob" -> {
                CategoryType.DATE_OF_BIRTH
            }
            title == getStringRes(R.string.address)!!.lowercase(Locale.getDefault()) || title == "address" || title == "home address" || title == "delivery address" -> {
                CategoryType.ADDRESS
            }
            title == getStringRes(R.string.birth_place)!!.lowercase(Locale.getDefault()) || title == "birth place" || title == "place of birth" -> {
                CategoryType.BIRTH_PLACE
            }
            title == "nationality" || title == "citizenship" -> {
                CategoryType.NATIONALITY
            }
            title == getStringRes(R.string.personal_number)!!.lowercase(Locale.getDefault()) || title == "personal number" || title == "personal code" -> {
                CategoryType.PERSONAL_NUMBER
            }
            title == getStringRes(R.string.sex)!!.lowercase(Locale.getDefault()) || title == "sex" || title == "gender" -> {
                CategoryType.SEX
            }
            else -> {
                CategoryType.CUSTOM
            }
        }
    }

    /**
     * Устанавливает тип значения поля, если не задан разработчиком
     * Sets the field value type based on its category when it is not set
     */
    private fun setValueType(formField: FormField) {
        // Fields with custom values or a CUSTOM type keep their type. Any other field whose
        // category is known is overwritten, so a "Date of birth" field gets DATE even if it came
        // in as TEXT. The CUSTOM category keeps its current type.
        if (formField.customValues.isEmpty() && formField.valueType != FormValueType.CUSTOM) {
            when (formField.category) {
                CategoryType.FIRST_NAME, CategoryType.LAST_NAME, CategoryType.ADDRESS,
                CategoryType.PERSONAL_NUMBER, CategoryType.EMAIL -> {
                    formField.valueType = FormValueType.TEXT
                }
                CategoryType.DATE_OF_BIRTH -> {
                    formField.valueType = FormValueType.DATE
                }
                CategoryType.BIRTH_PLACE, CategoryType.NATIONALITY -> {
                    formField.valueType = FormValueType.COUNTRY
                }
                CategoryType.SEX -> {
                    formField.valueType = FormValueType.SEX
                }
                else -> {
                    formField.valueType = formField.valueType
                }
            }
        }
    }

    private fun initScreens() {
        // Declared as var because the later filter steps replace it with new lists rather than
        // removing items in place.
        var screenFlowList: MutableList<ScreenFlowItem> = ArrayList()

        // Flow items expand in config order; with no config the loop runs over an empty list.
        for (screen in config?.flowItems?.toList() ?: arrayListOf()) {
            val formItems = config!!.formConfig!!.formFields
            // Form screens follow the iteration order of the formFields map, and each one carries
            // its form title.
            if (screen == SCREEN_FORM) {
                // One form screen per form title, skipping forms whose fields are all hidden
                for ((formTitle, values) in formItems) {
                    if (values.all { it.isHidden }) {
                        continue
                    }
                    screenFlowList.addAll(getScreenFlowItemList(screen, formTitle))
                }
                continue
            }
            screenFlowList.addAll(getScreenFlowItemList(screen))
        }
        config!!.flowItems?.let {
            // indexOf returns -1 for a missing item. So when the document is present and the form
            // is absent, the check is false. When the document is absent and the form is present,
            // -1 is below the form's index and the check is true.
            if (it.indexOf(SCREEN_DOCUMENT) < it.indexOf(SCREEN_FORM)) {
                documentTypeRepository.setMrzRequired(true)
            }
        }
        // The pick-image step is inserted at the position of ChooseDocumentType, and only when
        // the flow has it and gallery photos are allowed; ChooseDocumentType is then removed
        // either way.
        if (config!!.countryDocumentConfig!!.interactiveDocumentStep!!) {
            // Built up front but added only when the index check on the next lines passes.
            val pickDocumentStep = ScreenFlowItem(Screens.PickDocumentImage.screenKey, true)
            val index = screenFlowList.indexOfFirst { s -> s.name == Screens.ChooseDocumentType.screenKey }
            if (index >= 0 && config!!.countryDocumentConfig!!.allowDocumentPhotosFromGallery!!) {
                screenFlowList.add(index, pickDocumentStep)
            }
            screenFlowList = screenFlowList.filter { s -> s.name != Screens.ChooseDocumentType.screenKey }.toMutableList()

            // The front guideline is removed only inside the interactive-document branch.
            if (!config!!.countryDocumentConfig!!.isShowGuideline!!) {
                screenFlowList = screenFlowList.filter { s -> s.name != Screens.FrontGuideline.screenKey }.toMutableList()
            }
        }
        // The selfie guideline is removed whenever the photo repository says it should not be
        // shown, whatever the document settings.
        if (!photoRepository.isShowGuideline) {
            screenFlowList = screenFlowList.filter { s -> s.name != Screens.SelfieGuideline.screenKey }.toMutableList()
        }
        // The consent shows on the form instead of on its own screen, when the flow has a form.
        if (consentRepository.isShowingConsentOnForm && screenFlowList.any { s -> s.name == Screens.Form.screenKey }) {
            screenFlowList = screenFlowList.filter { s -> s.name != Screens.Consent.screenKey }.toMutableList()
        }
        // The application is sent once the data screens are done: before the thank-you screen, or last.
        val thanksIndex = screenFlowList.indexOfFirst { s -> s.name == Screens.ThankYou.screenKey }
        // For example, [Consent, Selfie, ThankYou] becomes [Consent, Selfie, Loading, ThankYou];
        // with no ThankYou, Loading is appended at the end.
        screenFlowList.add(if (thanksIndex < 0) screenFlowList.size else thanksIndex, ScreenFlowItem(Screens.Loading.screenKey, true))
        // The final list replaces the flow in the repository, and the navigation in
        // getTranslations reads from it.
        flowRepository.onUpdateFlows(screenFlowList)
    }

    private fun checkRelaunchApp() {
        // When flowRepository reports that the flow is not in its initial state, fragments are
        // cleared and GetIDFactory.onDestroy is called before the new launch continues.
        val wasRelaunched = !flowRepository.isInitFlow()
        if (wasRelaunched) {
            view.clearFragmentManager()
            GetIDFactory.onDestroy()
        }
    }

    /**
     * The when is exhaustive over FlowScreens, so adding a value requires a branch here. The
     * document and selfie items expand to several steps in a fixed order; only the form step
     * carries a title.
     */
    private fun getScreenFlowItemList(screen: FlowScreens, title: String? = null): ArrayList<ScreenFlowItem> {
        return when (screen) {
            SCREEN_CONSENT -> {
                arrayListOf(
                    ScreenFlowItem(Screens.Consent.screenKey, true)
                )
            }
            SCREEN_FORM -> {
                arrayListOf(
                    ScreenFlowItem(Screens.Form.screenKey, true, true, title)
                )
            }
            SCREEN_DOCUMENT -> {
                arrayListOf(
                    ScreenFlowItem(Screens.ChooseDocumentType.screenKey, true),
                    ScreenFlowItem(Screens.FrontGuideline.screenKey, true),
                    ScreenFlowItem(Screens.FrontPhotoDocument.screenKey, true)
                )
            }
            SCREEN_SELFIE -> {
                arrayListOf(
                    ScreenFlowItem(Screens.SelfieGuideline.screenKey, true, true),
                    ScreenFlowItem(Screens.Selfie.screenKey, true, true)
                )
            }
            SCREEN_VIDEO_RECORDING -> {
                arrayListOf(
                    ScreenFlowItem(Screens.VideoRecording.screenKey, true, true),
                    ScreenFlowItem(Screens.VideoRecordingPreview.screenKey, true, true)
                )
            }
            SCREEN_LIVENESS -> {
                arrayListOf(
                    ScreenFlowItem(Screens.LivenessCheck.screenKey, true)
                )
            }
            SCREEN_THANKS -> {
                arrayListOf(
                    ScreenFlowItem(Screens.ThankYou.screenKey, true)
                )
            }
        }
    }

    /**
     * Values without a matching branch leave the toolbar unchanged.
     */
    private fun changeMode() {
        barMode?.let {
            when (it) {
                ActionBarMode.HIDE -> view.hideToolbarMode()
                ActionBarMode.BACK -> view.backToolbarMode()
                ActionBarMode.PLUS -> view.plusToolbarMode()
                ActionBarMode.DONE -> view.doneToolbarMode()
                else -> {}
            }
        }
    }

    /**
     * Each metadata entry becomes one Extension with the same key and value. A null map sends
     * nothing, while an empty map sends an empty list.
     */
    private fun setExtensions() {
        config!!.metadata?.let { mapMetadata ->
            val extensionsList = mutableListOf<Extension>()
            mapMetadata.forEach { (k, v) ->
                extensionsList.add(
                    Extension(k, v)
                )
            }
            setupRepository.addExtensions(extensionsList)
        }
    }
}
