/*
 * Tells the capture screens how many pictures a document needs.
 */
package com.sdk.getidlib.presentation.features.photo_document

/**
 * How a document is photographed: one picture, or two pictures of its front and back (or of its
 * top and bottom halves).
 */
enum class DocumentState {
    SINGLE,
    FRONT_BACK,
    TOP_BOTTOM
}
