/*
 * The host's callback, called once for each Event the SDK relays.
 */
package com.sdk.getidlib.app.common.receivers

import com.sdk.getidlib.app.common.receivers.event.Event

interface BroadcastReceiverListener {
    fun onReceive(event: Event)
}
