/*
 * Base for the simple lists. Rows are plain view holders over layoutRes, and onBindViewHolder
 * hands each subclass the item instead of a position. Subclasses read the colours through
 * getDesign, and both setItems and setDesign rebind every row.
 */
package com.sdk.getidlib.ui.common.recycler

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import com.sdk.getidlib.config.DesignColorSchema

/**
 * A list whose rows all inflate layoutRes; subclasses only bind an item to its row.
 */
abstract class BaseAdapter<T>(@LayoutRes private val layoutRes: Int) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Owned by the adapter: setItems copies into it instead of keeping the caller's list.
     */
    private val items = ArrayList<T>()
    private var designColorSchema: DesignColorSchema? = null

    abstract fun onBindViewHolder(holder: RecyclerView.ViewHolder, currentItem: T)

    fun setItems(newItems: List<T>) {
        items.clear()
        items.addAll(newItems)
        // Rebinds every row, without item animations, whatever part of the list changed.
        notifyDataSetChanged()
    }

    /**
     * Rows already shown are bound again, so they take the new colours.
     */
    fun setDesign(design: DesignColorSchema?) {
        designColorSchema = design
        notifyDataSetChanged()
    }

    /**
     * The items themselves, so a row can change the value of its item.
     */
    fun getItemList(): List<T> = items

    fun getDesign(): DesignColorSchema? = designColorSchema

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        ItemViewHolder(LayoutInflater.from(parent.context).inflate(layoutRes, parent, false))

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // RecyclerView passes only positions below getItemCount, so the lookup stays within items.
        onBindViewHolder(holder, items[position])
    }

    /**
     * It has no view fields, so subclasses find their views through holder.itemView.
     */
    private class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
