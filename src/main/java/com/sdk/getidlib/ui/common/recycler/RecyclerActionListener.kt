/*
 * Callbacks a list row sends up to its hosting screen: hiding the keyboard, picking a file for a
 * row position, and reporting changed values.
 */
package com.sdk.getidlib.ui.common.recycler

/**
 * What a list row asks of the screen that shows the list.
 */
interface RecyclerActionListener {
    fun onHideKeyboard()

    /**
     * The row at position wants a file picked for it.
     */
    fun getFile(position: Int)

    /**
     * A row changed the value of its item.
     */
    fun onUpdateData()
}
