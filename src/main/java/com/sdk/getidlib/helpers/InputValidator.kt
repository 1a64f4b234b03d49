package com.sdk.getidlib.helpers

/**
 * One rule for a text field: isValid tells whether the text passes, errorText is shown when not.
 */
class InputValidator(
    val errorText: String,
    val isValid: (String) -> Boolean
)
