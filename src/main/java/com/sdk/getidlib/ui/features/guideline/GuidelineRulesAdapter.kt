/*
 * Shows each rule string as one row of item_guideline_rules, and applies the stored design's text
 * colour when a schema has been set.
 */
package com.sdk.getidlib.ui.features.guideline

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sdk.getidlib.R
import com.sdk.getidlib.app.utils.setTextColor
import com.sdk.getidlib.config.DesignColorSchema

class GuidelineRulesAdapter(private val rulesList: List<String>) :
    RecyclerView.Adapter<GuidelineRulesAdapter.ViewHolder>() {

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Throws if the item layout lacks tv_guideline_rule.
         */
        var ruleTextView: TextView = view.findViewById<TextView>(R.id.tv_guideline_rule)!!
    }

    private var designColorSchema: DesignColorSchema? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_guideline_rules, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.ruleTextView.text = rulesList[position]

        // Without a schema, or with no text colour in it, the row keeps the layout's colour.
        designColorSchema?.textColorHex?.let {
            holder.ruleTextView.setTextColor(it)
        }
    }

    override fun getItemCount(): Int = rulesList.size

    /**
     * This does not redraw rows, so the caller must notify the adapter afterwards.
     */
    fun setDesign(design: DesignColorSchema) {
        designColorSchema = design
    }
}
