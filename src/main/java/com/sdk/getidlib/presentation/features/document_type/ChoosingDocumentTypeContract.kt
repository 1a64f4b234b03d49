/*
 * Declares the document choice screen. The view shows the country drop-down and the documents of
 * the chosen country. The presenter matches the user's picks back by name or title, then routes to
 * the camera or the gallery.
 */
package com.sdk.getidlib.presentation.features.document_type

import com.sdk.getidlib.model.app.form.FormField
import com.sdk.getidlib.model.entity.countries.Document
import com.sdk.getidlib.presentation.global.BaseContract

import java.util.Locale

/**
 * Contract for choosing the issuing country and the document type.
 */
interface ChoosingDocumentTypeContract {
    interface Presenter : BaseContract.Presenter<View> {
        /**
         * The country of this locale is offered when no country was chosen before.
         */
        fun setPhoneLocale(locale: Locale)

        /**
         * countryName is a name from the list given to setCountriesDropDown.
         */
        fun selectedCountry(countryName: String)

        /**
         * documentTitle is the title of a document given to showDocumentList.
         */
        fun selectedDocument(documentTitle: String)

        /**
         * The two routes after the choice; the camera one may pass through a guideline first.
         */
        fun showDocumentImageCamera()

        fun showDocumentImageLibrary()
    }

    interface View : BaseContract.View {
        /**
         * The title of currentCountry is the country shown; a blank title shows the placeholder.
         */
        fun showDropDownView(currentCountry: FormField)

        fun setCountriesDropDown(countryList: ArrayList<String>)

        /**
         * selectedDocument is the one marked in the list; it is an empty Document when nothing is
         * chosen.
         */
        fun showDocumentList(documentList: ArrayList<Document>, selectedDocument: Document)

        /**
         * A null description hides the description text.
         */
        fun screenDescriptionContent(description: String?)

        fun changeAcceptButtonState(isActive: Boolean)

        fun showPickImageDialog()
    }
}
