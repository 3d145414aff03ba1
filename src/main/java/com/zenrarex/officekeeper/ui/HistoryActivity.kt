/*
 * Shows the event history of the PC selected in the app as a list that loads more pages as the
 * user scrolls, keeping only events newer than a cutoff set when the screen is created. onCreate
 * starts HistoryAsyncTask for page 1, and starts it again for each next page once the list's
 * bottom is reached. Each task fetches events and the PC status off the main thread, then appends
 * the events to historyList, which the adapter shares. ResetHistoryAsyncTask reloads page 1 and
 * replaces the list; it runs on restart, after the PC dialog returns cancelled, and on a push
 * handled by lockerPush. The tasks and the scroll listener share pageNum, endOfItem and lockView
 * to pick the page, stop paging and keep one load at a time.
 */
package com.zenrarex.officekeeper.ui

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.zenrarex.officekeeper.OfficeKeeperReceiverActivity
import com.zenrarex.officekeeper.R
import java.io.IOException
import java.lang.ref.WeakReference
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * Overrides lockerPush from OfficeKeeperReceiverActivity and serves as the click listener for its
 * own buttons.
 */
class HistoryActivity : OfficeKeeperReceiverActivity(), View.OnClickListener {

    /**
     * Cutoff for listed events, set once in onCreate to 30 days before that moment; getHistory
     * keeps only events dated after it, and onRestart does not move it.
     */
    private var prvDate: Date? = null
    /**
     * True once no further page should be requested; getHistory sets it and the scroll listener
     * checks it before loading more.
     */
    private var endOfItem = false
    /**
     * The same instance is handed to HistoryAdapter, so the tasks change it in place and then call
     * notifyDataSetChanged.
     */
    private val historyList: ArrayList<History> = ArrayList()
    /**
     * Page number sent to the server, starting at 1; the scroll listener raises it, and every
     * reload path resets it to 1 before starting ResetHistoryAsyncTask.
     */
    private var pageNum:Int = 1
    /**
     * This starts as true and stays true until the first load finishes in onPostExecute. Each
     * later load sets it again until it finishes, so scrolling starts no second load meanwhile.
     */
    private var lockView:Boolean = true

    /**
     * Loads the page named by pageNum, appends it to historyList and shows a loading dialog
     * meanwhile. The activity is held weakly, so once it is finishing or gone each step returns
     * without touching views.
     */
    private class HistoryAsyncTask(context: HistoryActivity) : AsyncTask<Void, Void, Boolean>() {

        private val activityReference: WeakReference<HistoryActivity> = WeakReference(context)
        /**
         * Stays null when onPreExecute returned early, so the safe call in onPostExecute then
         * skips the dismiss.
         */
        private var loadingDialog: ProgressDialog? = null
        /**
         * Filled on the background thread and read in onPostExecute; it starts empty, so a
         * cancelled or failed load appends nothing.
         */
        private var page: ArrayList<History> = ArrayList()

        override fun onPreExecute() {
            super.onPreExecute()
            val activity = activityReference.get()
            if (activity == null || activity.isFinishing ) {
                return
            }
            loadingDialog = ProgressDialog(activity, R.style.AppDialog)
            loadingDialog?.show()
            loadingDialog?.setContentView(R.layout.loader)
            // Blocks the scroll listener until onPostExecute clears it.
            activity.lockView = true
        }

        override fun doInBackground(vararg params: Void?): Boolean {
            val activity = activityReference.get()

            if (activity == null || activity.isFinishing) {
                cancel(true)
            } else {

                // getHistory fetches the page on the background thread. It is added to historyList,
                // and the adapter told, only in onPostExecute, on the main thread.
                page = activity.getHistory(activity.pageNum)
                // Refreshes the selected PC's stored status, which onPostExecute then shows
                // through setPcStatus.
                activity.getStatus()
            }
            return false
        }

