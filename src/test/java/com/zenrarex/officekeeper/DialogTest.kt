/*
 * Checks OfficeKeeperDialog.Builder on a plain activity, without the server. Text set from strings
 * and from resources must reach the custom layout, and the positive button must show its label and
 * report BUTTON_POSITIVE to its listener. A negative button given a null label must be hidden.
 */
package com.zenrarex.officekeeper

import android.view.View
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DialogTest {
    @Test
    fun builderShowsTextsAndCallsListenersAndHidesNullButton() {
        val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        var clicked = -1
        // The negative button gets a null label and a null listener, and the asserts below expect
        // it to be GONE.
        val dialog = OfficeKeeperDialog.Builder(activity)
                .setTitle("Title").setMessage(R.string.main_msg_txt2)
                .setPositiveButton(R.string.confirm) { _, which -> clicked = which }
                .setNegativeButton(null, null)
                .show()

        // show must return the same dialog it displays.
        assertTrue(dialog === ShadowDialog.getLatestDialog())
        assertEquals("Title", dialog.findViewById<TextView>(R.id.dialog_custom_title).text.toString())
        assertEquals(activity.getString(R.string.main_msg_txt2), dialog.findViewById<TextView>(R.id.dialog_custom_text).text.toString())
        val ok = dialog.findViewById<Button>(R.id.dialog_custom_okBt)
        assertEquals(activity.getString(R.string.confirm), ok.text.toString())
        assertEquals(View.GONE, dialog.findViewById<Button>(R.id.dialog_custom_cancelBt).visibility)
        ok.performClick()
        assertEquals(android.content.DialogInterface.BUTTON_POSITIVE, clicked)
    }
}
