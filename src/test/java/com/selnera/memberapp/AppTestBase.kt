/*
 * Base for Robolectric tests that start WebActivity from the launcher intent while the update URL
 * points at a local MockWebServer. Before each test it clears SessionManager's static prefs field
 * by reflection, starts the server, and stores the server's version.json URL in the app
 * preferences; after each test it shuts the server down. launch queues one version response,
 * builds the activity through setup, and idles the main looper until a toast or dialog appears.
 * The other helpers read the latest toast or dialog, click a dialog button and flush the looper,
 * or take the next started intent.
 */
package com.selnera.memberapp

import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Starts WebActivity as the launcher does, with version.json served by a local MockWebServer. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    /**
     * JUnit builds a new instance for each test, so each test gets its own server and port.
     */
    protected val server = MockWebServer()
    protected val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Same file as Constants.PREFS_NAME, so tests can write settings before a launch and read what
     * the app stored.
     */
    protected val prefs by lazy { app.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE) }

    @Before
    fun freshProcess() {
        // Each test is a new app process: SessionManager is unbound until BaseActivity binds it.
        SessionManager::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(null, null)
        server.start()
        // commit writes synchronously, so the URL is stored before the activity reads it.
        prefs.edit().putString(Constants.KEY_UPDATE_URL, server.url("/app/version.json").toString()).commit()
    }

    @After
    fun stopServer() = server.shutdown()

    /** Launches the app and waits for its update check to answer with a toast or a dialog. */
    protected fun launch(version: MockResponse = json("""{"versionName":"1.0.5","versionCode":6}""")): WebActivity {
        // Cleared so the wait below can only see answers from this launch.
        ShadowToast.reset()
        ShadowAlertDialog.reset()
        // The queued response answers the first request made after this point, the version check
        // of this launch.
        server.enqueue(version)
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()
        // The update check answers asynchronously, so this polls rather than checking once.
        waitFor { ShadowToast.getTextOfLatestToast() != null || ShadowAlertDialog.getLatestAlertDialog() != null }
        return activity
    }

    protected fun json(body: String) = MockResponse().setBody(body)

    protected fun toast(): String? = ShadowToast.getTextOfLatestToast()

    protected fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    protected fun click(dialog: AlertDialog, which: Int) {
        dialog.getButton(which).performClick()
        // Runs the work the button's handler posted to the main thread before the test checks its
        // effects.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * nextStartedActivity removes the intent it returns, so each call yields the next one, or null
     * when none is left.
     */
    protected fun startedIntent(activity: WebActivity): Intent? = shadowOf(activity).nextStartedActivity

    protected fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // Gives up 10 000 ms after the first poll, failing with IllegalStateException "timed
            // out".
            check(System.currentTimeMillis() < end) { "timed out" }
            // The short sleep gives background threads time to make progress between polls.
            Thread.sleep(10)
        }
    }
}
