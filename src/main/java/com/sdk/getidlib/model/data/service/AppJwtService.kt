/*
 * Retrofit interface for the event calls; both post to AppEndpoint.EVENT and differ only in body
 * type.
 */
package com.sdk.getidlib.model.data.service

import com.sdk.getidlib.model.data.network.common.AppEndpoint
import com.sdk.getidlib.model.entity.events.EventCommon
import com.sdk.getidlib.model.entity.events.EventScreen
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Calls whose client appends the jwt to the JSON body, so each needs a body.
 */
interface AppJwtService {

    @POST(AppEndpoint.EVENT)
    suspend fun sendCommonEvent(@Body event: EventCommon): Response<Unit>

    /**
     * Response<Unit> carries the status and headers; no body is parsed.
     */
    @POST(AppEndpoint.EVENT)
    suspend fun sendScreenEvent(@Body event: EventScreen): Response<Unit>
}
