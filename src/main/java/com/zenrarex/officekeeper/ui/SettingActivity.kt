/*
 * Shows the account and the selected PC's details, and lets the user go back, pick another PC,
 * switch auto-login and auto-start lock, set a lock time, or log out. Each view is filled from the
 * shared app object (pcList, selectedPcIndex, clientCondition) and from the "pref" shared
 * preferences. Three server calls (getLockRule, getClientCondition, setStartLock) read or change
 * the selected PC's entry in app.pcList and then redraw the matching views. Logging out, or
 * tapping a network action while offline, registers a preference listener and then writes LOGOUT
 * as "true", so the listener's key check opens LoginActivity in a cleared task. Child screens
 * report back through onActivityResult with the LOCK_TIME or PC_DIALOG codes, and a locker push
 * selects a PC again before both server reloads run.
 */
package com.zenrarex.officekeeper.ui

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.zenrarex.officekeeper.OfficeKeeperReceiverActivity
import com.zenrarex.officekeeper.R
import com.zenrarex.officekeeper.api.response.ClientConditionResponse
import com.zenrarex.officekeeper.api.response.LockRuleResponse
import com.zenrarex.officekeeper.api.response.ResultResponse
import com.zenrarex.officekeeper.api.response.StatusResponse
import com.zenrarex.officekeeper.api.CheckoutRequest
import java.net.UnknownHostException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 설정 화면<br/>
 */
class SettingActivity : OfficeKeeperReceiverActivity(), View.OnClickListener {

  /**
   * Set to true only when LockTimeActivity returns RESULT_OK; setAutoLockTime then waits 500 ms
   * before its request and clears the flag, and a cancelled lock-time screen clears it too.
   */
  private var isLockTime = false