        override fun onPostExecute(result: Boolean) {
            super.onPostExecute(result)
            // Dismissed before the activity check, so the dialog also closes when the activity is
            // going away.
            loadingDialog?.dismiss()
            val activity = activityReference.get()
            if (activity == null || activity.isFinishing) {
                return
            }
            // Appending keeps earlier pages: when pageNum is 3, the list grows from 30 items to as
            // many as 45.
            activity.historyList.addAll(page)
            activity.findViewById<RecyclerView>(R.id.history_recyclerview_list).adapter!!.notifyDataSetChanged()
            // Unlocked only after the new items are in, so the scroll listener can then request
            // the following page.
            activity.lockView = false
            val stateText: TextView = activity.findViewById(R.id.history_textview_pcstate)
            activity.setPcStatus(stateText)
        }
    }

    /**
     * Reloads from pageNum, replaces historyList with the result, and refreshes the PC name and
     * status; unlike HistoryAsyncTask it shows no dialog.
     */
    private class ResetHistoryAsyncTask(context: HistoryActivity) : AsyncTask<Void, Void, Boolean>() {

        private val activityReference: WeakReference<HistoryActivity> = WeakReference(context)
        private var page: ArrayList<History> = ArrayList()

        override fun onPreExecute() {
            super.onPreExecute()
            activityReference.get()!!.lockView = true
        }

        override fun doInBackground(vararg params: Void?): Boolean {
            val activity = activityReference.get()

            if (activity == null || activity.isFinishing) {
                cancel(true)
            } else {
                // Page 1 replaces the list in onPostExecute. Callers set pageNum to 1 before
                // executing, because the task reads activity.pageNum.
                page = activity.getHistory(activity.pageNum)
                activity.getStatus()
            }
            return false
        }

        override fun onPostExecute(result: Boolean) {
            super.onPostExecute(result)
            val activity = activityReference.get()
            if (activity == null || activity.isFinishing) {
                return
            }
            // Clearing before adding drops every page loaded so far; after a reset with pageNum 1
            // the list holds at most 15 items.
            activity.historyList.clear()
            activity.historyList.addAll(page)
            // A screen opened offline has no adapter; its name and status are still refreshed.
            activity.findViewById<RecyclerView>(R.id.history_recyclerview_list).adapter?.notifyDataSetChanged()
            // The selected PC can change through lockerPush or the dialog, so its name is read
            // again here.
            activity.findViewById<TextView>(R.id.history_textview_name).text = activity.getApp().getPcList()[activity.getApp().getSelectedPcIndex()!!].getName()
            activity.lockView = false
            val stateText: TextView = activity.findViewById(R.id.history_textview_pcstate)
            activity.setPcStatus(stateText)
        }
    }

