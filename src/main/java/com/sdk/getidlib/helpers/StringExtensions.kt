/*
 * Adds String.empty, the blank default text that the models and states use.
 */
package com.sdk.getidlib.helpers

val String.Companion.empty: String
    get() = ""