  /**
   * Fills every view from state already held in app, so app.selectedPcIndex must be non-null and
   * inside pcList, and the !! and the index would throw otherwise.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_setting)

    findViewById<TextView>(R.id.setting_textview_version).text =
      packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA)?.versionName
    findViewById<TextView>(R.id.setting_textview_name).text = app.pcList[app.selectedPcIndex!!].name
    findViewById<TextView>(R.id.setting_textview_email).text = app.clientCondition?.email
    findViewById<TextView>(R.id.setting_textview_id).text = app.clientCondition?.id
    findViewById<TextView>(R.id.setting_textview_pcstate).let { setPcStatus(it) }
    // The switch shows on only when the stored string is exactly "true"; a missing key returns ""
    // and shows off.
    if (getSharedPreferences("pref", Context.MODE_PRIVATE).getString("AUTOLOGIN", "") == "true")
      findViewById<ImageButton>(R.id.setting_imagebutton_autologin).setBackgroundResource(R.drawable.btn_switch_on)
    else
      findViewById<ImageButton>(R.id.setting_imagebutton_autologin).setBackgroundResource(R.drawable.btn_switch_off)
    // Fills the lock-time text and the start-auto switch once the lock rule arrives from the
    // server.
    setAutoLockTime()

    findViewById<Button>(R.id.setting_button_prv).setOnClickListener(this)
    findViewById<Button>(R.id.setting_button_computer).setOnClickListener(this)
    findViewById<ImageButton>(R.id.setting_imagebutton_autologin).setOnClickListener(this)
    findViewById<Button>(R.id.setting_button_logout).setOnClickListener(this)
    findViewById<ImageButton>(R.id.setting_imagebutton_startauto).setOnClickListener(this)
    findViewById<RelativeLayout>(R.id.setting_relativelayout_timesetting).setOnClickListener(this)
  }

  /**
   * Compares the clicked view by reference with each looked-up view, so at most one branch runs
   * per click.
   */
  override fun onClick(v: View?) {
    if (v == findViewById<Button>(R.id.setting_button_prv)) {
      finish()
      overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right)

    } else if (v == findViewById<Button>(R.id.setting_button_computer)) {
      // Only RESULT_CANCELED from this dialog is handled, and it redraws the whole screen in
      // onActivityResult.
      startActivityForResult(Intent(this, PCListDialog::class.java), PC_DIALOG)
      overridePendingTransition(R.anim.faid_in, R.anim.faid_out)

    } else if (v == findViewById<ImageButton>(R.id.setting_imagebutton_autologin)) {
      // Flips the stored AUTOLOGIN value between "true" and "false"; a missing value counts as not
      // "true", so the first tap stores "true" and shows the switch on.
      val prefs = getSharedPreferences("pref", Context.MODE_PRIVATE)
      val editor = prefs.edit()
      if (prefs.getString("AUTOLOGIN", "") == "true") {
        findViewById<ImageButton>(R.id.setting_imagebutton_autologin).setBackgroundResource(R.drawable.btn_switch_off);
        editor.putString("AUTOLOGIN", "false");
        editor.apply();
      } else {
        findViewById<ImageButton>(R.id.setting_imagebutton_autologin).setBackgroundResource(R.drawable.btn_switch_on);
        editor.putString("AUTOLOGIN", "true");
        editor.apply();
      }

    } else if (v == findViewById<Button>(R.id.setting_button_logout)) {
      // Online, the server logout call runs first; offline, logoutIntent shows the network error
      // and goes straight to login.
      if (app.isNetworkConnected(this)) {
        app.checkoutRequest.logout("T215a0ZJZjJqSVdLVGxSQU1iMFlSaW5p", app.clientCondition?.companyId!!, app.clientCondition?.userId!!)
          .enqueue(object : Callback<ResultResponse> {
            override fun onResponse(call: Call<ResultResponse>, response: Response<ResultResponse>) {
              // Skips all view work once the screen is closing, because the reply can arrive after
              // finish().
              if (isFinishing) return
              val body = response.body()
              if (body != null && body.isSuccess) {
                // The listener is registered before LOGOUT is written below, so that write can
                // notify it and start LoginActivity in a new, cleared task.
                getSharedPreferences("pref", Context.MODE_PRIVATE)
                  .registerOnSharedPreferenceChangeListener { prefs, key ->
                    when (key) {
                      "LOGOUT" -> {
                        val intent = Intent(this@SettingActivity, LoginActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        startActivity(intent)
                        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right)
                      }
                    }
                  }

                val prefs = getSharedPreferences("pref", Context.MODE_PRIVATE)
                val editor = prefs.edit()
                editor.putString("LOGOUT", "true")
                editor.apply()
              }
            }

            override fun onFailure(call: Call<ResultResponse>, t: Throwable) {
              if (isFinishing) return
              // A host lookup failure shows the network_error string; any other failure shows the
              // throwable's own message.
              Toast.makeText(this@SettingActivity, if (t is UnknownHostException) getString(R.string.network_error) else t.localizedMessage, Toast.LENGTH_SHORT)
                .show()
            }
          });
      }
      else {
        logoutIntent()
      }

    } else if (v == findViewById<ImageButton>(R.id.setting_imagebutton_startauto)) {
      if (app.isNetworkConnected(this)) {
        // Example: a stored startAuto of "Y" sends "n" and shows the switch off; any other value
        // sends "y" and shows it on. The switch changes before the server answers, and
        // setStartLock puts it back on a call failure.
        val key = if (app.pcList[app.selectedPcIndex!!].startAuto == Y) {
          findViewById<ImageButton>(R.id.setting_imagebutton_startauto).setBackgroundResource(R.drawable.btn_switch_off)
          LOWERCASE_N

        } else {
          findViewById<ImageButton>(R.id.setting_imagebutton_startauto).setBackgroundResource(R.drawable.btn_switch_on)
          LOWERCASE_Y
        }
        setStartLock(key)
      }
      else {
        logoutIntent()
      }

    } else if (v == findViewById<RelativeLayout>(R.id.setting_relativelayout_timesetting)) {
      if(app.isNetworkConnected(this)) {
        // The result code of this screen decides isLockTime in onActivityResult.
        startActivityForResult(Intent(this, LockTimeActivity::class.java), LOCK_TIME)
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left)
      }
      else {
        logoutIntent()
      }
    }
  }

  /**
   * Re-selects the PC whose id equals pushPcId, using the last match. If none matches, the
   * selection and SELECTPC stay unchanged, but status and lock rule are still reloaded.
   */
  override fun lockerPush(msg: String, value: String, product: Int) {
    val lastPcIndex = app.pcList
        .indexOfLast { it.id == app.pushPcId }
    if (lastPcIndex != -1) {
      // Leaves exactly one entry marked "true", the matched one, and marks every other PC "false".
      app.pcList.forEachIndexed { i, pc ->
        if (i == lastPcIndex) pc.selected = "true"
        else pc.selected = "false"
      }
      app.selectedPcIndex = lastPcIndex

      val prefs = getSharedPreferences("pref", Context.MODE_PRIVATE)
      val editor = prefs.edit()
      // The preference stores the PC's id, not its index in pcList.
      editor.putInt("SELECTPC", app.pcList[lastPcIndex].id)
      editor.apply()
    }
    setPcStatusBar()
    setAutoLockTime()
  }

  /**
   * Only the LOCK_TIME and PC_DIALOG request codes are handled; other codes and result codes do
   * nothing here.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)

    when(requestCode) {
      LOCK_TIME -> {
        when(resultCode) {
          RESULT_OK -> {
            // With the flag set, setAutoLockTime sleeps 500 ms before asking for the lock rule,
            // and setPcStatusBar reloads lockTime from the server.
            isLockTime = true

            setAutoLockTime()
            setPcStatusBar()
          }
          RESULT_CANCELED -> {
            isLockTime = false

            setPcStatusBar()
          }
        }
      }
      PC_DIALOG -> {
        when(resultCode) {
          RESULT_CANCELED -> {
            // Repeats the view fill from onCreate, without adding listeners again, so the screen
            // shows whatever PC app.selectedPcIndex names now.
            findViewById<TextView>(R.id.setting_textview_version).text =
              packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA)?.versionName
            findViewById<TextView>(R.id.setting_textview_name).text = app.pcList[app.selectedPcIndex!!].name
            findViewById<TextView>(R.id.setting_textview_email).text = app.clientCondition?.email
            findViewById<TextView>(R.id.setting_textview_id).text = app.clientCondition?.id
            findViewById<TextView>(R.id.setting_textview_pcstate).let { setPcStatus(it) }
            if (getSharedPreferences("pref", Context.MODE_PRIVATE).getString("AUTOLOGIN", "") == "true")
              findViewById<ImageButton>(R.id.setting_imagebutton_autologin).setBackgroundResource(R.drawable.btn_switch_on)
            else
              findViewById<ImageButton>(R.id.setting_imagebutton_autologin).setBackgroundResource(R.drawable.btn_switch_off)
            setAutoLockTime()
          }
        }
      }
    }
  }

  /**
   * Reloads the PC status and name whenever the activity comes back from being stopped.
   */
  override fun onRestart() {
    super.onRestart()
    setPcStatusBar()
  }

  /**
   * Unlike the online logout path, this listener also finishes this activity before starting
   * LoginActivity; the network error toast is shown first.
   */
  private fun logoutIntent() {
    Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show()

    getSharedPreferences("pref", Context.MODE_PRIVATE)
      .registerOnSharedPreferenceChangeListener { prefs, key ->
        when (key) {
          "LOGOUT" -> {
            finish()
            val intent = Intent(this@SettingActivity, LoginActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right)
          }
        }
      }

    val prefs = getSharedPreferences("pref", Context.MODE_PRIVATE)
    val editor = prefs.edit()
    editor.putString("LOGOUT", "true")
    editor.apply()
  }

  /**
   * The 500 ms wait runs on the calling thread and only when isLockTime is set, and the flag is
   * cleared afterwards so later calls don't wait.
   */
  private fun setAutoLockTime() {
    if (isLockTime) {
      try {
        Thread.sleep(500)
      } catch (e: InterruptedException) {
        e.printStackTrace()
      }

      isLockTime = false
    }

    // Asks for the lock rule of the selected PC by its id, using clientCondition's companyId and
    // userId, which must be non-null.
    app.checkoutRequest.getLockRule("T215a0ZJZjJqSVdLVGxSQU1iMFlSaW5p", app.clientCondition?.companyId!!, app.clientCondition?.userId!!, app.pcList[app.selectedPcIndex!!].id)
      .enqueue(object : Callback<LockRuleResponse> {
        override fun onResponse(call: Call<LockRuleResponse>, response: Response<LockRuleResponse>) {
          if (isFinishing) return
          val body = response.body()
          var success = false
          if (body != null && body.isSuccess) {
            // Copies selected and startAuto only from the first item, so a successful reply must
            // hold at least one item.
            app.pcList[app.selectedPcIndex!!].selected = body.items!![0].selected
            app.pcList[app.selectedPcIndex!!].startAuto = body.items!![0].startAuto

            success = true
          }
          if (success) {
            // lockTime is not part of this reply; it holds whatever setPcStatusBar last stored for
            // this PC.
            val minutes = app.pcList[app.selectedPcIndex!!].lockTime
            // A lockTime of 0 shows the locktime_text0 string. Any other value is formatted, so
            // 15 passes "15" into setting_locktime_string_format.
            if (minutes != 0) {
              findViewById<TextView>(R.id.setting_textview_lockset).text =
                getString(R.string.setting_locktime_string_format, app.pcList[app.selectedPcIndex!!].lockTime.toString())
            } else {
              findViewById<TextView>(R.id.setting_textview_lockset).text = getString(R.string.locktime_text0)
            }

            // Only an uppercase "Y" shows the switch on, while the values sent by setStartLock are
            // lowercase.
            if (app.pcList[app.selectedPcIndex!!].startAuto == Y) findViewById<ImageButton>(R.id.setting_imagebutton_startauto).setBackgroundResource(R.drawable.btn_switch_on)
            else findViewById<ImageButton>(R.id.setting_imagebutton_startauto).setBackgroundResource(R.drawable.btn_switch_off)
          }
        }

        // A failed lock-rule request leaves the text and the switch as they were.
        override fun onFailure(call: Call<LockRuleResponse>, t: Throwable) {
          if (isFinishing) return
        }
      })
  }

  /**
   * isStart is the lowercase "y" or "n" chosen in onClick.
   */
  private fun setStartLock(isStart: String) {
    app.checkoutRequest.setStartLock("T215a0ZJZjJqSVdLVGxSQU1iMFlSaW5p", app.clientCondition?.companyId!!, app.clientCondition?.userId!!, app.pcList[app.selectedPcIndex!!].id, isStart)
      .enqueue(object : Callback<StatusResponse> {
        override fun onResponse(call: Call<StatusResponse>, response: Response<StatusResponse>) {
          if (isFinishing) return
          val body = response.body()
          if (body != null && body.isSuccess) {
            // On success, reloads the lock rule so that startAuto in pcList and the switch match
            // the server.
            setAutoLockTime()

          } else {
            // A reply that is empty or not successful shows the access-denied message.
            Toast.makeText(this@SettingActivity, R.string.server_access_denied, Toast.LENGTH_SHORT).show()
          }
        }

        override fun onFailure(call: Call<StatusResponse>, t: Throwable) {
          if (isFinishing) return
          // The switch shows the PC's setting again, which the server still holds.
          findViewById<ImageButton>(R.id.setting_imagebutton_startauto).setBackgroundResource(
            if (app.pcList[app.selectedPcIndex!!].startAuto == Y) R.drawable.btn_switch_on else R.drawable.btn_switch_off)
          Toast.makeText(this@SettingActivity, if (t is UnknownHostException) getString(R.string.network_error) else t.localizedMessage, Toast.LENGTH_SHORT)
            .show()
        }
      })
  }

  /**
   * Reloads the selected PC's condition and stores only its lockTime into pcList, then redraws the
   * status text and the PC name.
   */
  private fun setPcStatusBar() {
    app.checkoutRequest.getClientCondition("T215a0ZJZjJqSVdLVGxSQU1iMFlSaW5p", app.clientCondition?.companyId!!, app.clientCondition?.userId!!, app.pcList[app.selectedPcIndex!!].id)
      .enqueue(object : Callback<ClientConditionResponse> {
        override fun onResponse(call: Call<ClientConditionResponse>, response: Response<ClientConditionResponse>) {
          if (isFinishing) return
          val body = response.body()
          var success = false
          if (body != null && body.isSuccess) {
            // condition and its lockTime must be non-null in a successful reply, or the !! throws
            // inside the callback.
            app.pcList[app.selectedPcIndex!!].lockTime = body.condition?.lockTime!!
            success = true
          }
          if (success) {
            // setPcStatus gets the status TextView, as in onCreate.
            findViewById<TextView>(R.id.setting_textview_pcstate).let { setPcStatus(it) }
            findViewById<TextView>(R.id.setting_textview_name).text = app.pcList[app.selectedPcIndex!!].name
          }
        }

        override fun onFailure(call: Call<ClientConditionResponse>, t: Throwable) {
          if (isFinishing) return
        }
      })
  }

  /**
   * Request codes for startActivityForResult, matched in onActivityResult.
   */
  companion object {
    const val LOCK_TIME = 0
    const val PC_DIALOG = 1
    const val PC_POPUP = 2

    /**
     * Y is compared against the startAuto value that is stored on each PC; LOWERCASE_Y and
     * LOWERCASE_N are the values that onClick sends through setStartLock.
     */
    const val Y = "Y"
    const val LOWERCASE_Y = "y"
    const val LOWERCASE_N = "n"
  }
}
