/*
 * Lets the user pick the auto-lock delay of the currently selected PC from eight fixed choices and
 * sends that choice to the server. onCreate builds a radio-style list of LockTime rows and checks
 * the row that matches the PC's stored lockTime in minutes. A touch listener maps the tapped row
 * back to minutes and calls setAutoLockTime. The screen finishes with RESULT_OK once the server
 * reports success, or with RESULT_CANCELED from the back button. The lockerPush override may
 * switch the selected PC, then reloads its condition and re-checks the matching row; lockTimeList
 * and selectNum are shared by both paths.
 */
package com.zenrarex.officekeeper.ui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.zenrarex.officekeeper.OfficeKeeperReceiverActivity
import com.zenrarex.officekeeper.R
import com.zenrarex.officekeeper.RecyclerItemTouchListener
import com.zenrarex.officekeeper.api.response.AutoLockResponse
import com.zenrarex.officekeeper.api.response.ClientConditionResponse

import java.net.UnknownHostException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LockTimeActivity : OfficeKeeperReceiverActivity() {

    /**
     * Index of the checked row, or null while the stored minutes match none of the eight values;
     * it is set in onCreate, on each tap and after a push refresh.
     */
    private var selectNum: Int? = null
    /**
     * Row models in display order; position i is tied to the minutes 0, 1, 5, 10, 15, 20, 25, 30
     * by the three when blocks, so adding or reordering rows means changing all three mappings.
     */
    private val lockTimeList: ArrayList<LockTime> = ArrayList()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_locktime)

        // With no PCs there is nothing to configure, and returning here keeps the later
        // app.pcList[app.selectedPcIndex!!] lookups from running on an empty list.
        if(app.pcList.size == 0){
            setResult(RESULT_OK)
            finish()
            overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right)
            return
        }

        setPcStatus(findViewById<TextView>(R.id.locktimeac_textview_pcstate))

        // The back button reports RESULT_CANCELED, so the caller can tell a dismissal from a saved
        // change.
        findViewById<Button>(R.id.locktimeac_button_prv).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                setResult(RESULT_CANCELED)
                finish()
                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right)

            }
        })


        // The row order added here is what the index-to-minutes mappings below rely on.
        lockTimeList.add(LockTime(getString(R.string.locktime_text0)))
        lockTimeList.add(LockTime(getString(R.string.locktime_text1)))
        lockTimeList.add(LockTime(getString(R.string.locktime_text5)))
        lockTimeList.add(LockTime(getString(R.string.locktime_text10)))
        lockTimeList.add(LockTime(getString(R.string.locktime_text15)))
        lockTimeList.add(LockTime(getString(R.string.locktime_text20)))
        lockTimeList.add(LockTime(getString(R.string.locktime_text25)))
        lockTimeList.add(LockTime(getString(R.string.locktime_text30)))


        // selectedPcIndex must be non-null here, or the !! throws.
        val autoLockTime = app.pcList[app.selectedPcIndex!!].lockTime

        // map the stored auto-lock minutes to a list position
        when(autoLockTime){
            // For example, a stored 10 checks row 3; any value outside the eight leaves every row
            // unchecked and selectNum null.
            0 -> {
                lockTimeList[0].check = true
                selectNum = 0
            }
            1 -> {
                lockTimeList[1].check = true
                selectNum = 1
            }
            5 -> {
                lockTimeList[2].check = true
                selectNum = 2
            }
            10 -> {
                lockTimeList[3].check = true
                selectNum = 3
            }
            15 -> {
                lockTimeList[4].check = true
                selectNum = 4
            }
            20 -> {
                lockTimeList[5].check = true
                selectNum = 5
            }
            25 -> {
                lockTimeList[6].check = true
                selectNum = 6
            }
            30 -> {
                lockTimeList[7].check = true
                selectNum = 7
            }
        }


        // The adapter renders lockTimeList itself, so later changes to the check flags show up
        // after notifyDataSetChanged.
        findViewById<RecyclerView>(R.id.locktimeac_recyclerview_locktimelist).addItemDecoration(DividerItemDecoration(this, LinearLayoutManager.VERTICAL))
        findViewById<RecyclerView>(R.id.locktimeac_recyclerview_locktimelist).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.locktimeac_recyclerview_locktimelist).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.locktimeac_recyclerview_locktimelist).adapter = LockTimeAdapter(lockTimeList)
        findViewById<RecyclerView>(R.id.locktimeac_recyclerview_locktimelist).addOnItemTouchListener(RecyclerItemTouchListener(this, object: RecyclerItemTouchListener.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                // Radio behaviour: only the tapped row stays checked, and this happens before the
                // request goes out, so the list shows the choice even if the request then fails.
                selectNum = position

                for(i in 0 until lockTimeList.size){
                    lockTimeList[i].check = (i == position)
                }

                findViewById<RecyclerView>(R.id.locktimeac_recyclerview_locktimelist).adapter!!.notifyDataSetChanged()
                findViewById<RecyclerView>(R.id.locktimeac_recyclerview_locktimelist).performClick()

                // Converts the row index back to minutes, the reverse of the mapping above; for
                // example, tapping position 2 sends 5. The initial 0 stays for any position
                // outside 0 to 7.
                var autoLockTime = 0

                when(selectNum){
                    0 -> {
                        autoLockTime = 0
                    }
                    1 -> {
                        autoLockTime = 1
                    }
                    2 -> {
                        autoLockTime = 5
                    }
                    3 -> {
                        autoLockTime = 10
                    }
                    4 -> {
                        autoLockTime = 15
                    }
                    5 -> {
                        autoLockTime = 20
                    }
                    6 -> {
                        autoLockTime = 25
                    }
                    7 -> {
                        autoLockTime = 30
                    }
                }


                // The request is only sent when a connection is available; otherwise the offline
                // branch below runs.
                if(app.isNetworkConnected(this@LockTimeActivity)) {

                    // Sends the selected PC's id and the minutes with the company and user ids
                    // from app.clientCondition; both must be non-null, or the !! throws before the
                    // call is made. The cached lockTime in app.pcList is not changed here.
                    app.checkoutRequest.setAutoLockTime(
                            "T215a0ZJZjJqSVdLVGxSQU1iMFlSaW5p",
                            app.clientCondition?.companyId!!,
                            app.clientCondition?.userId!!,
                            app.pcList[app.selectedPcIndex!!].id,
                            autoLockTime).enqueue(object: Callback<AutoLockResponse> {
                        override fun onFailure(call: Call<AutoLockResponse>, t: Throwable) {
                            // Retrofit delivers these callbacks later, so an activity that is
                            // already finishing skips the toast.
                            if(isFinishing){
                                return
                            }
                            // An unknown host is shown as the app's network error text, and any
                            // other failure as the exception's own message.
                            Toast.makeText(this@LockTimeActivity, if (t is UnknownHostException)  getString(R.string.network_error) else t.localizedMessage, Toast.LENGTH_SHORT).show()
                        }

                        override fun onResponse(call: Call<AutoLockResponse>, response: Response<AutoLockResponse>) {
                            if(isFinishing){
                                return
                            }
                            // Only a non-null body with isSuccess closes the screen with
                            // RESULT_OK; an error response or isSuccess false keeps the screen
                            // open and shows a toast.
                            if(response.body() != null && response.body()!!.isSuccess){
                                setResult(RESULT_OK)
                                finish()
                                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right)
                            }else{
                                Toast.makeText(this@LockTimeActivity, R.string.server_access_denied, Toast.LENGTH_SHORT).show()
                            }
                        }
                    })
                }else{
                    Toast.makeText(this@LockTimeActivity, R.string.network_error, Toast.LENGTH_SHORT).show()
                    // Offline path: a listener on the "pref" file watches the "LOGOUT" key, and
                    // the write below sets that key, so the listener sends the user to
                    // LoginActivity.
                    val logoutPref = getSharedPreferences("pref", Context.MODE_PRIVATE)
                    logoutPref.registerOnSharedPreferenceChangeListener(object : SharedPreferences.OnSharedPreferenceChangeListener{
                        override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
                            when(key) {
                                "LOGOUT" -> {
                                    finish()
                                    val intent = Intent(this@LockTimeActivity, LoginActivity::class.java)
                                    // CLEAR_TASK together with NEW_TASK removes the activities of
                                    // the current task, so LoginActivity is left as the only one.
                                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                    startActivity(intent)
                                    overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right)
                                }
                            }
                        }
                    })
                    // Storing "true" under "LOGOUT" is what fires the listener registered just
                    // above when the stored value changes.
                    val editor = logoutPref.edit()
                    editor.putString("LOGOUT", "true")
                    editor.apply()
                }
            }
        }))

    }

    /**
     * One row of the list: its label and whether it shows as selected. The activity changes check
     * in place, and the adapter reads it.
     */
    class LockTime(var time: String){
        var check = false
    }

    /**
     * As an inner class it can reach the activity's baseContext. It keeps the list it is given
     * rather than a copy, so it sees every change made to lockTimeList.
     */
    private inner class LockTimeAdapter(val items : ArrayList<LockTime>) : RecyclerView.Adapter<LockTimeAdapter.LockTimeViewHolder>()
    {
        inner class LockTimeViewHolder(itemView: View):RecyclerView.ViewHolder(itemView)
        {
            /**
             * The !! makes holder creation fail at once if list_locktime lacks either view id.
             */
            val time = itemView.findViewById<TextView>(R.id.list_locktime_time)!!
            val img = itemView.findViewById<ImageView>(R.id.list_locktime_img)!!
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LockTimeViewHolder {
            // The row is inflated without a parent, so the RecyclerView supplies its layout params
            // instead of the XML root.
            val view = LayoutInflater.from(baseContext).inflate(R.layout.list_locktime, null)
            return LockTimeViewHolder(view)
        }
        override fun getItemCount(): Int {
            return items.size
        }
        override fun onBindViewHolder(holder: LockTimeViewHolder, position: Int) {
            holder.time.text = items[position].time
            // The radio image follows the check flag, so rebinding after notifyDataSetChanged is
            // how taps and push refreshes become visible.
            if(items[position].check){
                holder.img.setBackgroundResource(R.drawable.radio_select)
            }else{
                holder.img.setBackgroundResource(R.drawable.radio_unselect)
            }
        }

    }

    /**
     * Only forwards to the superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Runs when a push names a PC: makes the pushed PC the selected one if it is in app.pcList,
     * then reloads that PC's condition from the server and redraws the list.
     */
    override fun lockerPush(msg: String, value: String, product: Int) {
        // Takes the last index whose id equals app.pushPcId. It stays -1 when the pushed PC is
        // not in the list, and then the current selection is left unchanged.
        var pushPcIndex: Int = -1
        for(i in 0 until app.pcList.size){
            if(app.pcList[i].id == app.pushPcId){
                pushPcIndex = i
            }
        }
        if(pushPcIndex != -1){

            // Afterwards exactly one PC holds the string "true" in selected; all the others hold
            // "false".
            for(i in 0 until app.pcList.size){
                if(i == pushPcIndex){
                    app.pcList[i].selected = "true"
                }else{
                    app.pcList[i].selected = "false"
                }
            }


            // The new selection is also saved under "SELECTPC" as the PC's id, not as its list
            // index.
            app.selectedPcIndex = pushPcIndex
            val prefs = getSharedPreferences("pref", Context.MODE_PRIVATE)
            val editor = prefs.edit()
            editor.putInt("SELECTPC", app.pcList[pushPcIndex].id)
            editor.apply()
        }

        // Uses app.selectedPcIndex as it stands now, which is still the old selection when the
        // pushed PC was not found.
        app.checkoutRequest.getClientCondition(
                "T215a0ZJZjJqSVdLVGxSQU1iMFlSaW5p",
                app.clientCondition?.companyId!!,
                app.clientCondition?.userId!!,
                app.pcList[app.selectedPcIndex!!].id).enqueue(object: Callback<ClientConditionResponse> {
            override fun onFailure(call: Call<ClientConditionResponse>, t: Throwable) {
                if(isFinishing){
                    return
                }
                Toast.makeText(this@LockTimeActivity, if (t is UnknownHostException)  getString(R.string.network_error) else t.localizedMessage, Toast.LENGTH_SHORT).show()
            }

            override fun onResponse(call: Call<ClientConditionResponse>, response: Response<ClientConditionResponse>) {
                if(isFinishing){
                    return
                }
                if(response.body() != null && response.body()!!.isSuccess){
                    // The server's lockTime overwrites the cached value; a null condition or
                    // lockTime makes the !! throw inside this callback.
                    app.pcList[app.selectedPcIndex!!].lockTime = response.body()!!.condition?.lockTime!!
                    setPcStatus(findViewById<TextView>(R.id.locktimeac_textview_pcstate))

                    // Same minutes-to-index mapping as in onCreate, once the old check is cleared.
                    for(i in 0 until lockTimeList.size){
                        lockTimeList[i].check = false
                    }
                    when(app.pcList[app.selectedPcIndex!!].lockTime){
                        0 -> {
                            lockTimeList[0].check = true
                            selectNum = 0
                        }
                        1 -> {
                            lockTimeList[1].check = true
                            selectNum = 1
                        }
                        5 -> {
                            lockTimeList[2].check = true
                            selectNum = 2
                        }
                        10 -> {
                            lockTimeList[3].check = true
                            selectNum = 3
                        }
                        15 -> {
                            lockTimeList[4].check = true
                            selectNum = 4
                        }
                        20 -> {
                            lockTimeList[5].check = true
                            selectNum = 5
                        }
                        25 -> {
                            lockTimeList[6].check = true
                            selectNum = 6
                        }
                        30 -> {
                            lockTimeList[7].check = true
                            selectNum = 7
                        }
                    }

                    // The ?. skips the refresh when no adapter is attached.
                    findViewById<RecyclerView>(R.id.locktimeac_recyclerview_locktimelist).adapter?.notifyDataSetChanged()
                }
            }
        })


    }

}
