/*
 * The kinds of value a FormField holds, set in its valueType.
 */
package com.sdk.getidlib.model.app.form

enum class FormValueType {
    TEXT,
    SEX,
    DATE,
    COUNTRY,
    CUSTOM,
    FILE
}
