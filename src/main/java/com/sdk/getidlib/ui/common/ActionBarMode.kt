/*
 * The four toolbar states a presenter can ask the activity for.
 */
package com.sdk.getidlib.ui.common

enum class ActionBarMode {
    HIDE, BACK, PLUS, DONE
}
