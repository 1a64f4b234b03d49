/*
 * Binds each FormField to a row holding an EditSpinner inside a TextInputLayout, and picks from
 * the value type whether the row is free text, a dropdown (sex, country, custom), a date picker or
 * a file picker. onBindViewHolder first styles the row with getDesign() colors. It then drops the
 * watchers and error left from the row's earlier binding. After that it sets the icon and
 * editability, the dropdown adapter, and the date and file touch handlers. Last, it attaches a
 * watcher that writes each text change back into getItemList()[position].value and calls
 * actionListener.onUpdateData(). sexList, countryList and actionListener are lateinit and must be
 * assigned before the first row that uses them is bound.
 */
package com.sdk.getidlib.ui.features.form

import android.app.DatePickerDialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import com.reginald.editspinner.EditSpinner
import com.sdk.getidlib.R
import com.sdk.getidlib.app.common.objects.Localization
import com.sdk.getidlib.app.utils.ColorTransparentUtils
import com.sdk.getidlib.app.utils.gone
import com.sdk.getidlib.app.utils.show
import com.sdk.getidlib.helpers.InputValidator
import com.sdk.getidlib.helpers.empty
import com.sdk.getidlib.helpers.multiValidateWithErrorTextView
import com.sdk.getidlib.model.app.form.CategoryType
import com.sdk.getidlib.model.app.form.FormField
import com.sdk.getidlib.model.app.form.FormValueType
import com.sdk.getidlib.ui.common.CustomArrayAdapter
import com.sdk.getidlib.ui.common.recycler.BaseAdapter
import com.sdk.getidlib.ui.common.recycler.RecyclerActionListener
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

internal class FormFieldsAdapter : BaseAdapter<FormField>(R.layout.recycler_form_field_item) {
    /**
     * Read only when a SEX row binds; reading it before assignment throws
     * UninitializedPropertyAccessException, and the same holds for countryList with COUNTRY rows.
     */
    lateinit var sexList: ArrayList<String>
    lateinit var countryList: ArrayList<String>
    /**
     * Used for keyboard hiding, file requests and every write-back in updateItem.
     */
    lateinit var actionListener: RecyclerActionListener

