/*
 * A title and message pair, both nullable, carried in DataResponse.errorMessage.
 */
package com.sdk.getidlib.model.entity.base

data class ErrorMessage(
    val title: String?,
    val message: String?
)
