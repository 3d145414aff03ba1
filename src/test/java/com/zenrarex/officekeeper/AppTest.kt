/*
 * Base for Robolectric tests that drive the real screens against a local server process. Before
 * each test it writes the shared data to a temporary file and starts stubs/OfficeServer.java on
 * the port taken from R.string.server_url, waiting until that port accepts connections. After each
 * test it ends the process. Server answers arrive on other threads and are posted to the main
 * looper, so tests call waitFor to run the looper until a condition holds. The other helpers open
 * screens, sign in and read dialogs.
 */
package com.zenrarex.officekeeper

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.zenrarex.officekeeper.ui.LoginActivity
import com.zenrarex.officekeeper.ui.MainActivity
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.Socket
import java.time.Duration

/**
 * Runs each test against a fresh server stand-in (stubs/OfficeServer.java) on the port of R.string.server_url.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    private var server: Process? = null

    val data: String = File("stubs/office-data.txt").readText()

    @Before
    fun start() = startServer(data)

    /** Starts the stand-in on the given data; a test may stop it and start it on changed data. */
    fun startServer(text: String) {
        // The port is the text after the last colon with the trailing slash removed, so a URL
        // ending in ":8080/" gives "8080".
        val port = app.getString(R.string.server_url).substringAfterLast(':').trimEnd('/')
        val file = File.createTempFile("office-data", ".txt")
        file.deleteOnExit()
        file.writeText(text)
        // Runs the source file directly with the same java executable as the test JVM.
        val java = ProcessHandle.current().info().command().get()
        server = ProcessBuilder(java, "stubs/OfficeServer.java", port, file.path).inheritIO().start()
        val end = System.currentTimeMillis() + 30000
        // Polls every 50 ms and fails after 30 seconds if the port still refuses connections.
        while (runCatching { Socket("127.0.0.1", port.toInt()).close() }.isFailure) {
            check(System.currentTimeMillis() < end) { "the server stand-in did not start" }
            Thread.sleep(50)
        }
    }

    @After
    fun stopServer() {
        server?.destroy()
        server?.waitFor()
    }

    val app get() = RuntimeEnvironment.getApplication() as OfficeKeeperApplicationImpl

    /** Lets the main looper run until the condition holds, as answers from the server arrive. */
    fun waitFor(advance: Duration = Duration.ZERO, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            // Sleeping lets replies reach the looper. idleFor then runs the due tasks and moves
            // the clock by advance, which tests raise to make delayed tasks due; the loop fails
            // after 10 seconds.
            shadowOf(Looper.getMainLooper()).idleFor(advance)
        }
    }

    val prefs: SharedPreferences get() = app.getSharedPreferences("pref", Context.MODE_PRIVATE)

    /** What the server now answers for kim's PC. */
    fun serverCondition(pcId: Int) = app.checkoutRequest.getClientCondition("T", 10, 20, pcId).execute().body()!!.condition

    fun nextStarted(activity: Activity): Intent {
        var intent: Intent? = null
        // Robolectric records started intents instead of launching them, so this polls until one
        // appears.
        waitFor { intent = shadowOf(activity).nextStartedActivity; intent != null }
        return intent!!
    }

    fun <T : Activity> open(type: Class<T>, intent: Intent? = null): T =
            Robolectric.buildActivity(type, intent).setup().get()

    fun typeAndSignIn(login: Activity, id: String, password: String) {
        login.findViewById<EditText>(R.id.login_edittext_id).setText(id)
        login.findViewById<EditText>(R.id.login_edittext_password).setText(password)
        login.findViewById<Button>(R.id.login_button_login).performClick()
    }

    /** Signs in through the sign-in screen and opens the main screen it starts. */
    fun signIn(id: String = "kim", password: String = "1234"): MainActivity {
        val login = open(LoginActivity::class.java)
        typeAndSignIn(login, id, password)
        // Feeds the intent the sign-in screen started into a new MainActivity, since that screen
        // is not launched by itself.
        return open(MainActivity::class.java, nextStarted(login))
    }

    fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

    fun dialogText(): String? = ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.dialog_custom_text)?.text?.toString()

    fun Dialog.click(id: Int) = findViewById<Button>(id).performClick()
}
