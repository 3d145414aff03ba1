/*
 * Overrides setSafeMode to show the pc_status7 string, rendered through fromHtml, in the PC status
 * view. It also enables the lock, save and off buttons and gives each its own background.
 */
package com.zenrarex.officekeeper.ui

import android.widget.Button
import android.widget.TextView
import com.zenrarex.officekeeper.R

class MainActivity : AbstractMainActivity() {
    override fun setSafeMode() {
        val textviewStatus = findViewById<TextView>(R.id.state_textview_pcstate)
        val html = this.getString(R.string.pc_status7)
        textviewStatus.text = this.fromHtml(html)

        val syncButton = findViewById<Button>(R.id.state_button_pc_lock)
        // All three buttons are enabled whatever their earlier state was.
        syncButton.isEnabled = true

        val closeButton = findViewById<Button>(R.id.state_button_pc_save)
        closeButton.isEnabled = true

        val offButton = findViewById<Button>(R.id.state_button_pc_off)
        offButton.isEnabled = true

        // The backgrounds are set by looking up the same ids again. Lock gets a plain drawable,
        // while save and off get selectors.
        findViewById<Button>(R.id.state_button_pc_lock).setBackgroundResource(R.drawable.btn_lock)
        findViewById<Button>(R.id.state_button_pc_save).setBackgroundResource(R.drawable.btn_close_save_lock_selector)
        findViewById<Button>(R.id.state_button_pc_off).setBackgroundResource(R.drawable.btn_off_selector)
    }
}