    /**
     * Sets the cutoff, fills in the PC name and status and wires the buttons; the list is set up
     * and the first load started only when the network is connected.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)
        // Only events of the last 30 days are listed
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.DATE, -30)
        prvDate = Date(calendar.timeInMillis)
        findViewById<TextView>(R.id.history_textview_name).text = getApp().getPcList()[getApp().getSelectedPcIndex()!!].getName()
        val stateText: TextView = findViewById(R.id.history_textview_pcstate)
        setPcStatus(stateText)
        findViewById<Button>(R.id.history_button_prv).setOnClickListener(this)
        findViewById<Button>(R.id.history_button_computer).setOnClickListener(this)
        if (getApp().isNetworkConnected(this)) {
            // onPostExecute runs on the main thread after onCreate returns, so the adapter
            // assigned below exists by the time it notifies.
            HistoryAsyncTask(this).execute()
            findViewById<RecyclerView>(R.id.history_recyclerview_list).addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
            findViewById<RecyclerView>(R.id.history_recyclerview_list).setHasFixedSize(true)
            val layoutManager = LinearLayoutManager(this)
            findViewById<RecyclerView>(R.id.history_recyclerview_list).layoutManager = layoutManager
            findViewById<RecyclerView>(R.id.history_recyclerview_list).adapter = HistoryAdapter(historyList)
            findViewById<RecyclerView>(R.id.history_recyclerview_list).addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    // Load the next page once the bottom of the list is reached
                    if (!lockView && !findViewById<RecyclerView>(R.id.history_recyclerview_list).canScrollVertically(1) && !endOfItem) {
                        // Raised before the task reads it in doInBackground, so page 2 follows
                        // page 1.
                        pageNum += 1
                        HistoryAsyncTask(this@HistoryActivity).execute()
                    }
                }
            })
        } else {
            // With no network no adapter is set and lockView stays true, so nothing loads until a
            // reset task completes.
            Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show()
        }
    }
    /**
     * Both buttons share this listener, so the view is compared with each one: the back button
     * closes the screen with a slide, and the other opens PCListDialog for a result.
     */
    override fun onClick(v: View?) {
        if (v == findViewById<Button>(R.id.history_button_prv)) {
            finish()
            overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right)
        } else if (v == findViewById<Button>(R.id.history_button_computer)) {
            val intent = Intent(this, PCListDialog::class.java)
            startActivityForResult(intent, PC_DIALOG)
            overridePendingTransition(R.anim.faid_in, R.anim.faid_out)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a cancelled result from PCListDialog triggers a reload of page 1 for whichever PC
        // is now selected.
        if (requestCode == PC_DIALOG && resultCode == Activity.RESULT_CANCELED) {
            pageNum = 1
            ResetHistoryAsyncTask(this).execute()
        }
    }

