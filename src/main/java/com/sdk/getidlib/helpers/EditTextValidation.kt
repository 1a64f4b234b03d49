/*
 * Validates text fields live. A TextWatcher runs the validators on each edit, firstFailing picks
 * the first rule the text breaks, and showError puts that rule's message, or none, where the user
 * sees it. The field keeps the watcher until the caller removes the returned one.
 */
package com.sdk.getidlib.helpers

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewParent
import android.widget.EditText

import com.google.android.material.textfield.TextInputLayout

/**
 * Checks the text against the validators now and after every change, and shows the first failing
 * validator's error text in the enclosing TextInputLayout (or on the field when there is none).
 * An empty field shows no error until it is edited. Returns the watcher, so that a reused field
 * can drop it.
 */
fun EditText.multiValidateWithErrorTextView(validators: Array<InputValidator>): TextWatcher {
    val watcher = object : TextWatcher {
        override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) = Unit

        override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) = Unit

        override fun afterTextChanged(editable: Editable?) {
            // A null error text clears the message, so once the text passes, an earlier error goes
            // away.
            showError(validators.firstFailing(editable?.toString().orEmpty())?.errorText)
        }
    }
    addTextChangedListener(watcher)
    val text = text?.toString().orEmpty()
    if (text.isNotEmpty()) showError(validators.firstFailing(text)?.errorText)
    return watcher
}

/**
 * Validators run in array order and the first failure wins. An empty array never fails.
 */
private fun Array<InputValidator>.firstFailing(text: String): InputValidator? = firstOrNull { !it.isValid(text) }

private fun EditText.showError(errorText: String?) {
    val layout = findTextInputLayout()
    if (layout != null) {
        layout.error = errorText
    } else {
        error = errorText
    }
}

/**
 * TextInputLayout wraps its EditText in a FrameLayout, so the layout is a grandparent, not the
 * parent.
 */
private fun View.findTextInputLayout(): TextInputLayout? {
    // Every ancestor is checked, so the nearest TextInputLayout is used however deep the field
    // sits.
    var current: ViewParent? = parent
    while (current != null) {
        if (current is TextInputLayout) return current
        current = current.parent
    }
    return null
}