    private val dateFormat = "yyyy-MM-dd"
    private val sdf = SimpleDateFormat(dateFormat, Locale.US)
    /**
     * Built on first use by a required email row, then reused by all such rows.
     */
    private val emailFieldValidators: Array<InputValidator> by lazy { buildEmailFieldValidators() }
    private val nameFieldValidators: Array<InputValidator> by lazy { buildNameFieldValidators() }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, currentItem: FormField) {
        val description = holder.itemView.findViewById<TextView>(R.id.file_description)
        // Set on every row, but initFile shows it only for FILE rows.
        description.text = Localization.dictionary.profileData_form_allowedFileFormats + " jpg, png, pdf"
        // init textInputLayout
        val textInputLayout = holder.itemView.findViewById<TextInputLayout>(R.id.textInputLayout)
        val categoryType = currentItem.category
        var hint = getTranslatedTitle(currentItem, categoryType)
        // The suffix is appended with no space, e.g. "Email(optional)".
        if (currentItem.isOptional) hint += "(optional)"
        textInputLayout.hint = hint
        // A field that already holds a value starts with its hint floated, without animation.
        textInputLayout.isHintAnimationEnabled = currentItem.value.isBlank()
        getDesign()?.textColorHex?.let {
            val hintColor = ColorStateList.valueOf(ColorTransparentUtils.transparentColor50(it))
            textInputLayout.setHintTextColor(hintColor)
            textInputLayout.defaultHintTextColor = hintColor
        }

        // The focused and hovered states use the full primary color for the outline, any other
        // state the faded one.
        getDesign()?.primaryColorHex?.let {
            // ColorStateList takes the first matching entry, so the empty catch-all state must
            // stay last.
            val states = arrayOf(
                intArrayOf(android.R.attr.state_focused),
                intArrayOf(android.R.attr.state_hovered),
                intArrayOf()
            )
            val colors = intArrayOf(
                Color.parseColor(it),
                Color.parseColor(it),
                ColorTransparentUtils.transparentColor30(it)
            )
            textInputLayout.setBoxStrokeColorStateList(ColorStateList(states, colors))
        }

        // end init textInputLayout
        if (currentItem.valueType == FormValueType.FILE) setFileImage(
            holder.itemView,
            currentItem.file
        )

        val eSField = holder.itemView.findViewById<EditSpinner>(R.id.eSField)
        // A reused row first drops the watchers and the error it had for the field it showed.
        (eSField.tag as? List<*>)?.forEach { eSField.removeTextChangedListener(it as TextWatcher) }
        textInputLayout.error = null
        val watchers = mutableListOf<TextWatcher>()
        eSField.tag = watchers
        // The value is loaded before the new watcher is attached, so binding alone does not write
        // back or call onUpdateData.
        eSField.setText(currentItem.value)
        getDesign()?.textColorHex?.let {
            eSField.setTextColor(Color.parseColor(it))
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                // The textCursorDrawable getter exists only from API 29, so older devices keep the
                // default cursor.
                eSField.textCursorDrawable?.setColorFilter(ColorTransparentUtils.transparentColor70(it), PorterDuff.Mode.SRC_IN)
            }
        }
        // With a file attached, the icon and editability are not set here and stay as the row last
        // had them until the text changes.
        if (currentItem.file == null) {
            setFieldType(eSField, currentItem.valueType, !currentItem.value.isBlank())
        }
        setSpinner(eSField, currentItem.valueType, currentItem.customValues)
        // The position is taken at bind time for these handlers, while the watcher reads
        // holder.adapterPosition only when a change happens.
        initDate(eSField, currentItem.value, currentItem.valueType, holder.adapterPosition)
        // Must run after initDate: its else branch clears the touch listener, which would remove
        // the file picker's listener if the order were reversed.
        initFile(eSField, holder.itemView, currentItem.valueType, holder.adapterPosition)

        eSField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // The icon turns full color once text is present and faded when the field is
                // empty.
                setFieldType(eSField, currentItem.valueType, !s.isNullOrBlank())
                updateItem(eSField, holder.adapterPosition)
            }
        }.also { watchers.add(it) })
        // Non-text rows get their value from a list, dialog or picker, so focusing them hides the
        // keyboard.
        eSField.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && currentItem.valueType != FormValueType.TEXT) actionListener.onHideKeyboard()
        }

        if (currentItem.valueType == FormValueType.TEXT &&
            currentItem.category == CategoryType.EMAIL &&
            !currentItem.isOptional) {
            // The returned validator watcher is stored so the next binding of this row can remove
            // it.
            watchers.add(eSField.multiValidateWithErrorTextView(emailFieldValidators))
        }

        if (currentItem.valueType == FormValueType.TEXT &&
            (currentItem.category == CategoryType.FIRST_NAME || currentItem.category == CategoryType.LAST_NAME) &&
            !currentItem.isOptional) {
            // Same as email: only required text rows of the two name categories are validated.
            watchers.add(eSField.multiValidateWithErrorTextView(nameFieldValidators))
        }

        // Unfocusable, so a tap reaches only the touch listener that requests the file.
        if (currentItem.valueType == FormValueType.FILE) eSField.isFocusable = false
    }

    /**
     * BIRTH_PLACE and CUSTOM show the field's own title; the other categories use the dictionary.
     */
    private fun getTranslatedTitle(item: FormField, categoryType: CategoryType): String = when (categoryType) {
        CategoryType.FIRST_NAME -> Localization.dictionary.profileData_fieldCategories_firstName
        CategoryType.LAST_NAME -> Localization.dictionary.profileData_fieldCategories_lastName
        CategoryType.EMAIL -> Localization.dictionary.profileData_fieldCategories_email
        CategoryType.DATE_OF_BIRTH -> Localization.dictionary.profileData_fieldCategories_dateOfBirth
        CategoryType.ADDRESS -> Localization.dictionary.profileData_fieldCategories_address
        CategoryType.BIRTH_PLACE -> item.title
        CategoryType.NATIONALITY -> Localization.dictionary.profileData_fieldCategories_nationality
        CategoryType.PERSONAL_NUMBER -> Localization.dictionary.profileData_fieldCategories_personalNumber
        CategoryType.SEX -> Localization.dictionary.profileData_fieldCategories_sex
        CategoryType.CUSTOM -> item.title
    }

    /**
     * Picks the decoder by a substring of the whole path, checked in order jpg, png, pdf; a path
     * matching none leaves the image unchanged.
     */
    private fun setFileImage(view: View, file: File?) {
        file?.let {
            when {
                it.path.contains("jpg") ->
                    view.findViewById<AppCompatImageView>(R.id.file_image).setImageBitmap(BitmapFactory.decodeFile(it.path))
                it.path.contains("png") ->
                    view.findViewById<AppCompatImageView>(R.id.file_image).setImageBitmap(BitmapFactory.decodeFile(it.path))
                it.path.contains("pdf") ->
                    view.findViewById<AppCompatImageView>(R.id.file_image).setImageBitmap(pdfToBitmap(view.context, it)?.firstOrNull())
            }

            val eSField = view.findViewById<EditSpinner>(R.id.eSField)
            eSField.isFocusable = false
        }
    }

    private fun initFile(field: EditSpinner, view: View, valueType: FormValueType, pos: Int) {
        val description = view.findViewById<TextView>(R.id.file_description)
        if (valueType == FormValueType.FILE) {
            description.show()
            // Clearing the text triggers the watcher, which stores an empty value before the file
            // for pos is requested. Returning false lets the field handle the touch as well.
            field.setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_UP) {
                    field.setText(String.empty)
                    actionListener.getFile(pos)
                }

                return@setOnTouchListener false
            }
        } else {
            // A row that showed a file field before drops its description and picture.
            description.gone()
            // The image is cleared so a reused row shows no old preview.
            view.findViewById<AppCompatImageView>(R.id.file_image).setImageDrawable(null)
        }
    }

    /**
     * pos must index getItemList(); an unbound position such as -1 throws
     * IndexOutOfBoundsException.
     */
    private fun updateItem(field: EditSpinner, pos: Int) {
        getItemList()[pos].let {
            // A null text throws NullPointerException through the !! operator.
            it.value = field.text?.toString()!!
            actionListener.onUpdateData()
        }
    }

    private fun initDate(field: EditSpinner, value: String?, valueType: FormValueType, pos: Int) {
        when (valueType) {
            FormValueType.DATE -> {
                val calendar = Calendar.getInstance()

                if (!value.isNullOrEmpty()) {
                    // Values of up to six characters with no dot are read as yyMMdd (e.g.
                    // "900131"), dotted ones as dd.MM.yyyy (e.g. "31.01.1990"); everything else is
                    // expected as yyyy-MM-dd.
                    val date = if (!value.contains(".") && value.length <= 6) {
                        SimpleDateFormat("yyMMdd", Locale.US).parse(value)
                    } else if (value.contains(".")) {
                        SimpleDateFormat("dd.MM.yyyy", Locale.US).parse(value)
                    } else {
                        sdf.parse(value)
                    }
                    calendar.time = date
                    // The value is normalized on every bind, e.g. "31.01.1990" is stored as
                    // "1990-01-31".
                    field.setText(sdf.format(date))
                    // Called directly because the row's watcher is not attached yet at this point
                    // in the bind.
                    updateItem(field, pos)
                }
                // The dialog opens at the stored date, or today when the value is empty. It shares
                // this calendar with its listener, so a later opening starts at the last pick.
                val calendarDialog = initDatePickerDialog(field, calendar)

                field.setOnTouchListener { _, event ->
                    if (event.action == MotionEvent.ACTION_UP) {
                        calendarDialog.show()
                    }
                    return@setOnTouchListener false
                }
            }
            else -> field.setOnTouchListener(null)
        }
    }

    private fun initDatePickerDialog(
        field: EditSpinner,
        calendar: Calendar
    ): DatePickerDialog {
        val dialog = DatePickerDialog(
            field.context,
            initDateChangeListener(field, calendar),
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        )
        // Dates after the current moment cannot be picked.
        dialog.datePicker.maxDate = Date().time
        return dialog
    }

    private fun initDateChangeListener(
        field: EditSpinner,
        calendar: Calendar
    ): DatePickerDialog.OnDateSetListener = DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
        with(calendar) {
            set(Calendar.YEAR, year)
            set(Calendar.MONTH, monthOfYear)
            set(Calendar.DAY_OF_MONTH, dayOfMonth)
        }
        // The watcher stores the new text and calls onUpdateData.
        field.setText(sdf.format(calendar.time))
    }

    private fun setSpinner(
        field: EditSpinner,
        valueType: FormValueType,
        customValues: ArrayList<String>?
    ) {
        // Other types get an empty adapter so a reused row does not keep an earlier list.
        val adapter = when (valueType) {
            FormValueType.SEX -> initAdapterWithList(field, sexList)
            FormValueType.COUNTRY -> initAdapterWithList(field, countryList)
            FormValueType.CUSTOM -> initAdapterWithList(field, customValues)
            else -> CustomArrayAdapter(field.context, android.R.layout.simple_spinner_dropdown_item, emptyList())
        }
        // Only SEX and CUSTOM are made unfocusable here; nothing in this method sets focusability
        // back to true.
        if (valueType == FormValueType.SEX || valueType == FormValueType.CUSTOM) field.isFocusable = false
        field.setAdapter(adapter)
    }

    /**
     * With a design, its text and background colors are passed, or null where a hex is missing;
     * without one, the adapter's defaults are used.
     */
    private fun initAdapterWithList(field: EditSpinner, contentList: ArrayList<String>?): CustomArrayAdapter = getDesign()?.let {
        CustomArrayAdapter(
            field.context, R.layout.simple_spinner_item_white, contentList,
            it.textColorHex?.let { hex -> Color.parseColor(hex) }, it.backgroundColorHex?.let { hex -> Color.parseColor(hex) }
        )
    } ?: CustomArrayAdapter(field.context, R.layout.simple_spinner_item_white, contentList)

    private fun setFieldType(field: EditSpinner, valueType: FormValueType, isActive: Boolean) {
        val drawable = getDrawableType(field, valueType, isActive)
        setFieldType(field, drawable)
    }

    /**
     * TEXT has no icon, which makes setFieldType leave the field editable. Without a design, the
     * icon keeps its own colors.
     */
    private fun getDrawableType(field: EditSpinner, fieldType: FormValueType, isActive: Boolean): Drawable? {
        val drawableRes = when (fieldType) {
            FormValueType.TEXT -> null
            FormValueType.DATE -> R.drawable.ic_calendar
            FormValueType.SEX, FormValueType.COUNTRY, FormValueType.CUSTOM -> R.drawable.ic_arrow_down_white
            FormValueType.FILE -> R.drawable.ic_upload_file
        }
        return drawableRes?.let { AppCompatResources.getDrawable(field.context, it).apply {
            getDesign()?.primaryColorHex?.let {
                // Full primary color when the field has a value, the transparentColor40 variant
                // when it is empty.
                val filterColor = if (isActive) Color.parseColor(it) else ColorTransparentUtils.transparentColor40(it)
                this!!.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN)
            }
        } }
    }

    /**
     * Picks editability from the icon: no icon means typed text, and an icon means the value comes
     * from a list, dialog or picker.
     */
    private fun setFieldType(field: EditSpinner, drawable: Drawable?) {
        if (drawable == null) {
            field.setEditable(true)
            field.setDropDownDrawable(null)
        } else {
            field.setEditable(false)
            field.setDropDownDrawable(drawable)
        }
    }

    /**
     * Returns every page rendered. Any Exception returns the pages done so far, possibly none,
     * while an OutOfMemoryError returns null.
     */
    private fun pdfToBitmap(context: Context, pdfFile: File): ArrayList<Bitmap>? {
        val bitmaps = ArrayList<Bitmap>()
        try {
            // Closing the renderer closes the file too, also when a page fails.
            PdfRenderer(ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY)).use { renderer ->
                for (i in 0 until renderer.pageCount) {
                    renderer.openPage(i).use { page ->
                        val width = context.resources.displayMetrics.densityDpi / 72 * page.width
                        val height = context.resources.displayMetrics.densityDpi / 72 * page.height
                        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        bitmaps.add(bitmap)
                    }
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        } catch (ex: OutOfMemoryError){
            ex.printStackTrace()
            return null
        }
        return bitmaps
    }
}
