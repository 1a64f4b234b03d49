/*
 * Retrofit interface returning Call objects, which the caller has to execute. jwt takes no
 * parameters, and verifyJwt sends the token as a form field.
 */
package com.sdk.getidlib.model.data.service

import com.sdk.getidlib.model.data.network.common.AppEndpoint
import com.sdk.getidlib.model.entity.jwt.JwtResponse
import com.sdk.getidlib.model.entity.jwt.TimeToExpiredResponse
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * Synchronous calls for issuing and checking the jwt.
 */
interface JwtService {

    // Retrofit sees the getter, getJwt().
    @get:POST(AppEndpoint.TOKEN)
    val jwt: Call<JwtResponse>

    @FormUrlEncoded
    @POST(AppEndpoint.VERIFY_JWT)
    fun verifyJwt(@Field("jwt") token: String): Call<TimeToExpiredResponse>
}
