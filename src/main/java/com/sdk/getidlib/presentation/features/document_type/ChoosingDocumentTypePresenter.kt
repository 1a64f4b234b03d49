/*
 * Drives the document choice screen. onStart loads the countries in the phone's language and
 * preselects the saved country, or else the phone's own. Each country change saves the country,
 * rebuilds its document list and keeps the saved document only if the new country has it. The
 * accept button follows whether both choices are set. On agree, the user goes to the source dialog
 * or to the camera route, which picks a guideline by the document's composition.
 */
package com.sdk.getidlib.presentation.features.document_type

import com.sdk.getidlib.app.common.objects.Localization
import com.sdk.getidlib.app.common.objects.Screens
import com.sdk.getidlib.helpers.empty
import com.sdk.getidlib.model.app.form.FormField
import com.sdk.getidlib.model.app.form.FormValueType
import com.sdk.getidlib.model.data.repository.document_type.DocumentTypeRepository
import com.sdk.getidlib.model.entity.countries.Country
import com.sdk.getidlib.model.entity.countries.Document
import com.sdk.getidlib.presentation.features.photo_document.DocumentState
import com.sdk.getidlib.presentation.global.BasePresenterImpl
import com.sdk.getidlib.ui.common.ActionBarMode

import java.util.Locale

/**
 * The user picks the issuing country from the drop-down and one of its documents from the list;
 * both choices are kept in the repository, so they are shown again when the user comes back.
 */
class ChoosingDocumentTypePresenter(
    private val documentTypeRepository: DocumentTypeRepository
) : BasePresenterImpl<ChoosingDocumentTypeContract.View>(), ChoosingDocumentTypeContract.Presenter {

    override lateinit var view: ChoosingDocumentTypeContract.View
    override var flowScreen: String? = Screens.ChooseDocumentType.screenKey
    override var formTitleScreen: String? = null
    override var eventScreenName: String? = "document-type"

    /**
     * This is Locale.getDefault() until setPhoneLocale is called. That call must come before
     * onStart to take effect, since loadCountries reads it there for the language tag and the
     * preselected country.
     */
    private var phoneLocale: Locale = Locale.getDefault()
    /**
     * Only countries with a non-blank name, so each drop-down entry can be matched back by name.
     */
    private var countries: List<Country> = emptyList()
    /**
     * The shown country's documents with titles filled in; selectedDocument looks titles up here.
     */
    private var documents: List<Document> = emptyList()

    override fun setPhoneLocale(locale: Locale) {
        phoneLocale = locale
    }

    override fun onStart() {
        super.onStart()
        startFlowScreen(ActionBarMode.BACK)
        initStateButtonAgree()
        initAgreeButtonTitle()
        view.changeTitleToolbar(Localization.dictionary.document_shared_documentPhoto)
        view.screenDescriptionContent(Localization.dictionary.document_choice_description)
        loadCountries()
    }

    override fun selectedCountry(countryName: String) {
        // An unknown name gives null, which saves an empty Country and shows an empty document
        // list.
        showCountry(countries.firstOrNull { it.name == countryName })
    }

    override fun selectedDocument(documentTitle: String) {
        // A title not in the list saves an empty Document instead of keeping the old one.
        documentTypeRepository.onUpdateDocument(documents.firstOrNull { it.title == documentTitle } ?: Document())
        updateAcceptButton()
    }

    /**
     * With gallery photos allowed the user first picks the source of the images.
     */
    override fun onClickAgree() {
        if (!isChoiceComplete()) return

        if (documentTypeRepository.getAllowDocumentPhotosFromGallery()) {
            view.showPickImageDialog()
        } else {
            showDocumentImageCamera()
        }
    }

    override fun showDocumentImageCamera() {
        // The guideline depends on the saved document. A SINGLE composition, which includes a
        // missing or unknown one, gets the passport guideline; FRONT_BACK and TOP_BOTTOM get the
        // front one.
        when {
            !documentTypeRepository.isShowGuideline() -> navigateTo(Screens.FrontPhotoDocument)
            // A one-sided document (a passport's photo page) has the single-page guideline.
            DocumentConverter.getDocumentComposition(documentTypeRepository.getDocument()) == DocumentState.SINGLE ->
                navigateTo(Screens.PassportGuideline)
            else -> navigateTo(Screens.FrontGuideline)
        }
    }

    override fun showDocumentImageLibrary() {
        navigateTo(Screens.LibraryPhotoDocument)
    }

    private fun loadCountries() {
        handleRequestData({ documentTypeRepository.getCountries(phoneLocale.toLanguageTag()) }) { dataCountry ->
            countries = dataCountry.countries.orEmpty().filter { !it.name.isNullOrBlank() }
            // name!! holds because blank names were filtered out just above.
            view.setCountriesDropDown(ArrayList(countries.map { it.name!! }))

            // Example: with nothing saved and the phone locale en-GB, the country whose code is
            // GB, in any case, is preselected. With neither, the drop-down shows the placeholder
            // and no documents are listed.
            val country = getSavedCountry() ?: getPhoneCountry()
            view.showDropDownView(
                FormField(
                    name = COUNTRY_FIELD,
                    title = country?.name ?: String.empty,
                    valueType = FormValueType.COUNTRY
                )
            )
            showCountry(country)
        }
    }

    private fun getSavedCountry(): Country? {
        // A saved country without a code, or one no longer in the list, gives null.
        val countryCode = documentTypeRepository.getCountry().countryCode ?: return null
        return countries.firstOrNull { it.countryCode == countryCode }
    }

    /**
     * The countries are keyed by their two-letter code, as the locale's country is.
     */
    private fun getPhoneCountry(): Country? {
        // A locale with no country part, such as plain en, gives null.
        val countryCode = phoneLocale.country.takeIf { it.isNotEmpty() } ?: return null
        return countries.firstOrNull { it.countryCode.equals(countryCode, ignoreCase = true) }
    }

    /**
     * Saves the country and lists its documents. The chosen document stays chosen when the
     * country has one of the same name; otherwise no document is chosen.
     */
    private fun showCountry(country: Country?) {
        // Saved first, with null turned into an empty Country, so the repository matches what the
        // screen shows.
        documentTypeRepository.onUpdateCountry(country ?: Country())

        // The title tells the documents apart in the list, so a document without one takes its name.
        documents = country?.documents.orEmpty()
            .filter { it.name != null }
            .map { if (it.title.isBlank()) it.copy(title = it.name!!) else it }

        // getDocument still holds the previous country's choice here, since only the country was
        // updated above.
        val savedName = documentTypeRepository.getDocument().name
        val selectedDocument = documents.firstOrNull { it.name == savedName } ?: Document()
        documentTypeRepository.onUpdateDocument(selectedDocument)

        view.showDocumentList(ArrayList(documents), selectedDocument)
        updateAcceptButton()
    }

    /**
     * The country needs a code and the document a name; titles are not checked.
     */
    private fun isChoiceComplete(): Boolean =
        documentTypeRepository.getCountry().countryCode != null && documentTypeRepository.getDocument().name != null

    private fun updateAcceptButton() {
        view.changeAcceptButtonState(isChoiceComplete())
    }

    companion object {
        private const val COUNTRY_FIELD = "country"
    }
}
