/*
 * Shows the activity_pcinfo layout with a close button that finishes the screen, and every finish
 * plays the fade pair as the screen closes.
 */
package com.zenrarex.officekeeper.ui

import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.widget.Button
import com.zenrarex.officekeeper.OfficeKeeperActivity
import com.zenrarex.officekeeper.R

class PCInfoActivity : OfficeKeeperActivity() {
    override fun finish() {
        super.finish()
        // The transition is set right after super.finish, so any path that calls finish, the close
        // button included, fades out.
        overridePendingTransition(R.anim.faid_in, R.anim.faid_out)
    }

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pcinfo)
        // Only on API 26 exactly is orientation left unspecified. Every other version locks the
        // screen to portrait.
        requestedOrientation = if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        findViewById<Button>(R.id.pcinfo_button_close).setOnClickListener { finish() }
    }
}
