/*
 * Value type for an MRZ date, built by MrzParser once the digits and their check digit have
 * passed.
 */
package com.sdk.getidlib.mrz

import java.util.Calendar
import java.util.Locale

/**
 * A date as the MRZ holds it: a two-digit year, month and day. The century is not in the MRZ, so
 * toDateString picks it: a date in the past (a birth date) takes the latest century that does not
 * put it after the current year, any other date (an expiry) the 2000s unless that is more than
 * 50 years ahead.
 */
data class MrzDate(
    val year: Int,
    val month: Int,
    val day: Int,
    private val isInPast: Boolean
) {
    /**
     * The MRZ form "YYMMDD", as the chip's access key and the form's short date expect it.
     */
    override fun toString(): String = String.format(Locale.US, "%02d%02d%02d", year, month, day)

    /**
     * The form's date format, "yyyy-MM-dd".
     */
    fun toDateString(): String = String.format(Locale.US, "%04d-%02d-%02d", fullYear(), month, day)

    /**
     * Example: a past year 85 gives 2085, which is after the current year, so it becomes 1985. An
     * expiry year 30 gives 2030, which is within 50 years ahead, so it stays. A two-digit year
     * equal to the current one stays in the 2000s.
     */
    private fun fullYear(): Int {
        val currentYear = Calendar.getInstance().get(Calendar.YEAR)
        val in2000s = 2000 + year
        val latestYear = if (isInPast) currentYear else currentYear + 50
        return if (in2000s > latestYear) 1900 + year else in2000s
    }
}
