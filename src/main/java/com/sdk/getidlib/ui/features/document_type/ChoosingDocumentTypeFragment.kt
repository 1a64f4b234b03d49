/*
 * Shows the screen where the user picks an issuing country from a drop-down and a document type
 * from a radio list, and passes each choice to the presenter. On start the fragment hands the
 * phone locale to the presenter, attaches itself as the view, starts the presenter, and then wires
 * the radio group and the two accept controls. The presenter calls back into the View methods to
 * fill the country list, the documents, the description, the accept state and the colour scheme.
 * The stored designColorSchema decides the tinting: while it is null, fields fall back to the
 * bundled border drawables and untinted icons.
 */
package com.sdk.getidlib.ui.features.document_type

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.reginald.editspinner.EditSpinner
import com.sdk.getidlib.R
import com.sdk.getidlib.app.common.objects.Localization
import com.sdk.getidlib.app.utils.ColorTransparentUtils
import com.sdk.getidlib.app.utils.addTint
import com.sdk.getidlib.app.utils.gone
import com.sdk.getidlib.app.utils.show
import com.sdk.getidlib.config.DesignColorSchema
import com.sdk.getidlib.config.GetIDFactory
import com.sdk.getidlib.model.app.form.FormField
import com.sdk.getidlib.model.entity.countries.Document
import com.sdk.getidlib.presentation.features.document_type.ChoosingDocumentTypeContract
import com.sdk.getidlib.ui.common.CustomArrayAdapter
import com.sdk.getidlib.ui.global.BaseFragment

