/*
 * Converts the MRZ sex character into a constant whose toString is the form text.
 */
package com.sdk.getidlib.mrz

/**
 * The sex field of an MRZ: 'M', 'F', or '<' / 'X' for unspecified. toString gives the form's text.
 */
enum class MrzSex(private val text: String) {
    MALE("Male"),
    FEMALE("Female"),
    UNSPECIFIED("Unspecified");

    override fun toString(): String = text

    companion object {
        /**
         * Any character other than 'M' or 'F', OCR noise included, gives UNSPECIFIED.
         */
        fun fromCode(code: Char): MrzSex = when (code) {
            'M' -> MALE
            'F' -> FEMALE
            else -> UNSPECIFIED
        }
    }
}
