/*
 * Retrofit calls for the OAuth2 configuration and token refresh. Each returns a Call that the
 * caller must execute or enqueue, and the raw body is left unparsed.
 */
package com.daltenix.eyeEar.net

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.QueryMap
import retrofit2.http.Tag

interface AuthApi {
    @GET("auth/config/oauth2")
    fun getOauth2Config(@QueryMap body: Map<@JvmSuppressWildcards String, @JvmSuppressWildcards String>): Call<ResponseBody>

    @GET("service/user/refreshToken")
    fun queryRefreshToken(@Tag hoinnet: String = "Hoinnet", @QueryMap body: Map<String, String>): Call<ResponseBody>
}
