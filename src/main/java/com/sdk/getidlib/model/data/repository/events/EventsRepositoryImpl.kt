/*
 * Reports flow events in two directions at once: a background request to the server through
 * sendToServer, and a broadcast to the host app through BroadcastReceiverManager. The broadcast is
 * sent right away. It never waits for the server's answer or depends on its outcome.
 */
package com.sdk.getidlib.model.data.repository.events

import android.content.Context
import android.util.Log
import com.sdk.getidlib.app.common.receivers.BroadcastReceiverManager
import com.sdk.getidlib.app.common.receivers.event.Event
import com.sdk.getidlib.app.common.receivers.event.EventType
import com.sdk.getidlib.app.di.network.NetworkComponent
import com.sdk.getidlib.model.entity.events.EventCommon
import com.sdk.getidlib.model.entity.events.EventScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Response

class EventsRepositoryImpl(
    private val context: Context,
    private val networkComponent: NetworkComponent
) : EventsRepository {

    override fun sendCommonEvent(event: String) {
        val eventCommon = EventCommon(event = event)
        // The service is taken before the host hears the event: "on-stop" makes the host clean
        // the graph, which resets the server address.
        val service = networkComponent.appJwtService()
        sendToServer { service.sendCommonEvent(eventCommon) }
        BroadcastReceiverManager.sendEvent(context, Event(EventType.EVENT_COMMON, eventCommon = eventCommon))
    }

    override fun sendStatusOpenedScreen(screen: String, onEaAlreadyExists: () -> Unit) {
        val eventScreen = EventScreen(step = screen, stepPhase = STEP_PHASE_OPENED)
        // The service is taken before the broadcast for the same reason as in sendCommonEvent.
        val service = networkComponent.appJwtService()
        sendToServer(onEaAlreadyExists) { service.sendScreenEvent(eventScreen) }
        BroadcastReceiverManager.sendEvent(context, Event(EventType.EVENT_SCREEN, eventScreen = eventScreen))
    }

    /**
     * Runs in the background; a failed request is only logged, so it never stops the flow.
     */
    private fun sendToServer(onEaAlreadyExists: (() -> Unit)? = null, request: suspend () -> Response<Unit>) {
        // GlobalScope ties the request to no screen, so it still runs after the screen that sent
        // it has closed.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val response = request()
                // A 409 is treated apart only when a callback is given. sendCommonEvent passes
                // none, so a 409 there is logged like any other refusal.
                if (response.code() == CODE_EA_ALREADY_EXISTS && onEaAlreadyExists != null) {
                    withContext(Dispatchers.Main) { onEaAlreadyExists() }
                } else if (!response.isSuccessful) {
                    Log.w(TAG, "event not accepted: ${response.code()}")
                }
            } catch (e: Throwable) {
                // Any throwable from the request, such as a network error, ends here.
                Log.e(TAG, "event not sent", e)
            }
        }
    }

    private companion object {
        const val TAG = "EventsRepository"
        const val STEP_PHASE_OPENED = "opened"
        const val CODE_EA_ALREADY_EXISTS = 409
    }
}
