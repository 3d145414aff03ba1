package com.zenrarex.officekeeper

import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MainActivityTest : AppTest() {
    @Test
    fun showsSelectedPcNameStatusAndButtons() {
        val main = signIn()
        assertEquals("Office PC", main.findViewById<TextView>(R.id.state_textview_name).text.toString())
        assertEquals(main.getString(R.string.pc_status1), main.findViewById<TextView>(R.id.state_textview_pcstate).text.toString())
        assertTrue(main.findViewById<Button>(R.id.state_button_pc_lock).isEnabled)
    }
}
