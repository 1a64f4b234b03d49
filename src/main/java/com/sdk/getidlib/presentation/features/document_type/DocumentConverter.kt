/*
 * Maps a document's composition text to the DocumentState that decides how many pictures are
 * taken. Only letters are compared, so "Front_Back" becomes frontback and gives FRONT_BACK, while
 * null or any other text gives SINGLE.
 */
package com.sdk.getidlib.presentation.features.document_type

import com.sdk.getidlib.model.entity.countries.Document
import com.sdk.getidlib.presentation.features.photo_document.DocumentState

import java.util.Locale

object DocumentConverter {

    /**
     * Reads the server's composition ("single", "front-back", "top-bottom"; case, "-", "_" and
     * spaces are ignored). A document without a known composition is taken as one picture.
     */
    fun getDocumentComposition(document: Document): DocumentState {
        val composition = document.composition
            ?.lowercase(Locale.ROOT)
            ?.filter { it.isLetter() }

        return when (composition) {
            "frontback" -> DocumentState.FRONT_BACK
            "topbottom" -> DocumentState.TOP_BOTTOM
            else -> DocumentState.SINGLE
        }
    }
}
