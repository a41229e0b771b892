/*
 * Retrofit suspend endpoints for registration, login and STS upload credentials, each decoded into
 * a result type. The default @Tag string is attached to the request, and OkHttp interceptors can
 * read it from there.
 */
package com.daltenix.eyeEar.net

import com.daltenix.eyeEar.data.LoginBody
import com.daltenix.eyeEar.data.RegisterBody
import com.daltenix.eyeEar.data.RegisterResult
import com.daltenix.eyeEar.data.StsUploadResult
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Tag

interface AccountApi {
    @POST("service/user/regiestr")
    suspend fun queryRegister(@Tag hoinnet: String = "HoinnetAppSign", @Body body: RegisterBody): RegisterResult

    @POST("service/user/login")
    suspend fun queryLogin(@Tag hoinnet: String = "HoinnetAppSign", @Body body: LoginBody): RegisterResult

    /**
     * The leading slash resolves the path from the host root and drops any path in the base URL.
     * The overseas variant differs only by the from=1 query.
     */
    @GET("/thrid/app/stsUpload")
    suspend fun queryStsUpload(@Tag hoinnet: String = "Hoinnet"): StsUploadResult

    @GET("/thrid/app/stsUpload?from=1")
    suspend fun queryStsUploadOverseas(@Tag hoinnet: String = "Hoinnet"): StsUploadResult

}
