/*
 * Tests of push handling: PushService gets RemoteMessage bundles with message, value and product
 * keys. The tests check the app in the foreground, where a push reselects the pushed PC, reloads
 * an open history or shows a time-stamped dialog leading to sign-in. They also check the
 * background, where a push posts a notification whose tap opens PopUpActivity. PopUpActivity is
 * also started directly with its extras, and a new token is checked to be stored and sent as the
 * push key at the next sign-in.
 */
package com.zenrarex.officekeeper

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import com.zenrarex.officekeeper.fcm.PushService
import com.zenrarex.officekeeper.ui.HistoryActivity
import com.zenrarex.officekeeper.ui.IntroActivity
import com.zenrarex.officekeeper.ui.LoginActivity
import com.zenrarex.officekeeper.ui.MainActivity
import com.zenrarex.officekeeper.ui.PCListDialog
import com.zenrarex.officekeeper.ui.PopUpActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PushTest : AppTest() {
    /**
     * Each access builds and creates a new service, so every push goes through a fresh instance.
     */
    private val service: PushService get() = Robolectric.buildService(PushService::class.java).create().get()

    /**
     * The default product 102 is the second PC, so a locker push moves the selection off the first
     * PC chosen at sign-in.
     */
    private fun push(value: String, product: String? = "102", message: String? = "PC message") = service.onMessageReceived(RemoteMessage(Bundle().apply {
        putString("message", message)
        putString("value", value)
        putString("product", product)
    }))

    /**
     * An empty process list makes the app count as not in the foreground, which is what sends
     * pushes to the notification path.
     */
    private fun inBackground() = shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(emptyList())

    /**
     * A pushed message is shown after its receipt time in brackets, as [yyyy-MM-dd HH:mm:ss], and
     * a newline.
     */
    private val stamped = Regex("\\[\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}]\nPC message")

    @Test
    fun lockerPushInTheForegroundReselectsThePushedPcAndRefreshes() {
        val main = signIn()
        push("locker")
        waitFor { main.findViewById<TextView>(R.id.state_textview_pcstate).text.toString() == main.getString(R.string.pc_status2) }
        assertEquals(1, app.selectedPcIndex)
        assertEquals(102, prefs.getInt("SELECTPC", -1))
        // The refresh broadcast is limited to the app's own package.
        assertEquals(app.packageName, shadowOf(app).broadcastIntents.last().`package`)
    }

    @Test
    fun aForegroundPushWithoutMessageOrPcKeepsTheSelection() {
        signIn()
        // The first push has neither product nor message, and the second has the non-numeric
        // product "PC"; waiting for the second push's dialog shows both were handled before index
        // 0 is checked.
        push("locker", product = null, message = null)
        push("session", product = "PC", message = null)
        waitFor { dialogText()?.startsWith("[") == true }
        assertEquals(0, app.selectedPcIndex)
    }

    @Test
    fun lockerPushReloadsTheOpenHistoryForThePushedPc() {
        signIn()
        val history = open(HistoryActivity::class.java)
        push("locker")
        // The open history screen shows the pushed PC's name and status without being reopened.
        waitFor { history.findViewById<TextView>(R.id.history_textview_name).text.toString() == "Meeting Room PC" }
        assertEquals(history.getString(R.string.pc_status2), history.findViewById<TextView>(R.id.history_textview_pcstate).text.toString())
    }

    @Test
    fun sessionPushInTheForegroundShowsStampedDialogLeadingToSignIn() {
        val main = signIn()
        push("session")
        waitFor { dialogText()?.matches(stamped) == true }
        latestDialog().click(R.id.dialog_custom_okBt)
        assertEquals("true", prefs.getString("LOGOUT", null))
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun pushInTheBackgroundPostsANotificationThatOpensThePopUp() {
        signIn()
        inBackground()
        push("session")
        // Both background pushes use notification id 100, so the second replaces the first and is
        // read under the same id.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(100)
        assertEquals("session", notification.channelId)
        val popUp = shadowOf(notification.contentIntent).savedIntent
        assertEquals(PopUpActivity::class.java.name, popUp.component!!.className)
        // The product 102 travels as PHONEPRODUCT; without a product the extra is -1, read here
        // with default 0 to tell it apart from a missing extra.
        assertEquals(102, popUp.getIntExtra("PHONEPRODUCT", -1))
        assertEquals("true", prefs.getString("LOGOUT", null))
        push("session", product = null)
        val withoutPc = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(100)
        assertEquals(-1, shadowOf(withoutPc.contentIntent).savedIntent.getIntExtra("PHONEPRODUCT", 0))

        // A background session push also marks sign-in as required, so the next MainActivity that
        // opens goes straight to LoginActivity.
        assertTrue(app.isLoginRequired)
        val resumed = open(MainActivity::class.java)
        assertEquals(LoginActivity::class.java.name, shadowOf(resumed).nextStartedActivity.component!!.className)
    }

    @Test
    fun popUpShowsSessionAndLockerMessages() {
        // Started with no PC extra, the session pop-up is titled with the app name, and its OK
        // button starts IntroActivity.
        val session = Robolectric.buildActivity(PopUpActivity::class.java, Intent()
                .putExtra("PUSHVALUE", "session").putExtra("PUSHMESSAGE", "PC message")).setup().get()
        assertEquals(app.getString(R.string.app_name), session.findViewById<TextView>(R.id.activity_popup_title).text.toString())
        assertTrue(session.findViewById<TextView>(R.id.activity_popup_text).text.matches(stamped))
        session.findViewById<Button>(R.id.activity_popup_okbt).performClick()
        assertTrue(session.isFinishing)
        assertEquals(IntroActivity::class.java.name, shadowOf(session).nextStartedActivity.component!!.className)

        // Sign-in fills the PC list that the locker pop-up uses to title itself by PHONEPRODUCT.
        signIn()
        val locker = Robolectric.buildActivity(PopUpActivity::class.java, Intent().putExtra("PUSHVALUE", "locker")
                .putExtra("PUSHMESSAGE", "PC message").putExtra("PHONEPRODUCT", 102)).setup().get()
        assertEquals("Meeting Room PC", locker.findViewById<TextView>(R.id.activity_popup_title).text.toString())
        waitFor { locker.findViewById<TextView>(R.id.activity_popup_text).text.matches(stamped) }
        locker.findViewById<Button>(R.id.activity_popup_endbt).performClick()
        assertTrue(locker.isFinishing)
    }

    @Test
    fun newTokenIsSentAsThePushKeyAtSignIn() {
        service.onNewToken("token-1")
        // The token is kept under registration_id in the preferences file named after
        // PCListDialog's simple class name.
        assertEquals("token-1", app.getSharedPreferences(PCListDialog::class.java.simpleName, Context.MODE_PRIVATE)
                .getString("registration_id", null))
        signIn()
        assertEquals("token-1", app.pushKey)
    }
}
