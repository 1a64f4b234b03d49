/*
 * Declares the flow's navigation: a list of screens, a current index into it, and moves through
 * it. A caller sets the flow with onUpdateFlows, marks screens with setCurrentScreen as they open,
 * and asks getNextScreen where to go next.
 */
package com.sdk.getidlib.model.data.repository.flow

import com.sdk.getidlib.model.app.navigation.ScreenFlowItem

/**
 * Holds the screens of the flow in order and which of them is shown now.
 */
interface FlowRepository {

    /**
     * Replaces the flow with a copy of flows. The current screen stays current when it is still
     * in the list; when it was removed, the screen that took its place comes next.
     */
    fun onUpdateFlows(flows: List<ScreenFlowItem>)

    /**
     * The held list itself, so it can be changed in place and passed back to onUpdateFlows.
     */
    fun getActiveFlows(): List<ScreenFlowItem>

    /**
     * True while no flow has been set yet, as in a graph that has just been built.
     */
    fun isInitFlow(): Boolean

    /**
     * The index just after the current screen, whether or not that item is active; 0 before any
     * screen is current.
     */
    fun getIndexNextScreen(): Int

    /**
     * Marks the screen with this key (and, for forms, this title) as the current one. A screen
     * outside the flow, such as a guideline for the back side, leaves the current one unchanged.
     */
    fun setCurrentScreen(screenKey: String, formTitle: String?)

    /**
     * The next active screen after the current one, which then becomes current; null at the end.
     */
    fun getNextScreen(): ScreenFlowItem?
}
