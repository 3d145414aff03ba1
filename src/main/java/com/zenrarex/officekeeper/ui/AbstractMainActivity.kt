/*
 * Runs the main screen for one selected PC. It shows the PC's numeric status as text and as three
 * buttons (lock, save, off), each enabled or disabled. Each button opens a confirm dialog and
 * stores a request code in selectStatus. On confirm, setClientCondition sends that code through
 * ApiClient.requestLocker and shows a loading dialog. The request ends either through lockerPush
 * or through an HD_START_PC_LOCK message posted 7 seconds after a successful send. flag and
 * pushFlag make sure a push that comes first turns the later message into a no-op. Afterwards
 * resetPcStatus fetches the status again and setButtonStatus redraws the screen. Most methods
 * index app.pcList with app.selectedPcIndex!!, so that index must be non-null and in range.
 */
package com.zenrarex.officekeeper.ui

import android.app.Activity
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.zenrarex.officekeeper.OfficeKeeperDialog
import com.zenrarex.officekeeper.OfficeKeeperReceiverActivity
import com.zenrarex.officekeeper.R
import com.zenrarex.officekeeper.api.ApiClient
import com.zenrarex.officekeeper.api.response.ClientConditionResponse
import com.zenrarex.officekeeper.exception.ServerException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.UnknownHostException

/**
 * The shared app object, lockerPush, fromHtml and onSessionExpired come from
 * OfficeKeeperReceiverActivity. A concrete subclass only has to supply setSafeMode, which
 * setButtonStatus calls for status 8.
 */
abstract class AbstractMainActivity : OfficeKeeperReceiverActivity(), View.OnClickListener {

    /**
     * PC_HISTORY, PC_SETTING and PC_DIALOG are the request codes passed to startActivityForResult.
     * onActivityResult only acts on PC_DIALOG.
     */
    companion object {
        // 상수
        const val PC_HISTORY: Int = 1            // PC 히스토리 TabActivity
        const val PC_SETTING: Int = 2            // PC 설정 TabActivity
        const val PC_DIALOG: Int = 3            // PC 선택 Dialog
        const val PC_POPUP: Int = 5            // 팝업 메세지

        /**
         * These are Message.what codes for handler. HD_START_PC_LOCK ends a pending request.
         * HD_SET_BUTTON_STATE carries a Boolean in its data Bundle under ACTION_KEY_VALUE.
         */
        const val HD_START_PC_LOCK: Int = 20        // PC 제어
        const val HD_SET_BUTTON_STATE: Int = 40        // 버튼 상태

        /**
         * Bundle key that sendActionMsg writes and the HD_SET_BUTTON_STATE branch of the handler
         * reads. Both sides must use the same key, or getBoolean falls back to false and every
         * button is disabled.
         */
        const val ACTION_KEY_VALUE: String = "ActionKeyValue"
        const val PROPERTY_REG_ID: String = "registration_id"

        const val SENDER_ID: String = "<SENDER_ID>"

        const val MAIN_ACTIVITY: String = "MainActivity"

        const val TYPE_FCM: String = "fcm"
    }

    /**
     * Holds the request code chosen by the last lock, save or off tap. It is set before the
     * confirm dialog is shown and read with !! when confirm is pressed. A second tap before
     * confirming overwrites it, and the dialog then sends the newer value.
     */
    var selectStatus: Int? = null

    /**
     * Each setClientCondition call creates a new loader and keeps only the newest one. The
     * handler, lockerPush and nothing else dismiss it, through this reference.
     */
    private var loadingDialog: ProgressDialog? = null
    /**
     * True from a successful requestLocker send until the request is finished by lockerPush (if a
     * push arrives) or by the delayed HD_START_PC_LOCK message. While it is true, a push counts as
     * the answer to this screen's own request.
     */
    private var flag: Boolean = false
    /**
     * Set by lockerPush when a push finishes the pending request first. The next HD_START_PC_LOCK
     * then only clears this flag, so the buttons are not re-enabled, the loader is not dismissed
     * and the status is not refreshed a second time.
     */
    private var pushFlag: Boolean = false