class ChoosingDocumentTypeFragment :
    BaseFragment<ChoosingDocumentTypeContract.Presenter>(), ChoosingDocumentTypeContract.View {

    override val layoutRes = R.layout.fragment_choosing_document_type

    /**
     * The presenter is built on first access to presenter, not when the fragment is constructed;
     * the !! throws if GetIDFactory.di has not been set by then.
     */
    private val presenterLazy = lazy { GetIDFactory.di!!.presentation.choosingDocumentType() }
    override val presenter: ChoosingDocumentTypeContract.Presenter by presenterLazy

    /**
     * Set only at the end of setDesignColorSchema; until then setupBackgroundState, setFieldType
     * and setupRadio use their default, uncoloured branches.
     */
    private var designColorSchema: DesignColorSchema? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The locale goes to the presenter before it receives the view and onStart runs.
        setCurrentCountry()

        presenter.view = this
        presenter.onStart()

        // The listeners are attached after onStart, and the accept controls begin disabled until
        // the presenter enables them.
        setViews()
    }

    override fun setTranslation() {
        requireView().findViewById<TextView>(R.id.tvShortDescription).text = Localization.dictionary.document_choice_description
        requireView().findViewById<EditSpinner>(R.id.eSField).hint = Localization.dictionary.document_choice_countryPlaceholder
    }

    override fun setAgreeButtonTitle(title: String) {
        requireView().findViewById<AppCompatTextView>(R.id.tvAccept).text = title
    }

    override fun showDropDownView(currentCountry: FormField) {
        val spinner = requireView().findViewById<EditSpinner>(R.id.eSField)
        spinner.show()
        // The hint is replaced by the country title, so a blank title leaves the field with no
        // hint.
        spinner.hint = currentCountry.title
        designColorSchema?.textColorHex?.let {
            spinner.setTextColor(Color.parseColor(it))
        }
        if (currentCountry.title.isBlank()) {
            setupBackgroundState(spinner)
        } else {
            // The text is set before the watcher below is added, so this preset title is not sent
            // back through selectedCountry.
            spinner.setText(currentCountry.title)
            setupBackgroundState(spinner, true)
        }
        setFieldType(spinner)

        spinner.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // Any edit marks the field active and passes the whole current text to the presenter
            // as the chosen country name.
            override fun afterTextChanged(s: Editable?) {
                setupBackgroundState(
                    requireView().findViewById(R.id.eSField),
                    true
                )
                presenter.selectedCountry(s.toString())
            }
        })
    }

    override fun setCountriesDropDown(countryList: ArrayList<String>) {
        // With a scheme, a missing text or background hex becomes a null colour argument rather
        // than a parsed one.
        val adapter = if (designColorSchema!=null) {
            CustomArrayAdapter(
                requireContext(),
                R.layout.simple_spinner_item_white,
                countryList,
                designColorSchema?.textColorHex?.let { Color.parseColor(it) },
                designColorSchema?.backgroundColorHex?.let { Color.parseColor(it) }
            )
        } else {
            CustomArrayAdapter(
                requireContext(),
                R.layout.simple_spinner_item_white,
                countryList
            )
        }

        requireView().findViewById<EditSpinner>(R.id.eSField).setAdapter(adapter)
    }

    override fun showDocumentList(documentList: ArrayList<Document>, selectedDocument: Document) {
        // The group is emptied first, so each call rebuilds the list instead of appending to it.
        requireView().findViewById<RadioGroup>(R.id.radioGroup).removeAllViews()

        documentList.forEach { document ->
            val radio = initRadioButton()
            setupRadio(radio, document)

            requireView().findViewById<RadioGroup>(R.id.radioGroup).addView(radio)
            // Selection is matched by title; checking the button inside the group fires the
            // listener from setViews, which reports that title to the presenter. If two documents
            // share the selected title, the group keeps only the later one checked.
            radio.isChecked = document.title == selectedDocument.title
        }
    }

    override fun screenDescriptionContent(description: String?) {
        val tvShortDescription = requireView().findViewById<AppCompatTextView>(R.id.tvShortDescription)

        // Null hides the description; an empty string still shows the view, with empty text.
        if (description == null) {
            tvShortDescription.gone()
        } else {
            tvShortDescription.text = description
            tvShortDescription.show()
        }
    }

    override fun changeAcceptButtonState(isActive: Boolean) {
        // The image background and the label colour are both updated, and both views are enabled
        // or disabled so clicks follow the same state.
        changeAcceptBackground(isActive)
        setBtnAcceptTextColor(isActive)

        requireView().findViewById<AppCompatImageView>(R.id.ivAccept).isEnabled = isActive
        requireView().findViewById<AppCompatTextView>(R.id.tvAccept).isEnabled = isActive
    }

    override fun showPickImageDialog() {
        // Inside apply the receiver is the dialog, so the labelled this directs the calls to this
        // fragment's presenter and child fragment manager; each choice dismisses the dialog before
        // forwarding.
        PickImageDialogFragment().apply {
            pickImageFromCameraClicked = {
                dismiss()
                this@ChoosingDocumentTypeFragment.presenter.showDocumentImageCamera()
            }
            pickImageFromLibraryClicked = {
                dismiss()
                this@ChoosingDocumentTypeFragment.presenter.showDocumentImageLibrary()
            }
            show(this@ChoosingDocumentTypeFragment.childFragmentManager, null)
        }
    }

    override fun setDesignColorSchema(design: DesignColorSchema) {
        mPrimaryColorHex = design.primaryColorHex

        design.backgroundColorHex?.let { hex ->
            val mainView = requireView().findViewById<ConstraintLayout>(R.id.clVideoRecordingFinish)
            // The existing background drawable is tinted in place; nothing is drawn when the
            // layout has no background.
            mainView?.background?.setTint(Color.parseColor(hex))
        }
        design.textColorHex?.let { hex ->
            val shortDescription = requireView().findViewById<AppCompatTextView>(R.id.tvShortDescription)
            shortDescription?.setTextColor(ColorTransparentUtils.transparentColor30(hex))
        }

        // Redraws the accept image with the new primary colour, always in the active style
        // whatever the current enabled state.
        changeAcceptBackground()
        this.designColorSchema = design
    }

    private fun changeAcceptBackground() {
        val drawable = AppCompatResources.getDrawable(
            context!!,
            R.drawable.ic_btn_main_gradient
        ).apply {
            addTint(this, mPrimaryColorHex, true)
        }
        requireView().findViewById<AppCompatImageView>(R.id.ivAccept)?.setImageDrawable(drawable)
    }

    private fun setCurrentCountry() {
        val locale = getPhoneLocale()
        presenter.setPhoneLocale(locale)
    }

    /**
     * From API 24 the first entry of the configured locale list is used; older versions read the
     * single deprecated locale field.
     */
    private fun getPhoneLocale() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        resources.configuration.locales[0]
    } else {
        @Suppress("DEPRECATION") resources.configuration.locale
    }

    /**
     * ivAccept and tvAccept both call onClickAgree, so the image and the label work as one button.
     */
    private fun setViews() {
        requireView().findViewById<RadioGroup>(R.id.radioGroup)
            .setOnCheckedChangeListener { radioGroup, checkedId ->
                // The document title is kept in the radio button's hint
                val title = radioGroup.findViewById<AppCompatRadioButton>(checkedId).hint.toString()
                presenter.selectedDocument(title)
            }
        requireView().findViewById<AppCompatImageView>(R.id.ivAccept).setOnClickListener {
            presenter.onClickAgree()
        }
        requireView().findViewById<AppCompatTextView>(R.id.tvAccept).setOnClickListener {
            presenter.onClickAgree()
        }
        changeAcceptButtonState(false)
    }

    /**
     * Disabled uses the alpha variant of the gradient drawable, and the isChecked flag is passed
     * on to addTint with mPrimaryColorHex.
     */
    private fun changeAcceptBackground(isChecked: Boolean) {
        val drawable = AppCompatResources.getDrawable(
            context!!,
            if (isChecked)
                R.drawable.ic_btn_main_gradient
            else
                R.drawable.ic_btn_main_gradient_alpha
        ).apply {
            addTint(this, mPrimaryColorHex, isChecked)
        }
        requireView().findViewById<AppCompatImageView>(R.id.ivAccept).setImageDrawable(drawable)
    }

    private fun setBtnAcceptTextColor(isChecked: Boolean) {
        val colorRes = if (isChecked)
            android.R.color.white
        else
            R.color.whiteOpacityColor
        // Skipped when the fragment is detached and has no context.
        context?.apply {
            requireView().findViewById<AppCompatTextView>(R.id.tvAccept).setTextColor(ContextCompat.getColor(this, colorRes))
        }
    }

    /**
     * With a primary colour the background becomes a rounded outline: full colour when active,
     * transparentColor30 of the same hex when inactive. Without one, the bundled active or
     * inactive border drawable is used.
     */
    private fun setupBackgroundState(view: View, isActive: Boolean = false) {
        designColorSchema?.primaryColorHex?.let { hex ->

            val tintColor =
                if (isActive) Color.parseColor(hex) else ColorTransparentUtils.transparentColor30(
                    hex
                )
            view.background = setupGradientDrawable(tintColor)
        } ?:
        run {
            val shape =
                if (isActive) ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.border_rounded_active
                )
                else ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.border_rounded_inactive
                )

            view.background = shape
        }
    }

    private fun setupGradientDrawable(tintColor: Int) = GradientDrawable().apply {
        val radius = resources.getDimension(R.dimen.eight_dp)
        val stroke = resources.getDimension(R.dimen.one_and_half).toInt()
        shape = GradientDrawable.RECTANGLE
        // Eight values give the x and y radius for each of the four corners, so every corner is
        // rounded equally.
        cornerRadii =
            floatArrayOf(radius, radius, radius, radius, radius, radius, radius, radius)
        // The stroke width is truncated to whole pixels; for example a 1.5 dp dimension gives 3 px
        // at density 2 but only 1 px at density 1.
        setStroke(
            stroke,
            tintColor
        )
    }

    private fun setFieldType(spinner: EditSpinner) {
        spinner.setEditable(false)
        val drawable =
            ContextCompat.getDrawable(spinner.context, R.drawable.ic_arrow_down_white)
        // The down-arrow icon is tinted with the text colour only when the scheme has one;
        // otherwise it keeps the drawable's own colour.
        designColorSchema?.textColorHex?.let { hex->
            val tintColor = Color.parseColor(hex)
            drawable?.setTint(tintColor)
        }
        spinner.setDropDownDrawable(drawable)
    }

    private fun initRadioButton(): AppCompatRadioButton {
        // Inflating with a null parent means no layout params are taken from the XML, which is why
        // setupRadio assigns them itself.
        val radio = layoutInflater.inflate(R.layout.view_document_field, null)
        return radio.findViewById(R.id.radioButton)
    }

    private fun setupRadio(radio: AppCompatRadioButton, document: Document) {
        // A generated id lets the RadioGroup report this button as checkedId, which setViews looks
        // up to read its hint.
        radio.id = View.generateViewId()
        radio.layoutParams = initLayoutParams(radio)
        // The visible label is the translated name, while the hint carries the title sent to the
        // presenter.
        radio.text = getTranslatedDocument(document.name)
        radio.hint = document.title

        // At this point the button is not yet checked by showDocumentList, so this normally draws
        // the inactive outline.
        setupBackgroundState(radio, radio.isChecked)

        // The indicator is placed as the right compound drawable; without a primary colour it is
        // left unchanged.
        designColorSchema?.primaryColorHex?.let {
            val tintColor = ColorTransparentUtils.transparentColor30(it)
            val inactiveDrawable = radio.resources.getDrawable(R.drawable.ic_cb_main_circle_inactive)
            inactiveDrawable?.apply {
                setColorFilter(tintColor, PorterDuff.Mode.SRC_IN)
            }
            radio.setCompoundDrawablesWithIntrinsicBounds(null, null, inactiveDrawable, null)
        }

        radio.setOnCheckedChangeListener { cb, isChecked ->
            designColorSchema?.primaryColorHex?.let {
                val tintColor = when (isChecked) {
                    // Checked uses transparentColor80 on the circle_done layer of the active icon;
                    // unchecked tints the inactive icon with transparentColor30 through an SRC_IN
                    // filter.
                    true -> ColorTransparentUtils.transparentColor80(it)
                    else -> ColorTransparentUtils.transparentColor30(it)
                }

                if (isChecked) {
                    val doneDrawable = ContextCompat.getDrawable(requireContext(), R.drawable.ic_cb_main_circle_active) as LayerDrawable
                    (doneDrawable.findDrawableByLayerId(R.id.circle_done) as GradientDrawable).apply {
                        setColor(tintColor)
                    }
                    radio.setCompoundDrawablesWithIntrinsicBounds(null, null, doneDrawable, null)
                } else {
                    val inactiveDrawable = radio.resources.getDrawable(R.drawable.ic_cb_main_circle_inactive)
                    inactiveDrawable?.apply {
                        setColorFilter(tintColor, PorterDuff.Mode.SRC_IN)
                    }
                    radio.setCompoundDrawablesWithIntrinsicBounds(null, null, inactiveDrawable, null)
                }
            }

            // The outline follows the checked state whether or not a colour scheme is set.
            setupBackgroundState(radio, isChecked)
        }

        designColorSchema?.textColorHex?.let { hex->
            radio.setTextColor(Color.parseColor(hex))
        }
    }

    /**
     * Known type keys map to dictionary strings, for example "passport" to
     * document_types_passport; any other key, such as "visa", is returned unchanged, and a null
     * name throws at the !!.
     */
    private fun getTranslatedDocument(name: String?): String {
        name?.let {
            when (name) {
                "voter-card" -> return Localization.dictionary.document_types_voterCard
                "driving-licence" -> return Localization.dictionary.document_types_drivingLicence
                "passport" -> return Localization.dictionary.document_types_passport
                "residence-permit" -> return Localization.dictionary.document_types_residencePermit
                "id-card" -> return Localization.dictionary.document_types_idCard
                else -> Unit
            }
        }
        return name!!
    }

    /**
     * Full width, a fixed sixty_dp height and a sixteen_dp top gap, all converted to whole pixels.
     */
    private fun initLayoutParams(radio: AppCompatRadioButton): RadioGroup.LayoutParams {
        val height = radio.resources.getDimension(R.dimen.sixty_dp).toInt()
        val marginTop = radio.resources.getDimension(R.dimen.sixteen_dp).toInt()
        return RadioGroup.LayoutParams(
            RadioGroup.LayoutParams.MATCH_PARENT,
            height
        ).apply {
            topMargin = marginTop
        }
    }
}
