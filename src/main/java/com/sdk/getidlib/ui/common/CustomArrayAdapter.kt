/*
 * An ArrayAdapter subclass whose only change is colouring each view it returns, after ArrayAdapter
 * has inflated or reused that view.
 */
package com.sdk.getidlib.ui.common

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.annotation.LayoutRes

/**
 * The drop-down list of an EditSpinner. The item layout's root must be a TextView; with the
 * colour constructor every item, shown or dropped down, gets that text and background colour,
 * where one is given.
 */
class CustomArrayAdapter(
    context: Context,
    @LayoutRes layoutRes: Int,
    items: List<String>?
) : ArrayAdapter<String>(context, layoutRes, ArrayList(items.orEmpty())) {

    /**
     * The item list is copied into an ArrayList, with null giving an empty list, so ArrayAdapter's
     * add and remove work even for a read-only list. The colours are colour ints, not resource
     * ids, and null leaves the layout's own colour.
     */
    private var textColor: Int? = null
    private var bgColor: Int? = null

    constructor(
        context: Context,
        @LayoutRes layoutRes: Int,
        items: List<String>?,
        textColor: Int?,
        bgColor: Int?
    ) : this(context, layoutRes, items) {
        this.textColor = textColor
        this.bgColor = bgColor
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        colorItem(super.getView(position, convertView, parent))

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
        colorItem(super.getDropDownView(position, convertView, parent))

    private fun colorItem(item: View): View {
        // A reused view keeps the colours it was given before, and every view gets the same ones;
        // a root that is not a TextView gets only the background.
        textColor?.let { (item as? TextView)?.setTextColor(it) }
        bgColor?.let { item.setBackgroundColor(it) }
        return item
    }
}
