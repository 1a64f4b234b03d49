// Stand-in for com.reginald.editspinner.EditSpinner (the editspinner library, which no package registry
// here serves): a text field with a drop-down list of its adapter's items. Only the members this
// project calls are here; the rest comes from AppCompatEditText.
package com.reginald.editspinner

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.ListAdapter
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.ListPopupWindow

class EditSpinner @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatEditText(context, attrs) {

    private var adapter: ListAdapter? = null
    private var isEditable = true
    private var dropDownDrawable: Drawable? = null

    private val popup: ListPopupWindow by lazy {
        ListPopupWindow(context).apply {
            anchorView = this@EditSpinner
            isModal = true
            setOnItemClickListener { _, _, position, _ ->
                val item = adapter?.getItem(position)?.toString().orEmpty()
                setText(item)
                setSelection(item.length)
                dismiss()
            }
        }
    }

    fun setAdapter(adapter: ListAdapter) {
        this.adapter = adapter
        popup.setAdapter(adapter)
    }

    /**
     * A field that is not editable opens its list when touched anywhere and shows no cursor;
     * an editable one opens it only from the drop-down drawable.
     */
    fun setEditable(editable: Boolean) {
        isEditable = editable
        isCursorVisible = editable
        isLongClickable = editable
    }

    /**
     * Shown at the end of the field; null removes it.
     */
    fun setDropDownDrawable(drawable: Drawable?) {
        dropDownDrawable = drawable
        val current = compoundDrawablesRelative
        setCompoundDrawablesRelativeWithIntrinsicBounds(current[0], current[1], drawable, current[3])
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP && (!isEditable || isInDropDownDrawable(event))) {
            toggleDropDown()
            performClick()
            return true
        }
        return super.onTouchEvent(event)
    }

    override fun onDetachedFromWindow() {
        if (popup.isShowing) popup.dismiss()
        super.onDetachedFromWindow()
    }

    private fun toggleDropDown() {
        val items = adapter ?: return
        when {
            popup.isShowing -> popup.dismiss()
            items.count > 0 -> {
                popup.width = width
                popup.show()
            }
        }
    }

    private fun isInDropDownDrawable(event: MotionEvent): Boolean {
        val drawable = dropDownDrawable ?: return false
        val drawableWidth = drawable.intrinsicWidth.coerceAtLeast(0) + compoundDrawablePadding
        return if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            event.x <= paddingStart + drawableWidth
        } else {
            event.x >= width - paddingEnd - drawableWidth
        }
    }
}
