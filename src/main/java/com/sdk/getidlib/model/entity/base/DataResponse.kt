/*
 * Generic wrapper; both fields are mutable, and only data is a constructor argument.
 */
package com.sdk.getidlib.model.entity.base

/**
 * Either data or errorMessage is set.
 */
class DataResponse<T>(var data: T? = null) {
    var errorMessage: ErrorMessage? = null
}
