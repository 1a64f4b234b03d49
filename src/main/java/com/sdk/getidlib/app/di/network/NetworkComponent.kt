/*
 * Exposes the clients of one RetrofitFactory built over storage. Every accessor asks the factory
 * each time, so this class caches nothing itself.
 */
package com.sdk.getidlib.app.di.network

import com.sdk.getidlib.app.di.storage.StorageComponent
import com.sdk.getidlib.model.data.network.RetrofitFactory
import com.sdk.getidlib.model.data.network.token.TokenManager
import com.sdk.getidlib.model.data.service.AppJwtService
import com.sdk.getidlib.model.data.service.AppService

class NetworkComponent(storage: StorageComponent) {

    private val retrofitFactory = RetrofitFactory(storage)

    /**
     * A getter, so each read goes back to the factory instead of holding its own copy.
     */
    val tokenManager: TokenManager
        get() = retrofitFactory.getTokenManager()

    fun appService(): AppService = retrofitFactory.appService()

    fun appJwtService(): AppJwtService = retrofitFactory.appJwtService()

    /**
     * Drops the clients built for another server address.
     */
    fun changeBaseUrl() {
        retrofitFactory.changeBaseUrl()
    }
}
