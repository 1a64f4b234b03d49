/*
 * Formats the current instant as a UTC timestamp with milliseconds.
 */
package com.sdk.getidlib.app.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The current time as ISO-8601 in UTC, e.g. "2024-05-01T12:30:00.000Z".
 */
fun getCurrentDateTime(): String {
    val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
    // The 'Z' is literal text, so the zone must be UTC for it to hold.
    format.timeZone = TimeZone.getTimeZone("UTC")
    return format.format(Date())
}
