/*
 * Retrofit description of the server endpoints, with paths resolved against the base URL given to
 * ApiClient.create. GET calls put their arguments in the query string, and each FormUrlEncoded
 * POST sends its fields as a form body. Most calls name the account by a type string plus the
 * company and member numbers, and the PC by pcId. Each call returns a Call that the caller either
 * enqueues or executes.
 */
package com.zenrarex.officekeeper.api

import com.zenrarex.officekeeper.api.response.AutoLockResponse
import com.zenrarex.officekeeper.api.response.ClientConditionResponse
import com.zenrarex.officekeeper.api.response.LockRuleResponse
import com.zenrarex.officekeeper.api.response.LoginResponse
import com.zenrarex.officekeeper.api.response.PCEventResponse
import com.zenrarex.officekeeper.api.response.ResultResponse
import com.zenrarex.officekeeper.api.response.StatusResponse
import com.zenrarex.officekeeper.api.response.Version
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * 서버 API. company 는 회사 번호, member 는 회원 번호.
 */
interface CheckoutRequest {
    /**
     * Sends a key and an os name, without company or member numbers.
     */
    @GET("version")
    fun getVersion(@Query("key") key: String, @Query("os") os: String): Call<Version>

    /**
     * Sign-in needs no company or member numbers; those come back in the LoginResponse user.
     */
    @FormUrlEncoded
    @POST("login")
    fun login(@Field("type") type: String, @Field("id") id: String, @Field("password") password: String,
              @Field("pushKey") pushKey: String): Call<LoginResponse>

    @FormUrlEncoded
    @POST("logout")
    fun logout(@Field("type") type: String, @Field("company") company: Int, @Field("member") member: Int): Call<ResultResponse>

    @GET("condition")
    fun getClientCondition(@Query("type") type: String, @Query("company") company: Int, @Query("member") member: Int,
                           @Query("pcId") pcId: Int): Call<ClientConditionResponse>

    /**
     * Sends the login id, password and push key again, together with the company and member
     * numbers.
     */
    @FormUrlEncoded
    @POST("locker")
    fun requestLocker(@Field("type") type: String, @Field("company") company: Int, @Field("member") member: Int,
                      @Field("id") id: String, @Field("password") password: String, @Field("pushKey") pushKey: String,
                      @Field("pcId") pcId: Int, @Field("force") force: Int): Call<ResultResponse>

    @FormUrlEncoded
    @POST("autolock")
    fun setAutoLockTime(@Field("type") type: String, @Field("company") company: Int, @Field("member") member: Int,
                        @Field("pcId") pcId: Int, @Field("minutes") minutes: Int): Call<AutoLockResponse>

    @GET("lockrule")
    fun getLockRule(@Query("type") type: String, @Query("company") company: Int, @Query("member") member: Int,
                    @Query("pcId") pcId: Int): Call<LockRuleResponse>

    /**
     * startAuto is a string, matching the "Y"/"N" form kept in PC.startAuto.
     */
    @FormUrlEncoded
    @POST("startlock")
    fun setStartLock(@Field("type") type: String, @Field("company") company: Int, @Field("member") member: Int,
                     @Field("pcId") pcId: Int, @Field("startAuto") startAuto: String): Call<StatusResponse>

    /**
     * Uses a key instead of type alongside the company and member numbers.
     */
    @GET("events")
    fun getPCEvent(@Query("key") key: String, @Query("company") company: Int, @Query("member") member: Int,
                   @Query("pcId") pcId: Int, @Query("pageSize") pageSize: Int, @Query("pageNum") pageNum: Int): Call<PCEventResponse>
}