    override fun onRestart() {
        super.onRestart()
        // Coming back to the screen reloads page 1 instead of keeping the pages appended before.
        pageNum = 1
        if (getApp().isNetworkConnected(this)) {
            ResetHistoryAsyncTask(this).execute()
        } else {
            Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Selects the PC whose id matches getPushPcId, stores that choice, then reloads page 1.
     */
    override fun lockerPush(msg: String, value: String, product: Int) {
        pageNum = 1
        if (getApp().isNetworkConnected(this)) {
            var pushPcIndex = -1
            // There is no break, so if several PCs share the id the last one wins; -1 means none
            // matched and the selection is left as it was.
            for (item in getApp().getPcList().indices) {
                if (getApp().getPcList()[item].getId() == getApp().getPushPcId()) {
                    pushPcIndex = item
                }
            }
            if (pushPcIndex != -1) {
                // Exactly one PC ends up marked selected, in step with the index passed to
                // setSelectedPcIndex.
                for (item in getApp().getPcList().indices) {
                    if (item == pushPcIndex) {
                        getApp().getPcList()[item].setSelected("true")
                    } else {
                        getApp().getPcList()[item].setSelected("false")
                    }
                }
                getApp().setSelectedPcIndex(pushPcIndex)
                val localPreference = getSharedPreferences("pref", Context.MODE_PRIVATE)
                val editor = localPreference.edit()
                // Saves the chosen PC's id under SELECTPC in the pref file.
                editor.putInt("SELECTPC", getApp().getPcList()[pushPcIndex].getId())
                editor.apply()
            }
            // Runs whether or not a matching PC was found.
            ResetHistoryAsyncTask(this).execute()
        } else {
            Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Requests one page of up to 15 events for the selected PC and keeps, in server order, those
     * dated after prvDate, stopping at the first older one. It also sets endOfItem; on an
     * IOException it shows a toast and returns the empty list.
     */
    private fun getHistory(pageNum: Int): ArrayList<History> {
        val page = ArrayList<History>()
        val call = getApp().getCheckoutRequest().getPCEvent("YOUR_API_KEY", getApp().getClientCondition()?.getCompanyId()!!, getApp().getClientCondition()?.getUserId()!!, getApp().getPcList()[getApp().getSelectedPcIndex()!!].getId(), 15, pageNum)
        try {
            val response = call.execute()
            val result = response.body()
            if (result?.getEvents() != null && result.getEvents().isNotEmpty()) {
                // A full page of 15 events means more pages may follow
                if (result.getEvents().size == 15) {
                    // Example: if the 10th of 15 events is older than prvDate, 9 are kept and
                    // endOfItem becomes true, so no further page is requested.
                    for (item in result.getEvents().indices) {
                        val date = stringToDate(result.getEvents()[item].getDate()!!, PATTERN)
                        if (date!!.after(prvDate)) {
                            endOfItem = false
                            val history = History()
                            history.date = result.getEvents()[item].getDate()!!
                            history.dateOfEntry = result.getEvents()[item].getDateOfEntry()!!
                            history.eventCode = result.getEvents()[item].getEventCode()!!
                            history.no = result.getEvents()[item].getNo()!!
                            page.add(history)
                        } else {
                            endOfItem = true
                            break
                        }
                    }
                } else {
                    // Fewer than 15 events means the last page, so endOfItem is set whatever the
                    // dates are.
                    endOfItem = true
                    for (item in result.getEvents().indices) {
                        val date = stringToDate(result.getEvents()[item].getDate()!!, PATTERN)
                        if (date!!.after(prvDate)) {
                            val history = History()
                            history.date = result.getEvents()[item].getDate()!!
                            history.dateOfEntry = result.getEvents()[item].getDateOfEntry()!!
                            history.eventCode = result.getEvents()[item].getEventCode()!!
                            history.no = result.getEvents()[item].getNo()!!
                            page.add(history)
                        } else {
                            break
                        }
                    }
                }
            } else {
                // An empty page, or an answer without one, also ends paging.
                endOfItem = true
            }
        } catch (e: IOException) {
            // Posted to the main thread because this code runs from doInBackground.
            runOnUiThread { Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show() }
        }
        return page
    }

    /**
     * Fetches the selected PC's condition and stores its status on that PC entry; it returns true
     * only when a body came back reporting success, and a network error leaves the status
     * unchanged.
     */
    private fun getStatus(): Boolean {
        var isSuccess = false
        try {
            val response = getApp().getCheckoutRequest().getClientCondition("YOUR_API_KEY", getApp().getClientCondition()?.getCompanyId()!!, getApp().getClientCondition()?.getUserId()!!, getApp().getPcList()[getApp().getSelectedPcIndex()!!].getId()).execute()
            val result = response.body()

            if (result != null && result.isSuccess()) {
                isSuccess = true
                getApp().getPcList()[getApp().getSelectedPcIndex()!!].setStatus(result.getCondition()?.getStatus()!!)
            }
        } catch (e: IOException) {
        }
        return isSuccess
    }

    /**
     * Builds a new SimpleDateFormat on each call and returns null, after printing the stack trace,
     * when the text does not match the pattern.
     */
    private fun stringToDate(dateText: String, pattern: String): Date? {
        val dateTextFormat: DateFormat = SimpleDateFormat(pattern)
        var date: Date? = null
        try {
            date = dateTextFormat.parse(dateText)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return date
    }

    /**
     * Maps Calendar's DAY_OF_WEEK, 1 for Sunday through 7 for Saturday, to the app's day strings;
     * a null date gives an empty string.
     */
    private fun getDayOfWeek(date: Date?): String {
        val calendar = Calendar.getInstance()
        var day = ""
        if (date != null) {
            calendar.time = date
            day = when (calendar.get(Calendar.DAY_OF_WEEK)) {
                1 -> getString(R.string.SUN)
                2 -> getString(R.string.MON)
                3 -> getString(R.string.TUE)
                4 -> getString(R.string.WED)
                5 -> getString(R.string.THU)
                6 -> getString(R.string.FRI)
                7 -> getString(R.string.SAT)
                else ->""
            }
        }
        return day
    }

    /**
     * One event row as text; all four fields are lateinit, and getHistory sets each one before
     * adding the item, because reading an unset field throws.
     */
    private inner class History {
        lateinit var no: String
        lateinit var eventCode: String
        lateinit var dateOfEntry: String
        lateinit var date: String
    }

    /**
     * An inner class, so it can call the activity's getString, stringToDate and getDayOfWeek; it
     * renders historyList directly.
     */
    private inner class HistoryAdapter(val items: ArrayList<History>) : RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryAdapter.HistoryViewHolder {
            val view = LayoutInflater.from(baseContext).inflate(R.layout.list_history, null)
            return HistoryViewHolder(view)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: HistoryViewHolder, position: Int) {
            val item = items[position].eventCode
            val date = stringToDate(items[position].date, PATTERN)
            val day = SimpleDateFormat(SIMPLE_PATTERN_DAY)
            val time = SimpleDateFormat(SIMPLE_PATTERN_TIME)
            val resultDay = day.format(date)
            val resultDayOfWeek = getDayOfWeek(date)
            val resultTime = time.format(date)
            // PATTERN parses the stored text, and the day and time patterns format that one parsed
            // date into the row's date line together with the weekday.
            holder.date.text = getString(R.string.history_time_string_format, resultDay, resultDayOfWeek, resultTime)
            // A four-character code holds two status codes
            if (item.length == 2) {
                holder.state.text = codeToString(item)
            } else {
                // Example: a code ABCD is split into AB and CD, and each part is translated and
                // placed in the status format.
                val item1 = item.substring(0, 2)
                val item2 = item.substring(2, 4)
                holder.state.text = getString(R.string.history_status_string_format, codeToString(item1), codeToString(item2))
            }
        }

        /**
         * Compares the code with each code string resource in turn and returns the paired text; a
         * code not listed gets the fallback string.
         */
        fun codeToString(code: String): String {
            return when (code) {
                getString(R.string.history_code_00) -> getString(R.string.history_code_00_kor)
                getString(R.string.history_code_01) -> getString(R.string.history_code_01_kor)
                getString(R.string.history_code_02) -> getString(R.string.history_code_02_kor)
                getString(R.string.history_code_03) -> getString(R.string.history_code_03_kor)
                getString(R.string.history_code_04) -> getString(R.string.history_code_04_kor)
                getString(R.string.history_code_05) -> getString(R.string.history_code_05_kor)
                getString(R.string.history_code_06) -> getString(R.string.history_code_06_kor)
                getString(R.string.history_code_07) -> getString(R.string.history_code_07_kor)
                getString(R.string.history_code_08) -> getString(R.string.history_code_08_kor)
                getString(R.string.history_code_09) -> getString(R.string.history_code_09_kor)
                getString(R.string.history_code_10) -> getString(R.string.history_code_10_kor)
                getString(R.string.history_code_11) -> getString(R.string.history_code_11_kor)
                getString(R.string.history_code_12) -> getString(R.string.history_code_12_kor)
                getString(R.string.history_code_13) -> getString(R.string.history_code_13_kor)
                getString(R.string.history_code_16) -> getString(R.string.history_code_16_kor)
                else -> getString(R.string.history_code_else_kor)
            }
        }

        /**
         * Both text views are looked up once per holder, so binding only sets their text.
         */
        inner class HistoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            val date: TextView = itemView.findViewById<TextView>(R.id.list_history_date)!!
            val state: TextView = itemView.findViewById<TextView>(R.id.list_history_state)!!

        }
    }

    companion object {
        const val LOCKER = "locker"
        /**
         * Format of the server's event dates, used for parsing and for the comparison with
         * prvDate.
         */
        const val PATTERN = "yyyy-MM-dd HH:mm:ss"
        const val SIMPLE_PATTERN_DAY = "yyyy/MM/dd"
        const val SIMPLE_PATTERN_TIME = "a hh:mm"
        /**
         * Request code for PCListDialog, matched in onActivityResult.
         */
        const val PC_DIALOG = 1
        const val EXTRA_TITLE = "EXTRA_TITLE"
        const val EXTRA_TEXT = "EXTRA_TEXT"
    }

}
