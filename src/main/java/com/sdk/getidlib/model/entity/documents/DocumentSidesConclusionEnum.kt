/*
 * Maps the server's documentSidesConclusion strings to constants; value holds the exact wire text.
 */
package com.sdk.getidlib.model.entity.documents

enum class DocumentSidesConclusionEnum(val value: String) {
    ALL_SIDES_PROVIDED("all-sides-provided"),
    DIFFERENT_DOCUMENTS("different-documents"),
    FRONT_SIDE_MISSING("front-side-missing"),
    BACK_SIDE_MISSING("back-side-missing"),
    UNKNOWN_SIDES("unknown-sides")
}
