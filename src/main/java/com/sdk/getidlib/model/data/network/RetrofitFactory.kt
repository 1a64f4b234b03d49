/*
 * Builds the Retrofit clients used to reach the backend, all based on the domain in
 * storage.setupState. Each client differs by its OkHttp interceptor. The plain client sends the
 * common headers plus a bearer jwt. The jwt client sends the same headers and rewrites the body to
 * carry the jwt. The synchronous client sends the API key and adds an RxJava2 adapter. The token
 * manager sits on the synchronous client and supplies the jwt the other two read on each request.
 * Call changeBaseUrl after the domain changes so stale cached clients are dropped.
 */
package com.sdk.getidlib.model.data.network

import com.sdk.getidlib.app.di.storage.StorageComponent
import com.sdk.getidlib.model.data.network.token.TokenManager
import com.sdk.getidlib.model.data.network.token.TokenManagerImpl
import com.sdk.getidlib.model.data.service.AppJwtService
import com.sdk.getidlib.model.data.service.AppService
import com.sdk.getidlib.model.data.service.JwtService
import java.util.concurrent.TimeUnit
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor
import okio.Buffer
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class RetrofitFactory(
    private val storage: StorageComponent,
) {

    /**
     * Cached clients stay null until first built, and are reset to null by changeBaseUrl.
     */
    private var retrofit: Retrofit? = null
    private var retrofitJwt: Retrofit? = null
    private var synchronousRetrofit: Retrofit? = null
    private var tokenManager: TokenManager? = null

    fun appService(): AppService = initRetrofit().create(AppService::class.java)

    fun appJwtService(): AppJwtService = initRetrofitJwt().create(AppJwtService::class.java)

    fun changeBaseUrl() {
        val domainUrl = storage.setupState.GET_ID_SDK_DOMAIN + "/"
        if (retrofit?.baseUrl().toString() != domainUrl) retrofit = null
        if (retrofitJwt?.baseUrl().toString() != domainUrl) retrofitJwt = null
        if (synchronousRetrofit?.baseUrl().toString() != domainUrl) synchronousRetrofit = null
    }

    /**
     * Builds a fresh instance on each call, while the jwt and synchronous builders reuse their
     * cached instance.
     */
    private fun initRetrofit(): Retrofit {
        retrofit = Retrofit.Builder()
            .baseUrl(storage.setupState.GET_ID_SDK_DOMAIN)
            .client(makeOkHttpClient())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        return retrofit!!
    }

    private fun initRetrofitJwt(): Retrofit {
        retrofitJwt = retrofitJwt ?: Retrofit.Builder()
            .baseUrl(storage.setupState.GET_ID_SDK_DOMAIN)
            .client(makeJwtOkHttpClient())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        return retrofitJwt!!
    }

    private fun initSynchronousRetrofit(): Retrofit {
        // Only this client gets the RxJava2 call adapter; the token manager's JwtService is
        // created from it.
        synchronousRetrofit = synchronousRetrofit ?: Retrofit.Builder()
            .baseUrl(storage.setupState.GET_ID_SDK_DOMAIN)
            .client(makeOkHttpClientWithApiKey())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        return synchronousRetrofit!!
    }

    private fun makeOkHttpClientWithApiKey(): OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(makeLoggingInterceptor())
        .addInterceptor(makeApiKeyInterceptor())
        .build()

    private fun makeOkHttpClient(): OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(makeLoggingInterceptor())
        .addInterceptor(makeBaseInterceptor())
        .connectTimeout(90, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .writeTimeout(90, TimeUnit.SECONDS)
        .build()

    private fun makeJwtOkHttpClient(): OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(makeLoggingInterceptor())
        .addInterceptor(makeAuthInterceptor())
        .build()

    // Only request lines and status codes are logged, so API keys and tokens stay out of the log
    private fun makeLoggingInterceptor(): HttpLoggingInterceptor =
        HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BASIC
        }

    /**
     * headers() replaces every header already on the request with the API-key set.
     */
    private fun makeApiKeyInterceptor(): Interceptor = Interceptor { chain ->
        val builder = chain
            .request()
            .newBuilder()
            .addHeadersWithApiKey()

        val request = builder
            .build()

        chain.proceed(request)
    }

    private fun makeBaseInterceptor(): Interceptor = Interceptor { chain ->
        val builder = chain
            .request()
            .newBuilder()
            .addHeaders()

        val request = builder
            .build()

        chain.proceed(request)
    }

    private fun makeAuthInterceptor(): Interceptor = Interceptor { chain ->

        val request = chain.request()

        // Headers are set before the body is rewritten. addToken then re-issues the request as a
        // POST with the jwt merged into the body.
        val builder = request
            .newBuilder()
            .addHeaders()
            .addFields(request.body)

        val newRequest = builder
            .build()

        chain.proceed(newRequest)
    }

    private fun Request.Builder.addHeadersWithApiKey() = headers(
        getHeadersWithApiKey()
    )

    private fun Request.Builder.addHeaders() = headers(
        getHeaders()
    )

    private fun Request.Builder.addFields(requestBody: RequestBody?): Request.Builder {
        val body = requestBody?.bodyToString()
        return addToken(body!!)
    }

    // Appends the jwt as the last field of the JSON body
    private fun Request.Builder.addToken(body: String): Request.Builder {

        val jwt = getTokenManager().jwt

        // With body {"a":1} and jwt T, trimBodyEnd drops the closing brace, giving {"a":1,"jwt":
        // "T"}. With no jwt, the body is resent unchanged but without a media type.
        val postBody = if (jwt == null) body.toRequestBody()
        else "${trimBodyEnd(body)}${addOpeningPart()}${jwt}${addClosingPart()}"
            .toRequestBody(addMediaType())

        return post(body = postBody)
    }

    /**
     * Created once and shared. Its JwtService comes from the API-key client, so fetching a token
     * never needs a jwt itself.
     */
    fun getTokenManager(): TokenManager {
        tokenManager = tokenManager ?: TokenManagerImpl(
            storage.preferences,
            initSynchronousRetrofit().create(JwtService::class.java)
        )
        return tokenManager!!
    }

    private fun trimBodyEnd(body: String): String = if (body.isNotEmpty()) {
        body.dropLast(1)
    } else {
        ""
    }

    private fun getHeadersWithApiKey(): Headers {
        val builder = Headers.Builder()
        // set() overwrites any earlier value for the same name, so the last pair for a header
        // wins.
        RequestUtilsOptions().getRequestHeadersWithApiKey(storage.setupState.API_KEY).forEach {
            builder.set(it.first, it.second)
        }
        return builder.build()
    }

    private fun getHeaders(): Headers {
        val builder = Headers.Builder()
        RequestUtilsOptions().getRequestHeaders().forEach {
            builder.set(it.first, it.second)
        }
        // Requires a jwt to be held already; the non-null assertion throws when the token manager
        // has none.
        builder.set("Authorization", "Bearer ${getTokenManager().jwt!!}")
        builder.set("schema-version", "1.7.0")
        return builder.build()
    }

    private fun RequestBody.bodyToString(): String = if (this == null) {
        ""
    } else {
        // Reads the body by writing it into an okio Buffer and decoding the bytes as UTF-8.
        val buffer = Buffer()
        writeTo(buffer)
        buffer.readUtf8()
    }

    private fun addOpeningPart() = ",\"jwt\": \""

    private fun addClosingPart() = "\"}"

    /**
     * Applied only when a jwt is merged into the body.
     */
    private fun addMediaType() = "application/json;charset=UTF-8".toMediaType()
}
