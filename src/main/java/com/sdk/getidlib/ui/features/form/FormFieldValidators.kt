/*
 * Builds the ordered validator lists for the form's email and name inputs. Each InputValidator
 * pairs an error message with a predicate over the raw text, so "Anne-Marie" passes both name
 * rules and "-Anne" fails the second.
 */
package com.sdk.getidlib.ui.features.form

import android.util.Patterns

import com.sdk.getidlib.app.common.objects.Localization
import com.sdk.getidlib.helpers.InputValidator

/**
 * Letters first, then letters, spaces, dots, apostrophes and hyphens ("Anne-Marie", "O'Neil").
 */
private val NAME_PATTERN = Regex("^\\p{L}[\\p{L} .'\\-]*$")

/**
 * Rules of a required email field, in the order their errors are shown.
 */
internal fun buildEmailFieldValidators(): Array<InputValidator> {
    // The field's localized label goes into both messages, and the address is trimmed before
    // matching, so spaces around it do not fail the check.
    val field = Localization.dictionary.profileData_fieldCategories_email
    return arrayOf(
        InputValidator("$field is required") { it.isNotBlank() },
        InputValidator("$field is not valid") { Patterns.EMAIL_ADDRESS.matcher(it.trim()).matches() }
    )
}

/**
 * Rules of a required first or last name field, in the order their errors are shown.
 */
internal fun buildNameFieldValidators(): Array<InputValidator> = arrayOf(
    InputValidator("This field is required") { it.isNotBlank() },
    InputValidator("Only letters, spaces, dots, apostrophes and hyphens are allowed") { NAME_PATTERN.matches(it.trim()) }
)
