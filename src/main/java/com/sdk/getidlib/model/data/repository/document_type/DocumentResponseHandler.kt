/*
 * Fetches the supported documents and turns the reply into a DataResponse<DataCountry>, catching
 * every exception and filling errorMessage in its place. The body is parsed by hand with
 * JSONObject because countries arrive as one object keyed by country code. Each value is decoded
 * with Gson and then given its key as countryCode. Error bodies are decoded as BaseErrorResponse,
 * and their name and message are copied into the result.
 */
package com.sdk.getidlib.model.data.repository.document_type

import android.util.Log
import com.google.gson.GsonBuilder
import com.sdk.getidlib.app.di.network.NetworkComponent
import com.sdk.getidlib.model.entity.base.BaseErrorResponse
import com.sdk.getidlib.model.entity.base.DataResponse
import com.sdk.getidlib.model.entity.base.ErrorMessage
import com.sdk.getidlib.model.entity.countries.Country
import com.sdk.getidlib.model.entity.countries.DataCountry
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.HttpException
import retrofit2.Response

class DocumentResponseHandler {

    suspend fun getCountries(networkComponent: NetworkComponent): DataResponse<DataCountry> {
        val result = DataResponse<DataCountry>()

        val response = try {
            networkComponent.appService().getSupportedDocuments()
        } catch (e: HttpException) {
            addErrorMessage(result, "HttpException", e.code().toString())
            return result
        } catch (e: Throwable) {
            addErrorMessage(result, "Throwable", "Ooops: Something else went wrong")
            Log.e("request", e.message, e)
            return result
        }

        return try {
            if (response.isSuccessful) {
                // This null check leaves the body unread; handleResponse then calls string(),
                // which reads it once.
                response.body() ?: run {
                    addErrorMessage(result,"body == null", "empty response")
                    return result
                }
                handleResponse(result, response)

            } else {
                // An error body without errorMessage throws NullPointerException here, and the
                // Throwable branch turns it into the generic message.
                getErrorMessage(response.errorBody()).errorMessage!!.run {
                    addErrorMessage(result, name, message)
                }
            }
            result
        } catch (e: HttpException) {
            addErrorMessage(result, "HttpException", e.code().toString())
            return result
        } catch (e: Throwable) {
            addErrorMessage(result,"Throwable", "Ooops: Something else went wrong")
            Log.e("request", e.message, e)
            return result
        }
    }

    private fun handleResponse(result: DataResponse<DataCountry>, response: Response<ResponseBody>) {
        val jsonCountriesBody = JSONObject(response.body()!!.string())
        // Expects a top-level countries object; if it is missing, getJSONObject throws
        // JSONException, which ends up in the Throwable branch.
        val countries = jsonCountriesBody.getJSONObject("countries")
        val model = DataCountry()
        model.apply {
            this.countries = mapData(countries)
        }
        result.data = model
    }

    private fun mapData(jsonObject: JSONObject): ArrayList<Country> {
        val list = arrayListOf<Country>()
        // For {"DE":{...},"FR":{...}} this gives two Country objects with countryCode DE and FR,
        // in the iterator's key order.
        val keys = jsonObject.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = jsonObject.get(key).toString()
            val country = convertJsonToCountry(value)
            country.countryCode = key
            list.add(country)
        }
        return list
    }

    private fun convertJsonToCountry(jsonValue: String): Country {
        return GsonBuilder().create()
            .fromJson(jsonValue, Country::class.java)
    }

    private fun addErrorMessage(result: DataResponse<DataCountry>, name: String?, message: String?) {
        // Clears countries only when data already exists; errorMessage is replaced on every call,
        // so the last error wins.
        result.data?.apply {
            countries = null
        }
        result.errorMessage = ErrorMessage(name, message)
    }

    @Throws(NullPointerException::class)
    private fun getErrorMessage(errorBody: ResponseBody?): BaseErrorResponse {
        val gson = GsonBuilder().create()
        return gson.fromJson(errorBody!!.string(), BaseErrorResponse::class.java)
    }
}
