/*
 * Holds the ordered flow and the current position in it for FlowRepositoryImpl.
 */
package com.sdk.getidlib.model.data.cache.runtime

import com.sdk.getidlib.model.app.navigation.ScreenFlowItem

class AppFlowState {
    var activeFlows: MutableList<ScreenFlowItem> = mutableListOf()
    /**
     * Index of the screen shown now in activeFlows; -1 before the first screen.
     */
    var currentIndex: Int = -1
    var isFlowSet: Boolean = false

    fun clean() {
        // A new list is assigned rather than the old one cleared, so a list handed out earlier by
        // getActiveFlows keeps its items.
        activeFlows = mutableListOf()
        currentIndex = -1
        isFlowSet = false
    }
}
