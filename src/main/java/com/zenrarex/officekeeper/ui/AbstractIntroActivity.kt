/*
 * Runs the shared intro screen: on creation it checks connectivity and asks the server for the
 * latest version, then either schedules the sign-in screen or blocks with an update dialog.
 * onCreate enqueues the request with this activity as its Retrofit callback, so onResponse and
 * onFailure carry the flow onward, and both return early once the activity is finishing. The
 * sign-in start travels as a delayed handler message whose bundle holds the logout flag.
 * Subclasses supply only the update link and the dialog title.
 */
package com.zenrarex.officekeeper.ui

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.zenrarex.officekeeper.OfficeKeeperActivity
import com.zenrarex.officekeeper.R
import com.zenrarex.officekeeper.api.response.Version
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

abstract class AbstractIntroActivity : OfficeKeeperActivity(), Callback<Version> {
    companion object {
        /**
         * Message code for the one case the handler acts on; any other code shows an access-denied
         * toast and is reported as unhandled.
         */
        const val HD_START_LOGIN_ACTIVITY = 10
        /**
         * Marker string written to app.pushValue after it has been read, so a later intro start
         * does not see the same push value again.
         */
        const val NULL = "null"
        const val TYPE_ANDROID = "android"
    }

    /**
     * Built while the activity is constructed on the main thread, so it uses the main looper and
     * its messages can start activities.
     */
    private val handler = Handler(object : Handler.Callback {
        override fun handleMessage(message: Message): Boolean {
            when(message.what) {
                HD_START_LOGIN_ACTIVITY -> {
                    val bundle = message.data
                    val loginActivity = Intent(this@AbstractIntroActivity, LoginActivity::class.java).apply {
                        // The flag comes from the bundle built in onResponse; a missing key reads
                        // as false.
                        putExtra(AbstractLoginActivity.EXTRA_IS_LOGOUT, bundle.getBoolean(AbstractLoginActivity.EXTRA_IS_LOGOUT))
                    }

                    startActivity(loginActivity)
                    overridePendingTransition(R.anim.faid_in, R.anim.faid_out)
                    // finish follows the start so the intro leaves the back stack and Back does
                    // not return to it.
                    finish()
                }
                else -> {
                    Toast.makeText(this@AbstractIntroActivity, R.string.server_access_denied, Toast.LENGTH_SHORT).show()
                    // Returning false lets the Handler fall through to its own handleMessage for
                    // unknown codes.
                    return false
                }
            }

            return true
        }
    })

    /**
     * Subclasses return the URI opened by the update dialog's OK button and the title shown in
     * that dialog.
     */
    abstract fun getUpdateLink(): String
    abstract fun getUpdateTitle(): String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro)

        // Without a connection no request is made and the screen closes right after a toast.
        if (app.isNetworkConnected(this)) {
            val key = "T252n6GGOwMvOFmJAUuORQ0zFXcDtR6o"
            val os = TYPE_ANDROID
            // Retrofit runs the call in the background and reports to this activity's onResponse
            // or onFailure on the main thread.
            app.checkoutRequest.getVersion(key, os).enqueue(this)
        } else {
            Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show()
            finish()
        }

        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(100)
        // Runs on every create, whatever the network result, keeping the app's shown flag in step
        // with the notification cancelled above.
        app.setNotificationShown(false)
    }

    /**
     * A sign-in start still pending when the intro closes is dropped with it.
     */
    override fun onDestroy() {
        handler.removeMessages(HD_START_LOGIN_ACTIVITY)
        super.onDestroy()
    }

    override fun onFailure(call: Call<Version>, t: Throwable) {
        // A reply arriving after the screen began closing is dropped, so no toast or navigation
        // follows.
        if (isFinishing) return
        Toast.makeText(this, R.string.server_access_denied, Toast.LENGTH_SHORT).show()
    }

    override fun onResponse(call: Call<Version>, response: Response<Version>) {
        if(isFinishing) return

        response.body()?.let {
            // A null body, or one not marked successful, ends handling with no message at all.
            if (!it.isSuccess) return

            val value = it.data!![0]
            val latestVersion = value?.version

            when (latestVersion) {
                null -> {
                    Toast.makeText(this, R.string.server_access_denied, Toast.LENGTH_SHORT).show()
                }
                else -> {
                    // Version strings carry a one-character prefix before the number
                    val currentVersion = Integer.valueOf(app.version.substring(1))
                    // With app.version "x12" and a latest of "x13", 12 < 13 and the update dialog
                    // opens; "x13" against "x13" goes to sign-in.
                    val nextVersion = Integer.valueOf(latestVersion.substring(1))
                    when {
                        currentVersion >= nextVersion -> {
                            val bundle = Bundle()
                            val loginMessage = handler.obtainMessage(HD_START_LOGIN_ACTIVITY)

                            // The logout flag is true only when the stored push value is exactly
                            // "session"; the value is then reset so it is used once.
                            bundle.putBoolean(AbstractLoginActivity.EXTRA_IS_LOGOUT, app.pushValue == "session")
                            loginMessage.data = bundle

                            app.pushValue = NULL

                            // Delivered after 1000 ms, so the intro stays on screen for about a
                            // second before sign-in.
                            handler.sendMessageDelayed(loginMessage, 1000)
                        }
                        else -> {
                            val layoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                            // Inflated without a parent because the dialog provides the container
                            // through setView.
                            val updateView = layoutInflater.inflate(R.layout.dialog_custom, null)

                            updateView.findViewById<Button>(R.id.dialog_custom_okBt).setOnClickListener {
                                val intent = Intent(Intent.ACTION_VIEW).apply {
                                    data = Uri.parse(getUpdateLink())
                                }

                                startActivity(intent)
                                // Both buttons close the intro, so the out-of-date app never goes
                                // on to sign-in from here.
                                finish()
                            }

                            updateView.findViewById<Button>(R.id.dialog_custom_cancelBt).setOnClickListener {
                                finish()
                            }

                            updateView.findViewById<TextView>(R.id.dialog_custom_title).text = getUpdateTitle()
                            updateView.findViewById<TextView>(R.id.dialog_custom_text).text = getString(R.string.intro_update)

                            // Not cancelable, so Back or a touch outside cannot dismiss it; only
                            // the two buttons leave this screen.
                            AlertDialog.Builder(this, R.style.AppDialog)
                                .setView(updateView)
                                .setCancelable(false)
                                .show()
                        }
                    }
                }
            }
        }
    }
}
