/*
 * Supplies the session token that requests send.
 */
package com.sdk.getidlib.model.data.network.token

/**
 * Gives the session's jwt to the requests.
 */
interface TokenManager {
    val jwt: String?

    fun clear()
}
