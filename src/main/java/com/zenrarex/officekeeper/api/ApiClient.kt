/*
 * Keeps the one Retrofit API built by create and wraps the PC control call so callers get a single
 * callback carrying either an error or the parsed result. create must run before requestLocker,
 * since requestLocker uses the stored lateinit instance.
 */
package com.zenrarex.officekeeper.api

import android.os.Handler
import android.os.Looper
import com.zenrarex.officekeeper.api.response.ResultResponse
import com.zenrarex.officekeeper.exception.ServerException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    private lateinit var checkoutRequest: CheckoutRequest

    /**
     * 서버 주소로 API 를 만든다. 응답 콜백은 메인 스레드에서 실행된다.
     */
    fun create(serverUrl: String): CheckoutRequest {
        val mainHandler = Handler(Looper.getMainLooper())
        // Posting every callback to the main looper lets job touch views directly.
        checkoutRequest = Retrofit.Builder()
                .baseUrl(serverUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor { mainHandler.post(it) }
                .build()
                .create(CheckoutRequest::class.java)
        return checkoutRequest
    }

    /**
     * PC 제어 요청. 서버가 거절하면 job 은 ServerException 을 받는다.
     */
    fun requestLocker(userId: String, password: String, type: String, pushKey: String, pcId: Int, force: Int,
                      company: Int, member: Int, job: (Throwable?, ResultResponse?) -> Unit) {
        // Arguments are passed in the interface's order, which differs from this function's
        // parameter order.
        checkoutRequest.requestLocker(type, company, member, userId, password, pushKey, pcId, force)
                .enqueue(object : Callback<ResultResponse> {
                    override fun onFailure(call: Call<ResultResponse>, t: Throwable) {
                        job(t, null)
                    }

                    override fun onResponse(call: Call<ResultResponse>, response: Response<ResultResponse>) {
                        val body = response.body()
                        // A null body, as Retrofit gives for a non-2xx answer, is treated like
                        // success false. Both become a ServerException carrying the server
                        // message, or else the HTTP status message. The body is still passed along
                        // and may be null.
                        if (body != null && body.isSuccess) job(null, body)
                        else job(ServerException(body?.message ?: response.message()), body)
                    }
                })
    }
}
