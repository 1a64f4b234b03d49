/*
 * Presenters reach it through GetIDFactory.di. screenKey picks the screen, and formTitle goes
 * along with it.
 */
package com.sdk.getidlib.presentation.global

/**
 * Shows screens on behalf of the presenters; GetIdActivity is the one implementation.
 */
interface Navigator {
    fun showScreen(screenKey: String, formTitle: String?)

    fun popScreen()

    fun backPressed()

    fun exit()
}
