/*
 * Tests of the settings screen, reached from the main screen's setting row after sign-in: the
 * version, PC and account fields, the auto-login and start-auto switches, logout with and without
 * network, and the auto-lock time picked in LockTimeActivity. Switch and radio states are read
 * from the resource id their background image was created from. Server-side effects are checked
 * through serverCondition or by calling the app's checkoutRequest directly.
 */
package com.zenrarex.officekeeper

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.support.v7.widget.RecyclerView
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.zenrarex.officekeeper.ui.LockTimeActivity
import com.zenrarex.officekeeper.ui.LoginActivity
import com.zenrarex.officekeeper.ui.SettingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

class SettingActivityTest : AppTest() {
    private fun openSettings(): ActivityController<SettingActivity> {
        val main = signIn()
        main.findViewById<LinearLayout>(R.id.state_linearlayout_setting).performClick()
        // Returns the controller rather than the activity, so a test can drive the lifecycle
        // around an activity result.
        return Robolectric.buildActivity(SettingActivity::class.java, shadowOf(main).nextStartedActivity).setup()
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun ImageView.drawn() = shadowOf(background).createdFromResId

    /**
     * Indexes of the laid-out rows whose radio image is the selected one.
     */
    private fun RecyclerView.checkedRows() = (0 until childCount)
            .filter { getChildAt(it).findViewById<ImageView>(R.id.list_locktime_img).drawn() == R.drawable.radio_select }

    @Test
    fun showsTheSelectedPcAndTheSwitchesWork() {
        val setting = openSettings().get()
        val lockSet = setting.findViewById<TextView>(R.id.setting_textview_lockset)
        // The lock time text is filled after the screen opens, so every field is compared only
        // once it is present; the server's 10 minutes shows as 10분.
        waitFor { lockSet.text.isNotEmpty() }
        assertEquals(listOf("v3", "Office PC", "kim@example.com", "kim", setting.getString(R.string.pc_status1), "10분"),
                listOf(R.id.setting_textview_version, R.id.setting_textview_name, R.id.setting_textview_email,
                        R.id.setting_textview_id, R.id.setting_textview_pcstate, R.id.setting_textview_lockset).map { setting.text(it) })
        val startAuto = setting.findViewById<ImageButton>(R.id.setting_imagebutton_startauto)
        assertEquals(R.drawable.btn_switch_on, startAuto.drawn())

        val autoLogin = setting.findViewById<ImageButton>(R.id.setting_imagebutton_autologin)
        assertEquals(R.drawable.btn_switch_off, autoLogin.drawn())
        // Auto-login is a local preference flipped on each click, while start-auto goes to the
        // server, so its change must be waited for.
        autoLogin.performClick()
        assertEquals("true", prefs.getString("AUTOLOGIN", null))
        assertEquals(R.drawable.btn_switch_on, autoLogin.drawn())
        autoLogin.performClick()
        assertEquals("false", prefs.getString("AUTOLOGIN", null))

        startAuto.performClick()
        waitFor { app.pcList[0].startAuto == "N" }
        assertEquals(R.drawable.btn_switch_off, startAuto.drawn())
        // Reading the lock rule back for company 10, member 20 and PC 101 shows the server stored
        // N, not only the local list.
        assertEquals("N", app.checkoutRequest.getLockRule("T", 10, 20, 101).execute().body()!!.items[0].startAuto)
    }

    @Test
    fun logoutAsksTheServerThenOpensSignIn() {
        val setting = openSettings().get()
        setting.findViewById<Button>(R.id.setting_button_logout).performClick()
        val login = nextStarted(setting)
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertTrue(login.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertEquals("true", prefs.getString("LOGOUT", null))
        // A later locker request with the same credentials gets a non-empty message, showing the
        // server no longer accepts the session.
        assertTrue(app.checkoutRequest.requestLocker("T", 10, 20, "kim", "1234", "", 101, 2).execute().body()!!.message.isNotEmpty())
    }

    @Test
    fun offlineLogoutOpensSignInAtOnce() {
        val setting = openSettings().get()
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        setting.findViewById<Button>(R.id.setting_button_logout).performClick()
        // Without network, logout still starts the sign-in screen, checked right after the click.
        assertEquals(LoginActivity::class.java.name, shadowOf(setting).nextStartedActivity.component!!.className)
    }

    @Test
    fun aTappedAutoLockTimeIsSentAndShown() {
        val controller = openSettings()
        val setting = controller.get()
        setting.findViewById<RelativeLayout>(R.id.setting_relativelayout_timesetting).performClick()
        val pick = shadowOf(setting).nextStartedActivityForResult
        val lockTime = open(LockTimeActivity::class.java, pick.intent)
        val list = lockTime.findViewById<RecyclerView>(R.id.locktimeac_recyclerview_locktimelist)
        // The eight time rows start with row 3 checked for PC 101's 10 minutes; row 4, tapped
        // below, stands for 15.
        assertEquals(8, list.childCount)
        assertEquals(listOf(3), list.checkedRows())

        val row = list.getChildAt(4)
        val x = row.left + row.width / 2f
        val y = row.top + row.height / 2f
        val time = SystemClock.uptimeMillis()
        // The row is tapped through the list's touch dispatch: a down and an up event 50 ms apart
        // at its centre.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
        waitFor { lockTime.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(lockTime).resultCode)
        assertEquals(15, serverCondition(101).lockTime)

        // The settings screen goes through pause, stop and restart before the result arrives and
        // resumes after it, as if the picker had covered it; only then is 15분 expected.
        controller.pause().stop().restart()
        shadowOf(setting).receiveResult(pick.intent, Activity.RESULT_OK, null)
        controller.resume()
        waitFor { setting.text(R.id.setting_textview_lockset) == "15분" }
    }

    @Test
    fun aLockerPushChecksOnlyTheServersAutoLockTime() {
        signIn()
        val lockTime = open(LockTimeActivity::class.java)
        val list = lockTime.findViewById<RecyclerView>(R.id.locktimeac_recyclerview_locktimelist)
        // Changing the time on the server behind the open list, then pushing, makes the list move
        // its check from row 3 to row 4.
        assertTrue(app.checkoutRequest.setAutoLockTime("T", 10, 20, 101, 15).execute().body()!!.isSuccess)
        app.pushPcId = 101
        lockTime.lockerPush("", "locker", 101)
        waitFor(Duration.ofMillis(20)) { list.checkedRows() == listOf(4) }
    }
}
