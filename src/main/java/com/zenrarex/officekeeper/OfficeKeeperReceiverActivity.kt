/*
 * Base activity that listens for push broadcasts while it is in the foreground: it registers a
 * receiver in onResume and unregisters it in onPause. The receiver stores the PC id from the push,
 * then routes by PUSHVALUE to lockerPush, which does nothing unless overridden, or to sessionPush,
 * which shows an OfficeKeeperDialog and then leads to the login screen. onResume also sends the
 * user to LoginActivity when the app flags that login is required. The class also keeps a lazily
 * built view-id cache behind findCachedView and clearViewCache.
 */
package com.zenrarex.officekeeper

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.view.View
import com.zenrarex.officekeeper.fcm.PushService
import com.zenrarex.officekeeper.ui.LoginActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale

/**
 * 푸시 메시지를 전달받기 위한 부모 액티비티
 */
abstract class OfficeKeeperReceiverActivity : OfficeKeeperActivity() {

    override fun onResume() {
        super.onResume()

        // A new receiver is made on each resume and pairs with the unregister in onPause.
        pushReceiver = PushReceiver()
        val filter = IntentFilter()
        filter.addAction(PushService.ACTION_MESSAGE_RECEIVED)
        // From API 33 the receiver must state whether it is exported; RECEIVER_NOT_EXPORTED
        // refuses broadcasts sent by other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(pushReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(pushReceiver, filter)
        }

        if (app.isLoginRequired()) {
            // The flag is cleared before the redirect so the login screen opens only once per
            // request.
            app.setLoginRequired(false)
            val intent = Intent(this, LoginActivity::class.java)
            // CLEAR_TASK together with NEW_TASK removes this activity's task, so LoginActivity
            // becomes the only screen in it.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right)
        }

    }

    override fun onPause() {
        super.onPause()
        // After onResume has run, pushReceiver is set, so this unregisters the receiver registered
        // there.
        if (pushReceiver != null) unregisterReceiver(pushReceiver)
    }

    /**
     * 푸시 메시지 리시버
     *
     */
    inner class PushReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            when (intent.action) {
                PushService.ACTION_MESSAGE_RECEIVED -> {

                    // A missing message becomes an empty string, because the handlers take a
                    // non-null String.
                    val msg = intent.getStringExtra("PUSHMESSAGE") ?: ""
                    val value = intent.getStringExtra("PUSHVALUE")
                    // A push that names no PC, or not as a number, gets -1, which matches no PC.
                    val product = intent.getStringExtra("PUSHPRODUCT")?.toIntOrNull() ?: -1

                    // The PC id is stored before dispatch, even for values that match neither
                    // branch below.
                    app.setPushPcId(product)

                    // Any other value, including a missing one, is ignored.
                    when (value) {
                        "locker" -> {
                            lockerPush(msg, value, product)
                        }
                        "session" -> {
                            sessionPush(msg, value, product)
                        }
                    }
                }
                else -> {
                    return
                }
            }
        }
    }

    /**
     * 락커서비스 관련 푸시메시지가 왔을 경우에 대한 처리
     */
    open fun lockerPush(msg: String, value: String, product: Int) {}


    /**
     * 세션관련 푸시메시지 UI
     */
    open fun sessionPush(msg: String, value: String, product: Int) {
        val title = getString(R.string.app_name)
        // The message body starts with the receive time, formatted yyyy-MM-dd HH:mm:ss in
        // brackets, on its own line.
        val messageStr = "["+ SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(System.currentTimeMillis())) +"]" + "\n" + msg

        app.setPushValue(value)

        val builder = OfficeKeeperDialog.Builder(this)
        // This works because create() returns the same dialog that show() displays below.
        builder.create().setCanceledOnTouchOutside(false)
        builder.setTitle(title).setMessage(messageStr)
                .setPositiveButton(R.string.locktime_ok, { dialog, which ->
                    run {
                        dialog.dismiss()

                        val prefs = getSharedPreferences("pref", MODE_PRIVATE)
                        val logout = prefs.getString("LOGOUT", null)

                        when (logout) {
                            "false" -> {
                                // When LOGOUT is "false", a change listener is registered and
                                // LOGOUT is then written as "true"; that write triggers the
                                // listener, which starts the login screen.
                                prefs.registerOnSharedPreferenceChangeListener { sharedPreferences, key ->
                                    when (key) {
                                        "LOGOUT" -> {
                                            startLoginActivity()
                                        }
                                    }

                                }
                                val editor = prefs.edit()
                                editor.putString("LOGOUT", "true")
                                editor.apply()


                            }
                            else -> {
                                // A null or any other stored value skips the preference write and
                                // goes straight to login.
                                startLoginActivity()
                            }
                        }
                    }
                })
                .show()
    }

    /**
     * The map is created on first use. A null result from findViewById is stored too, but because
     * a null entry looks the same as a miss, that id is looked up again on the next call.
     */
    override fun findCachedView(id: Int): View? {
        if (viewCache == null)
            viewCache = HashMap<Int, View>()
        var view: View? = viewCache!![id]
        if (view == null) {
            view = findViewById(id)
            viewCache!![id] = view
        }
        return view
    }

    /**
     * Empties the cache so later calls look up fresh views; with no cache yet it does nothing.
     */
    override fun clearViewCache() {
        if (viewCache != null) {
            viewCache!!.clear()
        }
    }


    // VARIABLES

    /**
     * 푸시 메시지 리시버
     */
    private var pushReceiver: PushReceiver? = null

    /**
     * Maps a view id to the view found for it; it stays null until findCachedView first runs.
     */
    private var viewCache: HashMap<Int, View>? = null


}
