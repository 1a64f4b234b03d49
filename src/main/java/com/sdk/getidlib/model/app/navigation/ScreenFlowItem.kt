package com.sdk.getidlib.model.app.navigation

/**
 * One step of the flow: name is a Screens screenKey, title the form title of a form step.
 */
data class ScreenFlowItem(
    val name: String,
    val isActive: Boolean,
    val isSubStep: Boolean = false,
    val title: String? = null
)
