/*
 * Declares two reports, a named common event and a screen-opened status, each sent to both the
 * host and the server.
 */
package com.sdk.getidlib.model.data.repository.events

/**
 * Reports what happens in the flow to the host app and to the server.
 */
interface EventsRepository {

    fun sendCommonEvent(event: String)

    /**
     * Reports that a screen opened. onEaAlreadyExists runs on the main thread when the server
     * answers that an application was already sent in this session.
     */
    fun sendStatusOpenedScreen(screen: String, onEaAlreadyExists: () -> Unit)
}
