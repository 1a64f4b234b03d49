/*
 * Starts the GetId verification screen and manages the shared DI container it relies on. setup
 * stores a new DI in the companion's di field and launches GetIdActivity with the url, token,
 * configuration and optional locale tags as intent extras. It then registers a broadcast receiver
 * that passes every event to the caller's listener. When a common "on-stop" event arrives, the
 * receiver calls onDestroy to clean di and set it back to null.
 */
package com.sdk.getidlib.config

import android.content.Context
import android.content.Intent

import androidx.appcompat.app.AppCompatDelegate

import com.sdk.getidlib.app.common.receivers.BroadcastReceiverListener
import com.sdk.getidlib.app.common.receivers.BroadcastReceiverManager
import com.sdk.getidlib.app.common.receivers.event.Event
import com.sdk.getidlib.app.common.receivers.event.EventType
import com.sdk.getidlib.app.di.DI
import com.sdk.getidlib.ui.activity.GetIdActivity

import java.util.Locale

class GetIDFactory {

    fun setup(
        context: Context,
        config: ConfigurationPreset? = null,
        token: String,
        url: String,
        preferredLocales: List<Locale>? = null,
        eventListener: BroadcastReceiverListener? = null
    ) {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        // di is assigned before the activity is started, so it is already non-null when
        // startActivity is called.
        di = DI(context)

        startActivityWithToken(context, token, url, preferredLocales, config)
        initListeners(context, eventListener)
        initCrashlytics()
    }

    private fun startActivityWithToken(context: Context, token: String, url: String, locale: List<Locale>?, config: ConfigurationPreset?) {
        val intent = Intent(context, GetIdActivity::class.java)
        // This flag is required for starting an activity from a Context that is not itself an
        // Activity, such as an application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        intent.putExtra("url", url)
        intent.putExtra("configuration", config)
        intent.putExtra("token", token)
        // When the list is null or empty, no "locale" extra is added at all; for example, [en-US,
        // de] becomes ["en-US", "de"].
        if (locale != null && locale.isNotEmpty()) {
            val localeList: ArrayList<String> = ArrayList(locale.map {
                it.toLanguageTag()
            })
            intent.putStringArrayListExtra("locale", localeList)
        }
        context.startActivity(intent)
    }

    private fun initCrashlytics() {
    }

    private fun initListeners(context: Context, eventListener: BroadcastReceiverListener?) {
        val eventReceiver = object : BroadcastReceiverListener {
            override fun onReceive(event: Event) {
                // The caller's listener receives on-stop too, and it gets the event before di is
                // destroyed.
                eventListener?.onReceive(event)
                if (isEventOnStop(event)) {
                    onDestroy()
                }
            }
        }
        BroadcastReceiverManager(context, eventReceiver)
    }

    /**
     * A common event whose eventCommon is null throws here because of the !! operator.
     */
    private fun isEventOnStop(event: Event) = event.eventType == EventType.EVENT_COMMON && event.eventCommon!!.event == "on-stop"

    companion object {

        var di: DI? = null

        /**
         * Calling this when di is already null, for example on a second on-stop, throws because of
         * the !! operator.
         */
        fun onDestroy() {
            di!!.clean()
            di = null
        }
    }

}