    /**
     * Both the PC name and the status below are read from app.pcList at app.selectedPcIndex!!. A
     * null index throws here before any view is wired up.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout must be set before any findViewById call below, or those lookups return null
        // and the !!-free calls fail.
        setContentView(R.layout.activity_main)

        // set pc name
        findViewById<TextView>(R.id.state_textview_name).text = app.pcList[app.selectedPcIndex!!].name

        // This enables all three buttons, but setMainPcStatus runs right after and sets each
        // button's enabled state again for the cached status. The status branch therefore decides
        // the final state. For example, status 3 leaves all three disabled.
        setAllBtEnable(true)

        // pc 상태변화에 따른 버튼 enable, disable
        setMainPcStatus()

        // click listener
        findViewById<Button>(R.id.state_button_computer).setOnClickListener(this)
        findViewById<Button>(R.id.state_button_pc_lock).setOnClickListener(this)
        findViewById<Button>(R.id.state_button_pc_save).setOnClickListener(this)
        findViewById<Button>(R.id.state_button_pc_off).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.state_linearlayout_history).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.state_linearlayout_setting).setOnClickListener(this)
    }

    /**
     * One listener serves all six views. The dialog is built fresh on every click, even for the
     * list, history and setting views, which never show it.
     */
    override fun onClick(v: View?) {
        val dialogBuilder = OfficeKeeperDialog.Builder(this)
        val customAlertDialog = dialogBuilder.create()

        // Touching outside does not close the dialog, so the user must choose confirm or cancel.
        // Cancel is the only path in the dialog that re-enables the buttons without sending a
        // request.
        customAlertDialog.setCanceledOnTouchOutside(false)
        // when(v) compares v with a new findViewById result for each branch. The comparison uses
        // View equality, so only the exact view instance in this layout matches, and a null v
        // matches no branch.
        when (v) {
            findViewById<Button>(R.id.state_button_computer) -> {
                // PC 리스트 버튼
                val intent = Intent(this, PCListDialog::class.java)
                // The list dialog's result is read in onActivityResult under PC_DIALOG. Its choice
                // arrives through app, not through the intent data.
                startActivityForResult(intent, PC_DIALOG)
                // The fade transition has to follow startActivityForResult directly so that it
                // applies to the launch that was just started.
                overridePendingTransition(R.anim.faid_in, R.anim.faid_out)
            }
            // Lock toggles on the cached status. For example, status 1 leads to code 2 with the
            // lock-request text, while status 2 leads to code 1 with the unlock text. The status
            // used is the local copy in app.pcList, which can be older than the server's until
            // resetPcStatus refreshes it.
            findViewById<Button>(R.id.state_button_pc_lock) -> {
                // PC lock
                val status = app.pcList[app.selectedPcIndex!!].status

                when (status) {
                    // Like save and off, a status without a dialog of its own sends the button's
                    // request: here the lock request (2).
                    0 -> {
                        // Status 0 shows the same message (main_msg_txt5) that save and off use
                        // for status 0. Only the title differs between the three buttons.
                        selectStatus = 2
                        dialogBuilder.setTitle(R.string.state_text1)
                                .setMessage(R.string.main_msg_txt5)
                                .setPositiveButton(R.string.confirm, DialogInterface.OnClickListener { dialog, which ->
                                    customAlertDialog.dismiss()

                                    // The network check runs only when confirm is pressed, not
                                    // when the dialog opens. When offline, only a toast appears:
                                    // no loader is shown, no request goes out, and the buttons
                                    // stay as they were.
                                    if (app.isNetworkConnected(this)) {
                                        setClientCondition(selectStatus!!)
                                    } else {
                                        Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show()
                                    }
                                })
                                .setNegativeButton(R.string.cancel, { dialog, which ->
                                    customAlertDialog.dismiss()
                                    // Cancel enables all three buttons whatever the status. This
                                    // can enable buttons that setMainPcStatus disabled for
                                    // statuses such as 3 or 4, until the next redraw.
                                    setAllBtEnable(true)
                                })
                        customAlertDialog.show()
                    }
                    // Status 1 is shown by setMainPcStatus with the unlock background. Tapping
                    // lock here asks for code 2.
                    1 -> {
                        // 사용중
                        selectStatus = 2
                        dialogBuilder.setTitle(R.string.main_pc_lock_req)
                                .setMessage(R.string.main_msg_txt2)
                                .setPositiveButton(R.string.confirm, DialogInterface.OnClickListener { dialog, which ->
                                    customAlertDialog.dismiss()

                                    if (app.isNetworkConnected(this)) {
                                        setClientCondition(selectStatus!!)
                                    } else {
                                        Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show()
                                    }
                                })
                                .setNegativeButton(R.string.cancel, { dialog, which ->
                                    customAlertDialog.dismiss()
                                    setAllBtEnable(true)
                                })
                        customAlertDialog.show()
                    }
                    // Status 2 is the opposite case: it asks for code 1 with the same unlock title
                    // and text as statuses 6, 7 and 11 below.
                    2 -> {
                        // 잠김
                        selectStatus = 1
                        dialogBuilder.setTitle(R.string.main_pc_unlock)
                                .setMessage(R.string.main_msg_txt1)
                                .setPositiveButton(R.string.confirm, DialogInterface.OnClickListener { dialog, which ->
                                    customAlertDialog.dismiss()

                                    if (app.isNetworkConnected(this)) {
                                        setClientCondition(selectStatus!!)
                                    } else {
                                        Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show()
                                    }
                                })
                                .setNegativeButton(R.string.cancel, { dialog, which ->
                                    customAlertDialog.dismiss()
                                    setAllBtEnable(true)
                                })
                        customAlertDialog.show()
                    }
                    // Statuses 6, 7 and 11 share the unlock request (code 1) with status 2.
                    // setMainPcStatus disables the buttons for 6 and 7, so this branch runs only
                    // after something has enabled them again, such as cancel or the handler.
                    6, 7, 11 -> {
                        selectStatus = 1
                        dialogBuilder.setTitle(R.string.main_pc_unlock)
                                .setMessage(R.string.main_msg_txt1)
                                .setPositiveButton(R.string.confirm, DialogInterface.OnClickListener { dialog, which ->
                                    customAlertDialog.dismiss()

                                    if (app.isNetworkConnected(this)) {
                                        setClientCondition(selectStatus!!)
                                    } else {
                                        Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show()
                                    }
                                })
                                .setNegativeButton(R.string.cancel, { dialog, which ->
                                    customAlertDialog.dismiss()
                                    setAllBtEnable(true)
                                })
                        customAlertDialog.show()
                    }
                    else -> {
                        // Every other status, for example 3, 4, 8 or an unknown code, sends code 2
                        // with main_msg_txt7.
                        selectStatus = 2
                        dialogBuilder.setTitle(R.string.state_text1)
                                .setMessage(R.string.main_msg_txt7)
                                .setPositiveButton(R.string.confirm, DialogInterface.OnClickListener { dialog, which ->
                                    customAlertDialog.dismiss()

                                    if (app.isNetworkConnected(this)) {
                                        setClientCondition(selectStatus!!)
                                    } else {
                                        Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show()
                                    }
                                })
                                .setNegativeButton(R.string.cancel, { dialog, which ->
                                    customAlertDialog.dismiss()
                                    setAllBtEnable(true)
                                })
                        customAlertDialog.show()
                    }
                }
            }
            // Save always sends code 3. The status only chooses the message: 0 shows txt5, 3, 4, 6
            // and 7 show txt1, and anything else shows txt4.
            findViewById<Button>(R.id.state_button_pc_save) -> {
                // PC Save
                when (app.pcList[app.selectedPcIndex!!].status) {
                    0 -> {
                        selectStatus = 3
                        dialogBuilder.setTitle(R.string.state_text2)
                                .setMessage(R.string.main_msg_txt5)
                                .setPositiveButton(R.string.confirm, DialogInterface.OnClickListener { dialog, which ->
                                    customAlertDialog.dismiss()

                                    if (app.isNetworkConnected(this)) {
                                        setClientCondition(selectStatus!!)
                                    } else {
                                        Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show()
                                    }
                                })
                                .setNegativeButton(R.string.cancel, { dialog, which ->
                                    customAlertDialog.dismiss()
                                    setAllBtEnable(true)
                                })
                        customAlertDialog.show()
                    }
                    // These four statuses are also the ones setMainPcStatus disables the buttons
                    // for. This message appears only if the buttons were enabled again afterwards.
                    3, 4,
                    6, 7 -> {
                        selectStatus = 3
                        dialogBuilder.setTitle(R.string.state_text2)
                                .setMessage(R.string.main_msg_txt1)
                                .setPositiveButton(R.string.confirm, DialogInterface.OnClickListener { dialog, which ->
                                    customAlertDialog.dismiss()

                                    if (app.isNetworkConnected(this)) {
                                        setClientCondition(selectStatus!!)
                                    } else {
                                        Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show()
                                    }
                                })
                                .setNegativeButton(R.string.cancel, { dialog, which ->
                                    customAlertDialog.dismiss()
                                    setAllBtEnable(true)
                                })
                        customAlertDialog.show()
                    }

                    else -> {
                        selectStatus = 3
                        dialogBuilder.setTitle(R.string.state_text2)
                                .setMessage(R.string.main_msg_txt4)
                                .setPositiveButton(R.string.confirm, DialogInterface.OnClickListener { dialog, which ->
                                    customAlertDialog.dismiss()

                                    if (app.isNetworkConnected(this)) {
                                        setClientCondition(selectStatus!!)
                                    } else {
                                        Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show()
                                    }
                                })
                                .setNegativeButton(R.string.cancel, { dialog, which ->
                                    customAlertDialog.dismiss()
                                    setAllBtEnable(true)
                                })
                        customAlertDialog.show()
                    }
                }
            }
            // Off always sends code 4, using the same status groups as save: 0 shows txt5, 3, 4, 6
            // and 7 show txt8, and anything else shows txt3.
            findViewById<Button>(R.id.state_button_pc_off) -> {
                // PC Off
                when (app.pcList[app.selectedPcIndex!!].status) {
                    0 -> {
                        selectStatus = 4
                        dialogBuilder.setTitle(R.string.state_text3)
                                .setMessage(R.string.main_msg_txt5)
                                .setPositiveButton(R.string.confirm, DialogInterface.OnClickListener { dialog, which ->
                                    customAlertDialog.dismiss()

                                    if (app.isNetworkConnected(this)) {
                                        setClientCondition(selectStatus!!)
                                    } else {
                                        Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show()
                                    }
                                })
                                .setNegativeButton(R.string.cancel, { dialog, which ->
                                    customAlertDialog.dismiss()
                                    setAllBtEnable(true)
                                })
                        customAlertDialog.show()
                    }
                    // Same status group as the save button, but with its own message
                    // (main_msg_txt8).
                    3, 4,
                    6, 7 -> {
                        selectStatus = 4
                        dialogBuilder.setTitle(R.string.state_text3)
                                .setMessage(R.string.main_msg_txt8)
                                .setPositiveButton(R.string.confirm, DialogInterface.OnClickListener { dialog, which ->
                                    customAlertDialog.dismiss()

                                    if (app.isNetworkConnected(this)) {
                                        setClientCondition(selectStatus!!)
                                    } else {
                                        Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show()
                                    }
                                })
                                .setNegativeButton(R.string.cancel, { dialog, which ->
                                    customAlertDialog.dismiss()
                                    setAllBtEnable(true)
                                })

                        customAlertDialog.show()

                    }

                    else -> {
                        selectStatus = 4
                        dialogBuilder.setTitle(R.string.state_text3)
                                .setMessage(R.string.main_msg_txt3)
                                .setPositiveButton(R.string.confirm, DialogInterface.OnClickListener { dialog, which ->
                                    customAlertDialog.dismiss()

                                    if (app.isNetworkConnected(this)) {
                                        setClientCondition(selectStatus!!)
                                    } else {
                                        Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show()
                                    }
                                })
                                .setNegativeButton(R.string.cancel, { dialog, which ->
                                    customAlertDialog.dismiss()
                                    setAllBtEnable(true)
                                })
                        customAlertDialog.show()
                    }
                }
            }
            // The history screen is started for a result under PC_HISTORY. onActivityResult has no
            // branch for that code, so returning from it changes nothing here, apart from the
            // refresh in onRestart.
            findViewById<LinearLayout>(R.id.state_linearlayout_history) -> {
                // History Tab
                val historyIntent = Intent(this, HistoryActivity::class.java)
                startActivityForResult(historyIntent, PC_HISTORY)
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left)
            }
            // Same as history, under PC_SETTING: any result is ignored, and the refresh on return
            // comes from onRestart.
            findViewById<LinearLayout>(R.id.state_linearlayout_setting) -> {
                // Setting Tab
                val settingIntent = Intent(this, SettingActivity::class.java)
                startActivityForResult(settingIntent, PC_SETTING)
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left)
            }
        }
    }

    /**
     * Handles a push in two ways, decided by flag. If this screen sent a request that is still
     * pending, the push finishes it. Otherwise the push selects the PC named by app.pushPcId and
     * refreshes it. msg, value and product are not read here.
     */
    override fun lockerPush(msg: String, value: String, product: Int) {
        // Clearing flag first means a second push during the same request takes the else branch
        // and does not count as a second completion.
        if (flag) {
            flag = false
            sendActionMsg(true)
            // The HD_START_PC_LOCK already queued by setClientCondition will still fire. With
            // pushFlag set, the handler only clears it on that message and does nothing else.
            pushFlag = true

            loadingDialog?.dismiss()

            if (app.isNetworkConnected(this)) resetPcStatus()
            else Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show()
        } else {
            // This branch runs with no pending request, and also after the delayed message has
            // already cleared flag. In both cases the push is treated as news about the PC whose
            // id is in app.pushPcId.
            if (app.isNetworkConnected(this)) {
                // Finds the index whose id equals pushPcId. If ids repeat, the last match
                // wins. A null pushPcId never matches and leaves index at -1.
                val pcCount = app.pcList.size
                var index = -1
                // If pcList is empty the range 0..-1 is empty, so index stays -1 and no selection
                // changes.
                for (i in 0..pcCount - 1) {
                    val id = app.pcList[i].id
                    val selectedPcId = app.pushPcId
                    if (selectedPcId != null && id == selectedPcId) index = i
                }
                // For example, with ids [5, 9, 12] and pushPcId 9, index is 1. The selected flags
                // become "false", "true", "false", selectedPcIndex becomes 1, and SELECTPC is
                // saved as 9. The name TextView is not updated in this path.
                if (index != -1) {
                    val pcListSize = app.pcList.size
                    for (i in 0..pcListSize - 1) {
                        if (i == index) {
                            app.pcList[i].selected = "true"
                        } else {
                            app.pcList[i].selected = "false"
                        }
                    }
                    // Setting this before resetPcStatus makes the refresh below fetch the pushed
                    // PC rather than the one selected before.
                    app.selectedPcIndex = index
                    // SELECTPC keeps the PC id, not the list index, so it
                    // stays valid if the list is reordered.
                    val prefs = getSharedPreferences("pref", MODE_PRIVATE)
                    val editor: SharedPreferences.Editor = prefs.edit()
                    editor.putInt("SELECTPC", app.pcList[index].id)
                    editor.apply()
                }
                // This runs even when no id matched, and then refreshes the PC that was already
                // selected.
                resetPcStatus()
            } else {
                Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Posts the button state through handler instead of changing the views directly. The redraw
     * then runs on the handler's looper, and a call made from a callback thread is still applied
     * on that looper.
     */
    private fun sendActionMsg(check: Boolean) {
        val msg = handler.obtainMessage(HD_SET_BUTTON_STATE)
        val bundle = Bundle()
        bundle.putBoolean(ACTION_KEY_VALUE, check)
        msg.data = bundle
        handler.sendMessage(msg)
    }

    /**
     * Only the enabled state changes here. Backgrounds stay as they are, so callers that also need
     * the inactive or active images set them separately, as the handler does.
     */
    private fun setAllBtEnable(enable: Boolean) {
        findViewById<Button>(R.id.state_button_pc_lock).setEnabled(enable)
        findViewById<Button>(R.id.state_button_pc_save).setEnabled(enable)
        findViewById<Button>(R.id.state_button_pc_off).setEnabled(enable)
    }

    /**
     * Redraws from the cached status without contacting the server. Statuses 1, 2 and 11 enable
     * all three buttons. 3, 4, 6, 7 and 8 disable them with inactive images. Any other code,
     * including 0, 5, 9 and 10, falls to the else branch with pc_status9 and disabled buttons.
     */
    private fun setMainPcStatus() {
        when (app.pcList[app.selectedPcIndex!!].status) {

            // Status 1 is the only status that gets the unlock image on the lock button. 2 and 11
            // get the lock image.
            1 -> {
                // 표시
                findViewById<TextView>(R.id.state_textview_pcstate).setText(fromHtml(getString(R.string.pc_status1)))
                // Button
                findViewById<Button>(R.id.state_button_pc_lock).setEnabled(true)
                findViewById<Button>(R.id.state_button_pc_save).setEnabled(true)
                findViewById<Button>(R.id.state_button_pc_off).setEnabled(true)

                findViewById<Button>(R.id.state_button_pc_lock).setBackgroundResource(R.drawable.btn_unlock)
                findViewById<Button>(R.id.state_button_pc_save).setBackgroundResource(R.drawable.btn_close_save_lock_selector)
                findViewById<Button>(R.id.state_button_pc_off).setBackgroundResource(R.drawable.btn_off_selector)
            }
            2 -> {
                // 표시
                findViewById<TextView>(R.id.state_textview_pcstate).setText(fromHtml(getString(R.string.pc_status2)))
                // Button
                findViewById<Button>(R.id.state_button_pc_lock).setEnabled(true)
                findViewById<Button>(R.id.state_button_pc_save).setEnabled(true)
                findViewById<Button>(R.id.state_button_pc_off).setEnabled(true)

                findViewById<Button>(R.id.state_button_pc_lock).setBackgroundResource(R.drawable.btn_lock)
                findViewById<Button>(R.id.state_button_pc_save).setBackgroundResource(R.drawable.btn_close_save_lock_selector)
                findViewById<Button>(R.id.state_button_pc_off).setBackgroundResource(R.drawable.btn_off_selector)
            }
            // From status 3 to 8 the branches differ only in the text shown. All of them disable
            // the buttons and use the inactive images.
            3 -> {
                // 표시
                findViewById<TextView>(R.id.state_textview_pcstate).setText(fromHtml(getString(R.string.pc_status3)))
                // Button
                findViewById<Button>(R.id.state_button_pc_lock).setEnabled(false)
                findViewById<Button>(R.id.state_button_pc_save).setEnabled(false)
                findViewById<Button>(R.id.state_button_pc_off).setEnabled(false)

                findViewById<Button>(R.id.state_button_pc_lock).setBackgroundResource(R.drawable.btn_lock_inactive)
                findViewById<Button>(R.id.state_button_pc_save).setBackgroundResource(R.drawable.btn_save_inactive)
                findViewById<Button>(R.id.state_button_pc_off).setBackgroundResource(R.drawable.btn_off_inactive)
            }
            4 -> {
                // 표시
                findViewById<TextView>(R.id.state_textview_pcstate).setText(fromHtml(getString(R.string.pc_status4)))
                // Button
                findViewById<Button>(R.id.state_button_pc_lock).setEnabled(false)
                findViewById<Button>(R.id.state_button_pc_save).setEnabled(false)
                findViewById<Button>(R.id.state_button_pc_off).setEnabled(false)

                findViewById<Button>(R.id.state_button_pc_lock).setBackgroundResource(R.drawable.btn_lock_inactive)
                findViewById<Button>(R.id.state_button_pc_save).setBackgroundResource(R.drawable.btn_save_inactive)
                findViewById<Button>(R.id.state_button_pc_off).setBackgroundResource(R.drawable.btn_off_inactive)
            }
            6 -> {
                // 표시
                findViewById<TextView>(R.id.state_textview_pcstate).setText(fromHtml(getString(R.string.pc_status5)))
                // Button
                findViewById<Button>(R.id.state_button_pc_lock).setEnabled(false)
                findViewById<Button>(R.id.state_button_pc_save).setEnabled(false)
                findViewById<Button>(R.id.state_button_pc_off).setEnabled(false)

                findViewById<Button>(R.id.state_button_pc_lock).setBackgroundResource(R.drawable.btn_lock_inactive)
                findViewById<Button>(R.id.state_button_pc_save).setBackgroundResource(R.drawable.btn_save_inactive)
                findViewById<Button>(R.id.state_button_pc_off).setBackgroundResource(R.drawable.btn_off_inactive)
            }
            7 -> {
                // 표시
                findViewById<TextView>(R.id.state_textview_pcstate).setText(fromHtml(getString(R.string.pc_status6)))
                // Button
                findViewById<Button>(R.id.state_button_pc_lock).setEnabled(false)
                findViewById<Button>(R.id.state_button_pc_save).setEnabled(false)
                findViewById<Button>(R.id.state_button_pc_off).setEnabled(false)

                findViewById<Button>(R.id.state_button_pc_lock).setBackgroundResource(R.drawable.btn_lock_inactive)
                findViewById<Button>(R.id.state_button_pc_save).setBackgroundResource(R.drawable.btn_save_inactive)
                findViewById<Button>(R.id.state_button_pc_off).setBackgroundResource(R.drawable.btn_off_inactive)
            }
            // Here status 8 is drawn like the other disabled states, with pc_status7.
            // setButtonStatus instead passes status 8 to the subclass's setSafeMode.
            8 -> {
                // 표시
                findViewById<TextView>(R.id.state_textview_pcstate).text = fromHtml(getString(R.string.pc_status7))
                // Button
                findViewById<Button>(R.id.state_button_pc_lock).setEnabled(false)
                findViewById<Button>(R.id.state_button_pc_save).setEnabled(false)
                findViewById<Button>(R.id.state_button_pc_off).setEnabled(false)

                findViewById<Button>(R.id.state_button_pc_lock).setBackgroundResource(R.drawable.btn_lock_inactive)
                findViewById<Button>(R.id.state_button_pc_save).setBackgroundResource(R.drawable.btn_save_inactive)
                findViewById<Button>(R.id.state_button_pc_off).setBackgroundResource(R.drawable.btn_off_inactive)
            }
            // Status 11 shows its own text (pc_status8) but uses the same active buttons and
            // images as status 2.
            11 -> {
                findViewById<TextView>(R.id.state_textview_pcstate).text = fromHtml(getString(R.string.pc_status8))

                findViewById<Button>(R.id.state_button_pc_lock).setEnabled(true)
                findViewById<Button>(R.id.state_button_pc_save).setEnabled(true)
                findViewById<Button>(R.id.state_button_pc_off).setEnabled(true)

                findViewById<Button>(R.id.state_button_pc_lock).setBackgroundResource(R.drawable.btn_lock)
                findViewById<Button>(R.id.state_button_pc_save).setBackgroundResource(R.drawable.btn_close_save_lock_selector)
                findViewById<Button>(R.id.state_button_pc_off).setBackgroundResource(R.drawable.btn_off_selector)
            }
            else -> {
                // This fallback covers every code not listed, including 0, which onClick still
                // treats as a separate case.
                findViewById<TextView>(R.id.state_textview_pcstate).text = fromHtml(getString(R.string.pc_status9))

                findViewById<Button>(R.id.state_button_pc_lock).setEnabled(false)
                findViewById<Button>(R.id.state_button_pc_save).setEnabled(false)
                findViewById<Button>(R.id.state_button_pc_off).setEnabled(false)

                findViewById<Button>(R.id.state_button_pc_lock).setBackgroundResource(R.drawable.btn_lock_inactive)
                findViewById<Button>(R.id.state_button_pc_save).setBackgroundResource(R.drawable.btn_save_inactive)
                findViewById<Button>(R.id.state_button_pc_off).setBackgroundResource(R.drawable.btn_off_inactive)
            }
        }
    }

    /**
     * The handler is bound to the looper of the thread that creates the activity. It handles the
     * two HD_ codes and returns false for any other what, so such messages are left to the
     * Handler's own handleMessage.
     */
    private val handler: Handler = Handler(object : Handler.Callback {
        override fun handleMessage(msg: Message): Boolean {
            when (msg.what) {
                // This message comes from setClientCondition: 7 seconds after a successful send,
                // or at once after a non-session error.
                HD_START_PC_LOCK -> {
                    // A push already finished this request. Clearing the flag here absorbs this
                    // one delayed message, so pushFlag does not block the next request.
                    if (pushFlag) {
                        pushFlag = false
                    } else if (!pushFlag) {
                        // No push arrived in time. The buttons are re-enabled, flag is cleared so
                        // a late push takes lockerPush's other branch, the loader is closed, and
                        // the status is refreshed when online.
                        sendActionMsg(true)
                        flag = false

                        loadingDialog?.dismiss()
                        if (app.isNetworkConnected(this@AbstractMainActivity))
                            resetPcStatus()
                    } else {
                        loadingDialog?.dismiss()
                    }
                }
                // When check is false, all three buttons are disabled and given the inactive
                // images. When it is true, all three are enabled whatever the status, and the next
                // setButtonStatus call narrows that again.
                HD_SET_BUTTON_STATE -> {
                    val check = msg.data.getBoolean(ACTION_KEY_VALUE)

                    setAllBtEnable(check)

                    if (check) {
                        findViewById<Button>(R.id.state_button_pc_save).setBackgroundResource(R.drawable.btn_close_save_lock_selector)
                        findViewById<Button>(R.id.state_button_pc_off).setBackgroundResource(R.drawable.btn_off_selector)
                        // With the buttons enabled, the lock image follows the status: 1 gets
                        // unlock, 2 and 11 get lock, and any other status keeps its current lock
                        // image.
                        when (app.pcList[app.selectedPcIndex!!].status) {
                            1 -> {
                                // 사용중
                                findViewById<Button>(R.id.state_button_pc_lock).setBackgroundResource(R.drawable.btn_unlock)
                            }
                            2 -> {
                                // 잠김
                                findViewById<Button>(R.id.state_button_pc_lock).setBackgroundResource(R.drawable.btn_lock)
                            }
                            11 -> {
                                findViewById<Button>(R.id.state_button_pc_lock).setBackgroundResource(R.drawable.btn_lock)
                            }
                            else -> {
                                // 사용중, 잠김 이외 상태
                            }
                        }
                    } else {
                        findViewById<Button>(R.id.state_button_pc_save).setBackgroundResource(R.drawable.btn_save_inactive)
                        findViewById<Button>(R.id.state_button_pc_off).setBackgroundResource(R.drawable.btn_off_inactive)
                        findViewById<Button>(R.id.state_button_pc_lock).setBackgroundResource(R.drawable.btn_lock_inactive)
                    }
                }
                else -> return false
            }
            // Returning true marks the two HD_ messages as handled.
            return true
        }
    })

    /**
     * Redraws from the cached status after resetPcStatus has written the server's value. The first
     * when sets only the lock image for 1, 2 and 11. The second sets the text, the enabled state
     * and all images, so its branches decide the result.
     */
    fun setButtonStatus() {
        // 메인화면의 잠금버튼 ui 변경
        val status = app.pcList[app.selectedPcIndex!!].status
        when (status) {
            1 -> {
                findViewById<Button>(R.id.state_button_pc_lock).setBackgroundResource(R.drawable.btn_unlock)
            }
            2, 11 -> {
                findViewById<Button>(R.id.state_button_pc_lock).setBackgroundResource(R.drawable.btn_lock)
            }
            // 그 외 상태는 이미지 변경 없음.
        }

        // 표시
        when (status) {
            // The status groups match setMainPcStatus, except for status 8, which is handed to
            // setSafeMode below.
            1 -> {
                findViewById<TextView>(R.id.state_textview_pcstate).text = fromHtml(getString(R.string.pc_status1))

                // Button
                findViewById<Button>(R.id.state_button_pc_lock).setEnabled(true)
                findViewById<Button>(R.id.state_button_pc_save).setEnabled(true)
                findViewById<Button>(R.id.state_button_pc_off).setEnabled(true)

                findViewById<Button>(R.id.state_button_pc_lock).setBackgroundResource(R.drawable.btn_unlock)
                findViewById<Button>(R.id.state_button_pc_save).setBackgroundResource(R.drawable.btn_close_save_lock_selector)
                findViewById<Button>(R.id.state_button_pc_off).setBackgroundResource(R.drawable.btn_off_selector)
            }
            2 -> {
                findViewById<TextView>(R.id.state_textview_pcstate).text = fromHtml(getString(R.string.pc_status2))

                // Button
                findViewById<Button>(R.id.state_button_pc_lock).setEnabled(true)
                findViewById<Button>(R.id.state_button_pc_save).setEnabled(true)
                findViewById<Button>(R.id.state_button_pc_off).setEnabled(true)

                findViewById<Button>(R.id.state_button_pc_lock).setBackgroundResource(R.drawable.btn_lock)
                findViewById<Button>(R.id.state_button_pc_save).setBackgroundResource(R.drawable.btn_close_save_lock_selector)
                findViewById<Button>(R.id.state_button_pc_off).setBackgroundResource(R.drawable.btn_off_selector)
            }
            3 -> {
                findViewById<TextView>(R.id.state_textview_pcstate).text = fromHtml(getString(R.string.pc_status3))

                // Button
                findViewById<Button>(R.id.state_button_pc_lock).setEnabled(false)
                findViewById<Button>(R.id.state_button_pc_save).setEnabled(false)
                findViewById<Button>(R.id.state_button_pc_off).setEnabled(false)

                findViewById<Button>(R.id.state_button_pc_lock).setBackgroundResource(R.drawable.btn_lock_inactive)
                findViewById<Button>(R.id.state_button_pc_save).setBackgroundResource(R.drawable.btn_save_inactive)
                findViewById<Button>(R.id.state_button_pc_off).setBackgroundResource(R.drawable.btn_off_inactive)
            }
            4 -> {
                findViewById<TextView>(R.id.state_textview_pcstate).text = fromHtml(getString(R.string.pc_status4))

                // Button
                findViewById<Button>(R.id.state_button_pc_lock).setEnabled(false)
                findViewById<Button>(R.id.state_button_pc_save).setEnabled(false)
                findViewById<Button>(R.id.state_button_pc_off).setEnabled(false)

                findViewById<Button>(R.id.state_button_pc_lock).setBackgroundResource(R.drawable.btn_lock_inactive)
                findViewById<Button>(R.id.state_button_pc_save).setBackgroundResource(R.drawable.btn_save_inactive)
                findViewById<Button>(R.id.state_button_pc_off).setBackgroundResource(R.drawable.btn_off_inactive)
            }
            6 -> {
                findViewById<TextView>(R.id.state_textview_pcstate).text = fromHtml(getString(R.string.pc_status5))

                // Button
                findViewById<Button>(R.id.state_button_pc_lock).setEnabled(false)
                findViewById<Button>(R.id.state_button_pc_save).setEnabled(false)
                findViewById<Button>(R.id.state_button_pc_off).setEnabled(false)

                findViewById<Button>(R.id.state_button_pc_lock).setBackgroundResource(R.drawable.btn_lock_inactive)
                findViewById<Button>(R.id.state_button_pc_save).setBackgroundResource(R.drawable.btn_save_inactive)
                findViewById<Button>(R.id.state_button_pc_off).setBackgroundResource(R.drawable.btn_off_inactive)
            }
            7 -> {
                findViewById<TextView>(R.id.state_textview_pcstate).text = fromHtml(getString(R.string.pc_status6))

                // Button
                findViewById<Button>(R.id.state_button_pc_lock).setEnabled(false)
                findViewById<Button>(R.id.state_button_pc_save).setEnabled(false)
                findViewById<Button>(R.id.state_button_pc_off).setEnabled(false)

                findViewById<Button>(R.id.state_button_pc_lock).setBackgroundResource(R.drawable.btn_lock_inactive)
                findViewById<Button>(R.id.state_button_pc_save).setBackgroundResource(R.drawable.btn_save_inactive)
                findViewById<Button>(R.id.state_button_pc_off).setBackgroundResource(R.drawable.btn_off_inactive)
            }
            // setSafeMode is abstract, so each subclass decides what status 8 looks like. This
            // branch changes no text or buttons itself.
            8 -> setSafeMode()
            11 -> {
                findViewById<TextView>(R.id.state_textview_pcstate).text = fromHtml(getString(R.string.pc_status8))

                // Button
                findViewById<Button>(R.id.state_button_pc_lock).setEnabled(true)
                findViewById<Button>(R.id.state_button_pc_save).setEnabled(true)
                findViewById<Button>(R.id.state_button_pc_off).setEnabled(true)

                findViewById<Button>(R.id.state_button_pc_lock).setBackgroundResource(R.drawable.btn_lock)
                findViewById<Button>(R.id.state_button_pc_save).setBackgroundResource(R.drawable.btn_close_save_lock_selector)
                findViewById<Button>(R.id.state_button_pc_off).setBackgroundResource(R.drawable.btn_off_selector)
            }
            else -> {
                // Unknown codes, and status 0 set by the yesNo "N" path in resetPcStatus, end here
                // with pc_status9 and disabled buttons.
                findViewById<TextView>(R.id.state_textview_pcstate).text = fromHtml(getString(R.string.pc_status9))

                // Button
                findViewById<Button>(R.id.state_button_pc_lock).setEnabled(false)
                findViewById<Button>(R.id.state_button_pc_save).setEnabled(false)
                findViewById<Button>(R.id.state_button_pc_off).setEnabled(false)

                findViewById<Button>(R.id.state_button_pc_lock).setBackgroundResource(R.drawable.btn_lock_inactive)
                findViewById<Button>(R.id.state_button_pc_save).setBackgroundResource(R.drawable.btn_save_inactive)
                findViewById<Button>(R.id.state_button_pc_off).setBackgroundResource(R.drawable.btn_off_inactive)
            }
        }
    }

    /**
     * Asks the server for the selected PC's condition. On success it writes the returned status
     * into app.pcList and redraws through setButtonStatus. app.clientCondition and selectedPcIndex
     * are dereferenced with !! when the call is built, so a null throws before anything is sent.
     */
    private fun resetPcStatus() {
        app.checkoutRequest.getClientCondition(
                type = "T215a0ZJZjJqSVdLVGxSQU1iMFlSaW5p",
                company = app.clientCondition?.companyId!!,
                member = app.clientCondition?.userId!!,
                pcId = app.pcList[app.selectedPcIndex!!].id)
                .enqueue(object : Callback<ClientConditionResponse> {
                    // On failure nothing is redrawn, and the cached status stays in place.
                    override fun onFailure(call: Call<ClientConditionResponse>, t: Throwable) {
                        // The callback can arrive after the activity has started finishing.
                        // Returning early avoids showing a toast for a screen that is closing.
                        if (isFinishing) {
                            return
                        }

                        // A failed DNS lookup gets the app's own network message. Any other
                        // Throwable shows its localized message.
                        Toast.makeText(this@AbstractMainActivity,
                                if (t is UnknownHostException) {
                                    getString(R.string.network_error)
                                } else {
                                    t.localizedMessage
                                },
                                Toast.LENGTH_SHORT)
                                .show()
                    }

                    // Retrofit delivers this callback for every HTTP reply.
                    override fun onResponse(call: Call<ClientConditionResponse>, response: Response<ClientConditionResponse>) {
                        // Retrofit gives a null body for a non-2xx reply, so the method returns
                        // and leaves the cached status and buttons untouched.
                        val body = response.body() ?: return

                        if (body.isSuccess()) {
                            // If the list is empty, the reply is ignored.
                            if (app.pcList.size > 0) {
                                // A "N" condition makes the screen send request code 0 through
                                // requestLocker, and only a successful reply from it sets the
                                // local status to 0. Any other value copies condition.status
                                // directly. A null status throws there.
                                if (body?.condition?.yesNo == "N") {
                                    // This uses the same credentials and ids as
                                    // setClientCondition, but it shows no loader and does not set
                                    // flag. Completing it schedules no HD_START_PC_LOCK message.
                                    ApiClient.requestLocker(
                                            userId = app.userId!!,
                                            password = app.password!!,
                                            type = "T215a0ZJZjJqSVdLVGxSQU1iMFlSaW5p",
                                            pushKey = app.pushKey ?: "",
                                            pcId = app.pcList[app.selectedPcIndex!!].id,
                                            force = 0,
                                            company = app.clientCondition?.companyId!!,
                                            member = app.clientCondition?.userId!!,
                                            job = { error, _ ->
                                                if (isFinishing) {
                                                    return@requestLocker
                                                }

                                                if (error != null) {
                                                    // A ServerException hands its message to
                                                    // onSessionExpired. Other errors only show a toast,
                                                    // and the status stays as it was.
                                                    if (error is ServerException) {
                                                        onSessionExpired(this@AbstractMainActivity, error.errorMessage)
                                                    } else {
                                                        Toast.makeText(this@AbstractMainActivity,
                                                                if (error is UnknownHostException) {
                                                                    getString(R.string.network_error)
                                                                } else {
                                                                    error?.localizedMessage
                                                                },
                                                                Toast.LENGTH_SHORT)
                                                                .show()
                                                    }
                                                } else {
                                                    // The local status becomes 0 without another fetch.
                                                    // setButtonStatus then draws it through its else
                                                    // branch.
                                                    app.pcList[app.selectedPcIndex!!].status = 0
                                                    setButtonStatus()
                                                }
                                            }
                                    )
                                } else {
                                    // The server's value replaces the cached one. For example, a
                                    // reply with status 2 leads setButtonStatus to show
                                    // pc_status2, enable all three buttons and use the lock image.
                                    app.pcList[app.selectedPcIndex!!].status = body?.condition?.status!!
                                    setButtonStatus()
                                }
                            }
                        }
                    }
                })
    }

    /**
     * Used only for request failures that are not a ServerException, right after HD_START_PC_LOCK
     * has been sent to close the loader.
     */
    private fun errorToast() {
        val errmsg: String = getString(R.string.server_access_denied)
        Toast.makeText(this, errmsg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Sends the chosen request code as force: 1 from statuses 2, 6, 7 and 11, 2 from any other, 3
     * for save and 4 for off. The loader stays up until the handler or a push closes it.
     */
    private fun setClientCondition(status: Int) {
        // The loader's content view is replaced after show().
        loadingDialog = ProgressDialog(this, R.style.AppDialog)
        loadingDialog?.show()
        loadingDialog?.setContentView(R.layout.loader)

        // force carries the request code chosen in onClick. The job callback receives an error, or
        // null on success. Its second argument is ignored.
        ApiClient.requestLocker(
                userId = app.userId!!,
                password = app.password!!,
                type = "T215a0ZJZjJqSVdLVGxSQU1iMFlSaW5p",
                pushKey = app.pushKey ?: "",
                pcId = app.pcList[app.selectedPcIndex!!].id,
                force = status,
                company = app.clientCondition?.companyId!!,
                member = app.clientCondition?.userId!!,
                job = { error, _ ->
                    if (isFinishing) {
                        return@requestLocker
                    }

                    if (error != null) {
                        // An expired session goes to onSessionExpired without closing the loader
                        // or re-enabling the buttons here.
                        if (error is ServerException) {
                            onSessionExpired(this@AbstractMainActivity, error.errorMessage)
                        } else {
                            // The message goes out at once with no delay. Because flag was not set
                            // for this attempt, the handler closes the loader, enables the buttons
                            // and refreshes immediately, unless pushFlag was left set.
                            handler.sendMessage(handler.obtainMessage(HD_START_PC_LOCK))
                            errorToast()
                        }
                    } else {
                        // flag must be set before the delayed message is queued. That way a push
                        // arriving during the 7 seconds is seen as completing this request.
                        flag = true
                        // 1000 * 7 is 7000 ms. If no push sets pushFlag in that time, the handler
                        // finishes the request itself. For example, a push at 3 s finishes the
                        // request, and at 7 s this message only clears pushFlag.
                        handler.sendMessageDelayed(handler.obtainMessage(HD_START_PC_LOCK), (1000 * 7).toLong())
                    }
                })
    }

    /**
     * Only PC_DIALOG results are handled here. History and setting results fall through with no
     * effect.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // requestCode - Result를 받는 Intent를 실행하면서 지정한 요청번호
        // resultCode - 새로 띄워졌던 액티비티가 종료되면서 보내준 결과 코드 (성공이나 실패)
        // data - 새로 띄워졌던 액티비티가 데이터를 가지고 있다면 그 데이터

        // Handling requests
        when (requestCode) {
        // PC 리스트(Dialog), PC 선택 했을 시
            PC_DIALOG -> {
                // Only a cancelled result is handled. The PC name is re-read from app, and a null
                // index gives a null name.
                if (resultCode == Activity.RESULT_CANCELED) {
                    findViewById<TextView>(R.id.state_textview_name).text = app.selectedPcIndex?.let { app.pcList[it].name }

                    // When online, the buttons are enabled and a server refresh starts. The
                    // refresh is asynchronous, so its redraw comes after setMainPcStatus below.
                    if (app.isNetworkConnected(this)) {
                        setAllBtEnable(true)
                        resetPcStatus()
                    } else
                        Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show()

                    // This redraws at once from the cached status of the newly selected PC. When
                    // resetPcStatus answers, setButtonStatus overwrites it with the server's
                    // value.
                    setMainPcStatus()
                }
            }
        }
    }

    /**
     * Refreshes the status whenever the activity comes back from being stopped, for example after
     * history or settings close. When offline, only a toast appears.
     */
    override fun onRestart() {
        super.onRestart()

        if (app.isNetworkConnected(this))
        resetPcStatus()
        else
        Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show()
    }

    /**
     * A LOGOUT value of "double" is changed to "true" as the activity finishes. Any other value,
     * and an unset key (read here as ""), is left as it is.
     */
    override fun finish() {
        super.finish()

        val prefs = getSharedPreferences("pref", MODE_PRIVATE)
        if (prefs.getString("LOGOUT", "") == "double") {
            val editor = prefs.edit()
            editor.putString("LOGOUT", "true")
            editor.apply()
        }
    }

    /**
     * Called only from setButtonStatus when the status is 8. The subclass alone draws that state.
     */
    abstract fun setSafeMode()
}
