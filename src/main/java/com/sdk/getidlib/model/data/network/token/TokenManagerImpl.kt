/*
 * Gets a JWT from the service, confirms it with a second request to the configuration endpoint,
 * and stores it in preferences with an absolute expiry time. The fetch step passes a non-blank
 * token to the verify step. In this class the token is written only after the verify response has
 * supplied an expiry and its dead time has been saved. Network and parsing failures are logged and
 * turned into null instead of being thrown.
 */
package com.sdk.getidlib.model.data.network.token

import android.util.Log
import com.sdk.getidlib.model.data.cache.local.AppPreferences
import com.sdk.getidlib.model.data.service.JwtService
import com.sdk.getidlib.model.entity.jwt.JwtResponse
import com.sdk.getidlib.model.entity.jwt.TimeToExpiredResponse
import java.util.Calendar
import retrofit2.HttpException
import retrofit2.Response

class TokenManagerImpl
constructor(
        private val preferences: AppPreferences,
        private val jwtService: JwtService,
) : TokenManager {
    companion object {
        private const val TOKEN_VALIDATION_TIME = 3000_000L
    }

    override val jwt: String?
        get() = preferences.jwt

    override fun clear() {
        preferences.clear()
    }

    private fun handleToken(): String? {
        return try {
            // execute() runs the call synchronously, so this must not run on the main thread; a
            // missing or blank token ends the chain with null.
            handleRequest(jwtService.jwt.execute())
                    ?.takeIf { !it.token.isNullOrBlank() }
                    ?.let(::saveAndCheckExpired)
        } catch (e: HttpException) {
            Log.e("request", e.message, e)
            null
        } catch (e: Throwable) {
            Log.e("request", e.message, e)
            null
        }
    }

    private fun saveAndCheckExpired(jwtResponse: JwtResponse): String? {
        val response = handleRequest(jwtService.verifyJwt(jwtResponse.token!!).execute())
        response?.let { it ->
            return saveTokenExpireTime(it).takeIf { isValid -> isValid }?.let {
                preferences.jwt = jwtResponse.token
                jwtResponse.token
            }
        }
        return null
    }

    private fun saveTokenExpireTime(response: TimeToExpiredResponse): Boolean {
        return (response.expiresIn ?: return false).let(::saveTokenValidationTime).let { true }
    }

    private fun saveTokenValidationTime(expiresIn: Int) {
        preferences.tokenDeadTime = getTokenDeadTimeInMillis(expiresIn)
    }

    private fun getTokenDeadTimeInMillis(expiresIn: Int): Long {
        // Converts seconds to an absolute deadline in milliseconds: expiresIn 3600 with the
        // current time at 1,000,000 gives 3,601,000. The Long literal widens the product, so a
        // large expiresIn cannot overflow Int.
        return expiresIn * 1000L + getCurrentTimeInMillis()
    }

    private fun isTokenValid(): Boolean {
        return preferences.jwt != null
    }

    private fun getCurrentTimeInMillis() =
            Calendar.getInstance().time.time

    // Returns the body only for a successful status with a non-null body; error statuses give null
    // rather than an exception.
    private fun <A> handleRequest(response: Response<A>): A? {
        return try {
            if (response.isSuccessful && response.body() != null) {
                response.body()
            } else {
                null
            }
        } catch (e: HttpException) {
            Log.e("token", e.message, e)
            null
        } catch (e: Throwable) {
            Log.e("token", e.message, e)
            null
        }
    }
}
