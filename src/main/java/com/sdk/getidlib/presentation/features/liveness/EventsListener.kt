package com.sdk.getidlib.presentation.features.liveness

/**
 * Session-level events of the liveness connection.
 */
interface EventsListener {
    /**
     * The session cannot go on (no server, or the server refused the liveness token).
     */
    fun showFatalErrorScreen()
}
