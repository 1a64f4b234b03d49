/*
 * Keeps the flow in AppFlowState, with currentIndex as the only position. Every method reads it,
 * and onUpdateFlows, setCurrentScreen and getNextScreen move it.
 */
package com.sdk.getidlib.model.data.repository.flow

import com.sdk.getidlib.model.app.navigation.ScreenFlowItem
import com.sdk.getidlib.model.data.cache.runtime.AppFlowState

class FlowRepositoryImpl(private val flowState: AppFlowState) : FlowRepository {

    override fun onUpdateFlows(flows: List<ScreenFlowItem>) {
        val current = getCurrentScreen()
        // Copied first: flows may be the held list itself.
        val newFlows = flows.toMutableList()
        // Example: the flow is A, B, C with B current (index 1), and the new flow is A, C. B is
        // gone, so the index becomes min(1, 2) - 1 = 0: A is current and C comes next.
        flowState.currentIndex = when {
            // With no current screen the index is only capped to the new list, so -1 stays -1.
            current == null -> flowState.currentIndex.coerceAtMost(newFlows.size - 1)
            else -> newFlows.indexOfFirst { it.name == current.name && it.title == current.title }
                .takeIf { it >= 0 }
                ?: (flowState.currentIndex.coerceAtMost(newFlows.size) - 1)
        }
        flowState.activeFlows = newFlows
        flowState.isFlowSet = true
    }

    override fun getActiveFlows(): List<ScreenFlowItem> = flowState.activeFlows

    override fun isInitFlow(): Boolean = !flowState.isFlowSet

    override fun getIndexNextScreen(): Int = flowState.currentIndex + 1

    override fun setCurrentScreen(screenKey: String, formTitle: String?) {
        val flows = flowState.activeFlows
        // A null formTitle matches any title.
        val matches = { item: ScreenFlowItem ->
            item.name == screenKey && (formTitle == null || item.title == formTitle)
        }
        // The current item wins over an earlier one with the same key.
        if (flows.getOrNull(flowState.currentIndex)?.let(matches) == true) return
        val index = flows.indexOfFirst(matches)
        if (index >= 0) flowState.currentIndex = index
    }

    private fun getCurrentScreen(): ScreenFlowItem? =
        flowState.activeFlows.getOrNull(flowState.currentIndex)

    override fun getNextScreen(): ScreenFlowItem? {
        val flows = flowState.activeFlows
        // Inactive items are skipped. When no active item follows, the index stays where it was.
        val index = (flowState.currentIndex + 1 until flows.size).firstOrNull { flows[it].isActive }
            ?: return null
        flowState.currentIndex = index
        return flows[index]
    }
}
