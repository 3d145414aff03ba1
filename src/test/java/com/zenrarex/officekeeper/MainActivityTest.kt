/*
 * Robolectric tests of the main screen after sign-in: the status label and buttons for the
 * selected PC, and the lock, save and off requests, which are confirmed in a dialog and sent as
 * force 2, 3 and 4. After each request the screen waits on a 7 s timer on the main looper, or on a
 * locker push, before it refreshes the status. The tests therefore poll the server state and the
 * label with waitFor instead of asserting at once. Other tests cover an offline PC reported as 0,
 * missing network, an expired session and picking another PC.
 */
package com.zenrarex.officekeeper

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.os.SystemClock
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.zenrarex.officekeeper.ui.LoginActivity
import com.zenrarex.officekeeper.ui.MainActivity
import com.zenrarex.officekeeper.ui.PCListDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class MainActivityTest : AppTest() {
    private fun MainActivity.label() = findViewById<TextView>(R.id.state_textview_pcstate).text.toString()

    /** The uptime at which the main looper's last pending task runs; 0 when none waits. */
    private fun lastTimer() = shadowOf(Looper.getMainLooper()).lastScheduledTaskTime.toMillis()

    /**
     * Presses a request button, then accepts the confirmation dialog it opens.
     */
    private fun MainActivity.confirm(button: Int) {
        findViewById<Button>(button).performClick()
        latestDialog().click(R.id.dialog_custom_okBt)
    }

    @Test
    fun showsSelectedPcNameStatusAndButtons() {
        val main = signIn()
        assertEquals("Office PC", main.findViewById<TextView>(R.id.state_textview_name).text.toString())
        assertEquals(main.getString(R.string.pc_status1), main.label())
        assertTrue(main.findViewById<Button>(R.id.state_button_pc_lock).isEnabled)
    }

    @Test
    fun safeModeStatusGoesThroughSetSafeMode() {
        stopServer()
        // The server is stopped and started again from data whose line for PC 101 has status 8
        // instead of 1; with it, the label shows pc_status7 and lock is disabled until
        // setButtonStatus is called directly.
        startServer(data.replace("pc kim 101 1 ", "pc kim 101 8 "))
        val main = signIn()
        assertEquals(main.getString(R.string.pc_status7), main.label())
        assertFalse(main.findViewById<Button>(R.id.state_button_pc_lock).isEnabled)

        main.setButtonStatus()
        assertTrue(main.findViewById<Button>(R.id.state_button_pc_lock).isEnabled)
    }

    @Test
    fun lockSendsForce2AndTheTimerRefreshesTheStatus() {
        val main = signIn()
        main.findViewById<Button>(R.id.state_button_pc_lock).performClick()
        assertEquals(main.getString(R.string.main_pc_lock_req),
                latestDialog().findViewById<TextView>(R.id.dialog_custom_title).text.toString())
        latestDialog().click(R.id.dialog_custom_okBt)

        waitFor { serverCondition(101).status == 2 }
        // Just after the server reaches status 2, the label still shows status 1; it turns to
        // pc_status2 only when the timer's refresh runs.
        assertEquals(main.getString(R.string.pc_status1), main.label())
        waitFor(Duration.ofSeconds(1)) { main.label() == main.getString(R.string.pc_status2) }

        // Pressing the same button again once the PC is locked sends status 1, so it also unlocks.
        main.confirm(R.id.state_button_pc_lock)
        waitFor { serverCondition(101).status == 1 }
    }

    @Test
    fun aLockerPushEndsTheWaitBeforeTheTimer() {
        val main = signIn()
        // The uptime is taken before the request, so a timer scheduled when the answer is handled
        // must fall at or after sent + 7000.
        val sent = SystemClock.uptimeMillis()
        main.confirm(R.id.state_button_pc_lock)
        val loader = latestDialog()
        waitFor { serverCondition(101).status == 2 }
        // The lock's answer has been handled once its 7 s timer waits on the main looper.
        waitFor { lastTimer() >= sent + 7000 }

        // With pushPcId set to the selected PC 101, the push closes the loading dialog at once
        // instead of after the timer.
        app.pushPcId = 101
        main.lockerPush("locked", "locker", 101)
        assertFalse(loader.isShowing)
        waitFor { main.label() == main.getString(R.string.pc_status2) }
    }

    @Test
    fun lockOnAStatusWithoutItsOwnDialogSendsTheLockRequest() {
        val main = signIn()
        // Setting the local status of PC 101 to 0 takes the lock button down the path for statuses
        // without their own dialog; accepting its confirmation still sends force 2.
        app.pcList[0].status = 0
        main.confirm(R.id.state_button_pc_lock)
        waitFor { serverCondition(101).status == 2 }
    }

    @Test
    fun anOfflinePcIsReportedWithForce0() {
        val main = signIn()
        // Position 2 is the third PC, 103; choosing it makes the app report status 0 to the server
        // and show pc_status9.
        pick(main, 2)
        waitFor { serverCondition(103).status == 0 }
        waitFor { main.label() == main.getString(R.string.pc_status9) }
    }

    @Test
    fun lockWithoutNetworkShowsToast() {
        val main = signIn()
        val manager = main.getSystemService(ConnectivityManager::class.java)
        // With no active network, the confirmed lock ends in the network_error toast.
        shadowOf(manager).setActiveNetworkInfo(null)
        main.confirm(R.id.state_button_pc_lock)
        assertEquals(main.getString(R.string.network_error), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun sessionExpiredAnswerLeadsToSignIn() {
        val main = signIn()
        // A changed local password makes the server refuse the locker request as an expired
        // session, so PC 101 keeps status 1 and a dialog starting with the session text appears.
        app.password = "changed"
        main.confirm(R.id.state_button_pc_lock)

        waitFor { dialogText()?.startsWith("세션") == true }
        latestDialog().click(R.id.dialog_custom_okBt)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, intent.component!!.className)
        // FLAG_ACTIVITY_CLEAR_TASK drops the task holding the main screen, so back does not return
        // to it.
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertEquals(1, serverCondition(101).status)
    }

    @Test
    fun saveThenOffSendForce3And4() {
        val main = signIn()
        main.confirm(R.id.state_button_pc_save)
        waitFor { serverCondition(101).status == 3 }
        // Off becomes enabled only after the save answer is handled, so the test waits before
        // pressing it.
        waitFor { main.findViewById<Button>(R.id.state_button_pc_off).isEnabled }

        main.confirm(R.id.state_button_pc_off)
        waitFor { serverCondition(101).status == 4 }
        // Save's and off's 7 s timers each give the buttons back before their refresh draws the status:
        // the screen has settled when no timer is left and status 4 is drawn with the buttons off.
        waitFor(Duration.ofSeconds(1)) {
            lastTimer() <= SystemClock.uptimeMillis() && main.label() == main.getString(R.string.pc_status4)
                    && !main.findViewById<Button>(R.id.state_button_pc_save).isEnabled
        }
    }

    /** Picks a PC in the PC list that the main screen opens, and hands the list's result back. */
    private fun pick(main: MainActivity, position: Int): PCListDialog {
        main.findViewById<Button>(R.id.state_button_computer).performClick()
        // The list is opened for a result; the test builds the dialog from that intent and clicks
        // the row itself.
        val pick = shadowOf(main).nextStartedActivityForResult
        val dialog = open(PCListDialog::class.java, pick.intent)
        shadowOf(dialog.findViewById<ListView>(R.id.pclist_listview_list)).performItemClick(position)
        // The result is cancelled and carries no data, so the main screen must take the new PC
        // from the shared selection (selectedPcIndex and SELECTPC), not from the result.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_CANCELED, null)
        return dialog
    }

    @Test
    fun choosingAnotherPcShowsIt() {
        val main = signIn()
        assertTrue(pick(main, 1).isFinishing)
        assertEquals(1, app.selectedPcIndex)
        assertEquals(listOf("false", "true", "false"), app.pcList.map { it.selected })
        assertEquals(102, prefs.getInt("SELECTPC", -1))
        assertEquals("Meeting Room PC", main.findViewById<TextView>(R.id.state_textview_name).text.toString())
        // The label reaches pc_status2 for PC 102 only after the refresh for the new PC has run.
        waitFor { main.label() == main.getString(R.string.pc_status2) }
    }
}
