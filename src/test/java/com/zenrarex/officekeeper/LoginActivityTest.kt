/*
 * Robolectric tests of the sign-in screen: a correct sign-in fills the application's session and
 * preferences, then opens the main screen on the PC saved under SELECTPC. A wrong password or an
 * empty field leaves the user on the screen with a toast. Auto-login runs only when the screen is
 * not opened for logout, and an account with no PC is sent to PCInfoActivity.
 */
package com.zenrarex.officekeeper

import android.content.Intent
import android.os.Looper
import android.widget.Button
import com.zenrarex.officekeeper.ui.LoginActivity
import com.zenrarex.officekeeper.ui.MainActivity
import com.zenrarex.officekeeper.ui.PCInfoActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class LoginActivityTest : AppTest() {
    @Test
    fun signInFillsTheSessionAndOpensTheStoredPc() {
        // PC 102 is the second of the account's three PCs, so the stored choice gives index 1 and
        // the selected flags false, true, false.
        prefs.edit().putInt("SELECTPC", 102).commit()
        val login = open(LoginActivity::class.java)
        typeAndSignIn(login, "kim", "1234")

        assertEquals(MainActivity::class.java.name, nextStarted(login).component!!.className)
        assertTrue(login.isFinishing)
        assertEquals("kim@example.com", app.clientCondition.email)
        assertEquals("1234", app.password)
        assertEquals(3, app.pcList.size)
        assertEquals(1, app.selectedPcIndex)
        assertEquals(listOf("false", "true", "false"), app.pcList.map { it.selected })
        assertEquals(10, prefs.getInt("COMPANY", -1))
        assertEquals(20, prefs.getInt("MEMBER", -1))
        assertEquals("false", prefs.getString("LOGOUT", null))
    }

    @Test
    fun wrongPasswordShowsTheServersMessageAndStays() {
        val login = open(LoginActivity::class.java)
        typeAndSignIn(login, "kim", "wrong")
        // The rejection comes back asynchronously, so the test waits for the toast before
        // comparing it with the server's error text.
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("아이디 또는 비밀번호가 올바르지 않습니다.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(login).nextStartedActivity)
        assertFalse(login.isFinishing)
    }

    @Test
    fun emptyFieldShowsAMessageWithoutRequest() {
        val login = open(LoginActivity::class.java)
        typeAndSignIn(login, "kim", "")
        assertEquals(login.getString(R.string.login_empty), ShadowToast.getTextOfLatestToast())
        // The empty-field toast is shown at once; sleeping and then draining the main looper gives
        // any request time to answer, and a count of one toast shows that no second message came.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun autoLoginSignsInUnlessInLogoutMode() {
        prefs.edit().putString("AUTOLOGIN", "true").putString("ID", "kim").putString("PASSWORD", "1234").commit()
        // Both screens see the same stored credentials; only the screen opened without the logout
        // extra may start the main screen.
        val logout = open(LoginActivity::class.java, Intent().putExtra("EXTRA_IS_LOGOUT", true))
        assertEquals(MainActivity::class.java.name, nextStarted(open(LoginActivity::class.java)).component!!.className)
        assertNull(shadowOf(logout).nextStartedActivity)
    }

    @Test
    fun accountWithNoPcOpensPcInfoWhichCloses() {
        val login = open(LoginActivity::class.java)
        typeAndSignIn(login, "lee", "5678")
        // The intent started after sign-in is used to open PCInfoActivity, whose close button must
        // finish it.
        val info = open(PCInfoActivity::class.java, nextStarted(login))
        info.findViewById<Button>(R.id.pcinfo_button_close).performClick()
        assertTrue(info.isFinishing)
    }
}
