/*
 * Shows how a host starts the SDK: on creation it passes a default configuration, the server
 * address and token from its launch intent, US English as the preferred locale, and a listener for
 * the SDK's events.
 */
package com.sdk.getidlib.example

import android.app.Activity
import android.os.Bundle
import android.util.Log
import com.sdk.getidlib.app.common.receivers.BroadcastReceiverListener
import com.sdk.getidlib.app.common.receivers.event.Event
import com.sdk.getidlib.config.ConfigurationPreset
import com.sdk.getidlib.config.GetIDFactory
import java.util.Locale

/**
 * A host app's part: it starts the verification flow with the server's url and a token its
 * backend obtained, and listens to the SDK's events.
 */
class ExampleHostActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both extras are required: the !! throws if the launching intent lacks "token" or "url",
        // before setup is reached.
        GetIDFactory().setup(
            context = this,
            config = ConfigurationPreset(),
            token = intent.getStringExtra("token")!!,
            url = intent.getStringExtra("url")!!,
            preferredLocales = listOf(Locale.US),
            eventListener = object : BroadcastReceiverListener {
                override fun onReceive(event: Event) {
                    // Events are only logged, at info level.
                    Log.i("ExampleHost", "event: $event")
                }
            }
        )
    }
}
