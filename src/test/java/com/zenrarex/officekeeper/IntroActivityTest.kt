/*
 * Tests the intro screen against the local server. It checks when the screen opens sign-in in
 * logout mode, that it offers an update when the server reports another version, and that it shows
 * a toast when there is no network or no server.
 */
package com.zenrarex.officekeeper

import android.content.Intent
import android.net.ConnectivityManager
import com.zenrarex.officekeeper.ui.IntroActivity
import com.zenrarex.officekeeper.ui.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class IntroActivityTest : AppTest() {
    private fun startedAfterASecond(intro: IntroActivity): Intent {
        var intent: Intent? = null
        // Moves the main looper clock 100 ms per poll, so a delayed start becomes due.
        waitFor(Duration.ofMillis(100)) { intent = shadowOf(intro).nextStartedActivity; intent != null }
        return intent!!
    }

    @Test
    fun upToDateOpensSignInInLogoutModeOnlyAfterASessionPush() {
        app.pushValue = "session"
        val afterSession = startedAfterASecond(open(IntroActivity::class.java))
        assertEquals(LoginActivity::class.java.name, afterSession.component!!.className)
        assertTrue(afterSession.getBooleanExtra("EXTRA_IS_LOGOUT", false))

        // With true as the default, this passes only if the extra is present and false.
        assertFalse(startedAfterASecond(open(IntroActivity::class.java)).getBooleanExtra("EXTRA_IS_LOGOUT", true))
    }

    @Test
    fun olderVersionShowsTheUpdateDialog() {
        stopServer()
        // The server now reports version v10, which the intro screen must treat as needing an
        // update.
        startServer(data.replace("version v3", "version v10"))
        val intro = open(IntroActivity::class.java)
        waitFor { ShadowDialog.getLatestDialog() != null }
        val first = latestDialog()
        first.click(R.id.dialog_custom_okBt)
        val update = shadowOf(intro).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, update.action)
        assertEquals(IntroActivity.APP_UPDATE_LINK, update.dataString)
        // The OK button opens the update link and finishes the intro screen; the cancel button
        // below only finishes it.
        assertTrue(intro.isFinishing)

        val cancelled = open(IntroActivity::class.java)
        waitFor { latestDialog() !== first }
        latestDialog().click(R.id.dialog_custom_cancelBt)
        assertTrue(cancelled.isFinishing)
    }

    @Test
    fun noNetworkShowsToastAndCloses() {
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val intro = open(IntroActivity::class.java)
        // No waitFor is needed, because the network check and the toast happen while the screen is
        // created.
        assertEquals(app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast())
        assertTrue(intro.isFinishing)
    }

    @Test
    fun unreachableServerShowsToast() {
        stopServer()
        open(IntroActivity::class.java)
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.server_access_denied) }
    }
}
