/*
 * Selects which payload of an Event applies: the common one or the screen one.
 */
package com.sdk.getidlib.app.common.receivers.event

enum class EventType {
    EVENT_COMMON, EVENT_SCREEN
}
