/*
 * Tests the history screen against the local server after signing in. It covers the first load,
 * paging on scroll, reloading the PC status when the screen returns, and closing the loading
 * dialog after an error answer. lockOnServer adds one event by sending a lock request for PC 101
 * synchronously, so a test can grow the history between loads.
 */
package com.zenrarex.officekeeper

import android.net.ConnectivityManager
import android.support.v7.widget.RecyclerView
import android.widget.LinearLayout
import android.widget.TextView
import com.zenrarex.officekeeper.ui.HistoryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date

class HistoryActivityTest : AppTest() {
    private fun lockOnServer() =
            assertTrue(app.checkoutRequest.requestLocker("T", 10, 20, "kim", "1234", "", 101, 2).execute().body()!!.isSuccess)

    private fun RecyclerView.row(position: Int, id: Int): String {
        // Creates and binds a fresh holder for the position, so any row can be read without laying
        // out the list.
        val holder = adapter!!.createViewHolder(this, 0)
        @Suppress("UNCHECKED_CAST")
        (adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).bindViewHolder(holder, position)
        return holder.itemView.findViewById<TextView>(id).text.toString()
    }

    @Test
    fun listsTheLast30DaysWithCodeTextsAndReloadsOnReturn() {
        val main = signIn()
        main.findViewById<LinearLayout>(R.id.state_linearlayout_history).performClick()
        val controller = Robolectric.buildActivity(HistoryActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        val list = controller.get().findViewById<RecyclerView>(R.id.history_recyclerview_list)
        // Waits for both the two rows and a closed loading dialog.
        waitFor { list.adapter!!.itemCount == 2 && !latestDialog().isShowing }

        assertEquals("사용중 → 잠김", list.row(0, R.id.list_history_state))
        assertEquals("사용중", list.row(1, R.id.list_history_state))
        assertTrue(list.row(0, R.id.list_history_date).matches(Regex("\\d{4}/\\d{2}/\\d{2} \\(.\\) .+ \\d{2}:\\d{2}")))

        lockOnServer()
        // Restarting without resuming must not reload, and the sleep gives any early reload time
        // to show up before the row count is checked.
        controller.pause().stop().restart()
        Thread.sleep(500)
        assertEquals(2, list.adapter!!.itemCount)
        // Resuming reloads both the status, expected to be pc_status2 after the lock, and the
        // list, which now has three rows with today's lock first.
        controller.resume()
        val state = controller.get().findViewById<TextView>(R.id.history_textview_pcstate)
        waitFor { state.text.toString() == controller.get().getString(R.string.pc_status2) }
        assertEquals(3, list.adapter!!.itemCount)
        assertEquals("잠김", list.row(0, R.id.list_history_state))
        assertEquals(SimpleDateFormat("yyyy/MM/dd").format(Date()), list.row(0, R.id.list_history_date).substring(0, 10))
    }

    @Test
    fun scrollingToTheEndLoadsTheNextPageOnce() {
        signIn()
        // Thirty locks plus the two events already in the data make 32 events, so pages of 15 give
        // 15, then 30, then 32 rows.
        repeat(30) { lockOnServer() }
        val history = open(HistoryActivity::class.java)
        val list = history.findViewById<RecyclerView>(R.id.history_recyclerview_list)
        waitFor { list.adapter!!.itemCount == 15 && !latestDialog().isShowing }

        for (rows in listOf(30, 32)) {
            list.scrollToPosition(list.adapter!!.itemCount - 1)
            shadowOf(android.os.Looper.getMainLooper()).idle()
            // Flinging past the end while the list already shows its last row must load exactly
            // one more page.
            list.fling(0, 10000)
            list.stopScroll()
            waitFor { !latestDialog().isShowing }
            assertEquals(rows, list.adapter!!.itemCount)
        }
        // Row 31, the last one, is one of the two events from the data.
        assertEquals("사용중", list.row(31, R.id.list_history_state))
    }

    @Test
    fun openedOfflineItStillReloadsTheStatusOnReturn() {
        signIn()
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val network = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
        // The screen is created while offline, and the network is restored before the screen
        // returns.
        val controller = Robolectric.buildActivity(HistoryActivity::class.java).setup()
        connectivity.setActiveNetworkInfo(network)
        lockOnServer()
        controller.pause().stop().restart().resume()
        val state = controller.get().findViewById<TextView>(R.id.history_textview_pcstate)
        waitFor { state.text.toString() == app.getString(R.string.pc_status2) }
    }

    @Test
    fun anErrorAnswerClosesTheLoader() {
        signIn()
        stopServer()
        // With the changed data the history request gets an error answer, and the loading dialog
        // must still close.
        startServer(data.replace("pc kim 101", "pc lee 101"))
        open(HistoryActivity::class.java)
        waitFor { !latestDialog().isShowing }
    }
}
