/*
 * Shows a push alert as a dialog-like screen that can appear over the lock screen, filled from the
 * launching intent's extras. A "session" push shows the app name and the current local time with
 * the message. Any other push takes its title from the app's PC list entry whose id matches the
 * product extra, then asks the server for the client condition time to show beside the message.
 * The push value is stored on the app for the intro screen to read; OK opens the intro, while the
 * end button only closes.
 */
package com.zenrarex.officekeeper.ui

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.zenrarex.officekeeper.OfficeKeeperActivity
import com.zenrarex.officekeeper.R
import com.zenrarex.officekeeper.api.response.ClientConditionResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PopUpActivity : OfficeKeeperActivity() {

    companion object {
        /**
         * Pattern for the fallback time written when the condition request does not succeed.
         */
        const val LOCKER_PATTERN = "yy-MM-dd HH:mm:ss"
        const val SIMPLE_PATTERN = "yy-MM-dd HH:mm:ss"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_popup)

        // Only on API level 26 exactly is the orientation left unspecified; every other level is
        // locked to portrait.
        requestedOrientation = if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O)
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // Lets the popup show above the keyguard and wake the display when a push arrives while
        // the device is locked or off.
        window.addFlags(
                       WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)

        val phoneState = intent.getStringExtra("PHONESTATE")
        val pushValue = intent.getStringExtra("PUSHVALUE")
        val pushMessage = intent.getStringExtra("PUSHMESSAGE")
        // Defaults to -1 when the extra is absent; then the title falls back to the app name
        // unless some PC has that id.
        val phoneProduct = intent.getIntExtra("PHONEPRODUCT", -1)

        findViewById<LinearLayout>(R.id.activity_popup_layout).apply {
            // "screenoff" gives an opaque black backdrop and "appoff" a translucent one at alpha
            // 80 of 255; any other or missing state keeps the layout's own background.
            phoneState?.let {
                if (it == "screenoff") {
                    setBackgroundColor(Color.BLACK)
                } else if (it == "appoff") {
                    setBackgroundColor(Color.argb(80, 0, 0, 0))
                }
            }
        }

        if (pushValue == "session") {
            findViewById<TextView>(R.id.activity_popup_title).apply {
                text = getString(R.string.app_name)
            }

            // This branch uses a four-digit year, unlike the two-digit fallback pattern used in
            // setDialog.
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val date = Date(System.currentTimeMillis())
            val time = dateFormat.format(date)
            findViewById<TextView>(R.id.activity_popup_text).apply {
                text = "[" + time + "]\n" + pushMessage
            }
        } else {
            var title: String? = null

            // The loop does not stop at a match, so when several entries share the id the last
            // one's name wins.
            for (i in 0 until app.pcList.size) {
                if (app.pcList[i].id == phoneProduct) {
                    title = app.pcList[i].name
                }
            }
            if (null == title) {
                title = getString(R.string.app_name)
            }

            findViewById<TextView>(R.id.activity_popup_title).apply {
                text = title
            }

            // The text view for this branch is filled only later, when the condition request
            // answers.
            setDialog(phoneProduct, pushMessage!!)
        }
        // Stored for every push, so an intro opened from OK sees "session" and starts sign-in in
        // logout mode.
        app.pushValue = pushValue

        findViewById<Button>(R.id.activity_popup_okbt).apply {
            setOnClickListener {
                finish()

                // The intro started here runs the version check again before it can reach sign-in.
                val intent = Intent(this@PopUpActivity, IntroActivity::class.java)
                startActivity(intent)
            }
        }

        findViewById<Button>(R.id.activity_popup_endbt).apply {
            setOnClickListener {
                finish()
            }
        }
    }

    private fun setDialog(product: Int, msg: String) {
        val prefs = getSharedPreferences("pref", Context.MODE_PRIVATE)
        val privateKey = "T297l2JTVuVmYSkMBFdLUK5jREbQqK4q"
        // Company and member indexes default to -1 when the preferences hold no value, and are
        // sent unchanged.
        val companyIndex = prefs.getInt("COMPANY", -1)
        val memberIndex = prefs.getInt("MEMBER", -1)

        app.checkoutRequest.getClientCondition(privateKey, companyIndex, memberIndex, product).enqueue(object: Callback<ClientConditionResponse>{
            override fun onFailure(call: Call<ClientConditionResponse>, t: Throwable) {
                if (isFinishing)
                    return

                // A missing host shows the network error string; any other failure shows the
                // exception's own message.
                Toast.makeText(this@PopUpActivity,
                        if (t is UnknownHostException) getString(R.string.network_error)
                        else t.localizedMessage,
                        Toast.LENGTH_SHORT).show()
            }

            override fun onResponse(call: Call<ClientConditionResponse>, response: Response<ClientConditionResponse>) {
                if (isFinishing)
                    return

                // Without a successful answer the current time is shown instead
                val body = response.body()
                // A successful body with no condition or time gives null, which the concatenation
                // below prints as "[null]".
                val value = if (body != null && body.isSuccess) body.condition?.time
                        else SimpleDateFormat(LOCKER_PATTERN).format(Date(System.currentTimeMillis()))

                findViewById<TextView>(R.id.activity_popup_text).apply {
                    // The message passed to setDialog goes on the line after the bracketed time.
                    text = "[" + value + "]\n" + msg
                }
            }
        })
    }
}
