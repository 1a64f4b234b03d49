/*
 * Relays SDK events to a host listener over the app-local broadcast bus. sendEvent wraps an Event
 * into an intent, and each manager's receiver unwraps it and passes it to its listener.
 */
package com.sdk.getidlib.app.common.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.sdk.getidlib.app.common.receivers.event.Event
import com.sdk.getidlib.app.common.receivers.event.EventType

/**
 * Registers a receiver that hands each Event sent with sendEvent to the listener, until the flow
 * sends "on-stop".
 */
class BroadcastReceiverManager(context: Context, private val listener: BroadcastReceiverListener) {

    /**
     * The application context keeps the manager from holding on to an activity.
     */
    private val broadcastManager = LocalBroadcastManager.getInstance(context.applicationContext)

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            @Suppress("DEPRECATION")
            val event = intent.getParcelableExtra<Event>(EXTRA_EVENT) ?: return
            listener.onReceive(event)
            // The on-stop event reaches the listener first; only then does the receiver
            // unregister, so nothing arrives after it.
            if (event.eventType == EventType.EVENT_COMMON && event.eventCommon?.event == ON_STOP) {
                broadcastManager.unregisterReceiver(this)
            }
        }
    }

    init {
        // Each manager registers its own receiver, so two live managers both get every event.
        broadcastManager.registerReceiver(receiver, IntentFilter(ACTION_EVENT))
    }

    companion object {
        private const val ACTION_EVENT = "com.sdk.getidlib.EVENT"
        private const val EXTRA_EVENT = "event"
        private const val ON_STOP = "on-stop"

        fun sendEvent(context: Context, event: Event) {
            // Delivery is queued to the main thread rather than made inside this call.
            LocalBroadcastManager.getInstance(context.applicationContext)
                .sendBroadcast(Intent(ACTION_EVENT).putExtra(EXTRA_EVENT, event))
        }
    }
}
