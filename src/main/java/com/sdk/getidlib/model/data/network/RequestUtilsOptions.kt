/*
 * Builds request header lists as name and value pairs.
 */
package com.sdk.getidlib.model.data.network

/**
 * Headers shared by the requests: name to value.
 */
class RequestUtilsOptions {

    /**
     * Returns the JSON headers with x-api-key appended last.
     */
    fun getRequestHeadersWithApiKey(apiKey: String): List<Pair<String, String>> =
        getRequestHeaders() + ("x-api-key" to apiKey)

    fun getRequestHeaders(): List<Pair<String, String>> = listOf(
        "Content-Type" to "application/json",
        "Accept" to "application/json"
    )
}
