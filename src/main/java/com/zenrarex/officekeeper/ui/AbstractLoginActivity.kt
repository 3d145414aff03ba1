/*
 * Sign-in logic for the login screen. A manual sign-in or one from saved credentials posts the
 * login call. A successful answer fills the session in OfficeKeeperApplicationImpl and the "pref"
 * store before the next screen is chosen. An account with PCs gets one selected and opens
 * MainActivity while this screen finishes; an account with no PCs opens PCInfoActivity and leaves
 * this screen open. Answers arrive on the main thread and are ignored once the screen is
 * finishing.
 */
package com.zenrarex.officekeeper.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import com.zenrarex.officekeeper.OfficeKeeperActivity
import com.zenrarex.officekeeper.R
import com.zenrarex.officekeeper.api.response.LoginResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.UnknownHostException

/**
 * 로그인 화면. 로그인에 성공하면 세션을 채우고 메인 화면으로, PC 가 없는 계정은 PC 안내 화면으로 이동한다.
 */
abstract class AbstractLoginActivity : OfficeKeeperActivity(), View.OnClickListener {

    companion object {
        /**
         * When true in the opening intent, the saved credentials are not used to sign in.
         */
        const val EXTRA_IS_LOGOUT = "EXTRA_IS_LOGOUT"
        /**
         * Sent unchanged as the type field of the login call.
         */
        const val TYPE = "T215a0ZJZjJqSVdLVGxSQU1iMFlSaW5p"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        findViewById<Button>(R.id.login_button_login).setOnClickListener(this)

        // 자동 로그인은 로그아웃으로 들어온 경우에는 하지 않는다.
        val prefs = getSharedPreferences("pref", Context.MODE_PRIVATE)
        if (!intent.getBooleanExtra(EXTRA_IS_LOGOUT, false) && prefs.getString("AUTOLOGIN", "") == "true") {
            // Auto sign-in skips the empty-field and network checks that onClick does. The default
            // values keep the !! from failing when nothing was saved.
            login(prefs.getString("ID", "")!!, prefs.getString("PASSWORD", "")!!)
        }
    }

    override fun onClick(v: View?) {
        val id = findViewById<EditText>(R.id.login_edittext_id).text.toString()
        val password = findViewById<EditText>(R.id.login_edittext_password).text.toString()
        if (id.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, R.string.login_empty, Toast.LENGTH_SHORT).show()
        } else if (app.isNetworkConnected(this)) {
            login(id, password)
        } else {
            Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show()
        }
    }

    private fun login(id: String, password: String) {
        // Reads the push key from the preferences named after PCListDialog, under the key defined
        // by AbstractMainActivity; the default applies when none is stored.
        val pushKey = getSharedPreferences(PCListDialog::class.java.simpleName, Context.MODE_PRIVATE).getString(AbstractMainActivity.PROPERTY_REG_ID, "")!!

        app.checkoutRequest.login(TYPE, id, password, pushKey).enqueue(object : Callback<LoginResponse> {
            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                if (isFinishing) return
                // An unknown host maps to the app's network error text; any other failure shows
                // its own message.
                Toast.makeText(this@AbstractLoginActivity,
                        if (t is UnknownHostException) getString(R.string.network_error) else t.localizedMessage,
                        Toast.LENGTH_SHORT).show()
            }

            override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                if (isFinishing) return
                val body = response.body()
                if (body == null || !body.isSuccess) {
                    // A null body, as for an HTTP error, is handled like a refused sign-in.
                    Toast.makeText(this@AbstractLoginActivity, body?.message ?: getString(R.string.server_access_denied), Toast.LENGTH_SHORT).show()
                    return
                }

                app.clientCondition = body.user
                app.userId = id
                app.password = password
                app.pushKey = pushKey
                // The session is filled in before the screen choice below, which reads app.pcList.
                app.pcList = body.pcs

                val prefs = getSharedPreferences("pref", Context.MODE_PRIVATE)
                val editor = prefs.edit()
                editor.putInt("COMPANY", body.user.companyId)
                editor.putInt("MEMBER", body.user.userId)
                editor.putString("ID", id)
                editor.putString("PASSWORD", password)
                editor.putString("LOGOUT", "false")
                editor.apply()

                if (app.pcList.isEmpty()) {
                    startActivity(Intent(this@AbstractLoginActivity, PCInfoActivity::class.java))
                    overridePendingTransition(R.anim.faid_in, R.anim.faid_out)
                    return
                }

                // 저장된 SELECTPC 의 PC, 없으면 첫 번째 PC 를 선택한다.
                val index = Math.max(app.pcList.indexOfFirst { it.id == prefs.getInt("SELECTPC", -1) }, 0)
                // indexOfFirst gives -1 when no PC id was saved or the saved id is no longer
                // listed, and max turns that into 0. With saved id 102 and PC ids 101 and 102, the
                // index is 1. selectPc then saves the chosen PC's id as SELECTPC again.
                selectPc(index)

                startActivity(Intent(this@AbstractLoginActivity, MainActivity::class.java))
                overridePendingTransition(R.anim.faid_in, R.anim.faid_out)
                finish()
            }
        })
    }
}
