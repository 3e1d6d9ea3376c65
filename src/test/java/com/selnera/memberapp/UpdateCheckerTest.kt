/*
 * Runs the update check through real WebActivity launches and checks each reply: the up-to-date,
 * HTTP error and bad JSON toasts, the update dialog with its forced form, the settings guide when
 * installs are not allowed, and a download whose SHA-256 is checked before the installer starts.
 * newVersion builds a version reply with versionCode 7, and update taps the dialog's positive
 * button with the APK body queued behind the version reply. trickling500 serves a slow error reply
 * over a raw socket so the tests can tell when the app closes a failed connection.
 */
package com.selnera.memberapp

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import android.view.View
import java.io.File
import java.io.IOException
import java.net.ServerSocket
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UpdateCheckerTest : AppTestBase() {
    /**
     * Served as the APK body and hashed for the expected digest.
     */
    private val apkBytes = "apk-bytes".toByteArray()

    /**
     * apk = false leaves out apkUrl; force sets the JSON flag the forced dialog tests read.
     */
    private fun newVersion(apk: Boolean = true, force: Boolean = false, sha256: String? = null) = json(
        """{"versionName":"1.1.0","versionCode":7,"force":$force,"note":"新增活动报名",""" +
            (if (apk) """"apkUrl":"${server.url("/update.apk")}",""" else "") +
            """"sha256":"${sha256 ?: ""}"}"""
    )

    private fun message(dialog: AlertDialog) = shadowOf(dialog).message.toString()

    /** Shows the update dialog, then taps 立即更新 with the APK download queued. */
    private fun update(version: MockResponse, canInstall: Boolean = true): WebActivity {
        // Sets the value Robolectric's package manager returns for canRequestPackageInstalls.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(canInstall)
        val activity = launch(version)
        // Queued after launch because MockWebServer answers in order: first the version reply,
        // then this APK body.
        server.enqueue(MockResponse().setBody(Buffer().write(apkBytes)))
        click(dialog(), AlertDialog.BUTTON_POSITIVE)
        return activity
    }

    @Test
    fun checkAnswersLatestHttpErrorOrBadJson() {
        launch(json("""{"versionName":"1.0.5","versionCode":6}"""))
        assertEquals("已是最新版本（v1.0.5）", toast())
        launch(MockResponse().setResponseCode(500))
        assertEquals("检查更新失败：HTTP 500", toast())
        launch(json("<html>维护中</html>"))
        assertEquals("版本信息解析失败", toast())
    }

    /** Answers one request with HTTP 500 whose body trickles in; counts [closed] down when the app closes the connection. */
    private fun trickling500(closed: CountDownLatch): String {
        // Port 0 lets the system choose a free port.
        val listener = ServerSocket(0)
        thread(isDaemon = true) {
            listener.accept().use { socket ->
                socket.getInputStream().read(ByteArray(8192))
                val out = socket.getOutputStream()
                // Declares 100000 bytes but sends one byte every 20 ms, so the full body would
                // take 2000 seconds; only a write failing after the app closes the connection ends
                // the loop.
                out.write("HTTP/1.1 500 Error\r\nContent-Length: 100000\r\n\r\n".toByteArray())
                try {
                    while (true) { out.write('x'.code); out.flush(); Thread.sleep(20) }
                } catch (_: IOException) {
                    closed.countDown()
                }
            }
            // Serves one connection only, then frees the port.
            listener.close()
        }
        return "http://127.0.0.1:${listener.localPort}/"
    }

    @Test
    fun httpErrorsCloseTheResponse() {
        val downloadClosed = CountDownLatch(1)
        update(json("""{"versionName":"1.1.0","versionCode":7,"apkUrl":"${trickling500(downloadClosed)}"}"""))
        waitFor { toast() != null }
        assertEquals("下载失败：HTTP 500", toast())
        // Five seconds is far less than the body would take, so the latch only counts down if the
        // app closed the response early.
        assertTrue(downloadClosed.await(5, TimeUnit.SECONDS))

        val checkClosed = CountDownLatch(1)
        // Points the next launch's version check at a second trickling server.
        prefs.edit().putString(Constants.KEY_UPDATE_URL, trickling500(checkClosed)).commit()
        launch()
        assertEquals("检查更新失败：HTTP 500", toast())
        assertTrue(checkClosed.await(5, TimeUnit.SECONDS))
    }

    @Test
    fun newerVersionOffersDialog() {
        launch(newVersion(apk = false))
        val offer = dialog()
        assertEquals("版本更新", shadowOf(offer).title)
        // The message is passed as the failure text, so a failed check prints it.
        assertTrue(message(offer), message(offer).contains("v1.1.0") && message(offer).contains("新增活动报名"))
        click(offer, AlertDialog.BUTTON_NEGATIVE)
        assertEquals("已取消更新", toast())

        launch(newVersion(apk = false, force = true))
        val forced = dialog()
        assertFalse(shadowOf(forced).isCancelable)
        // A forced update hides the negative button, leaving no way to cancel.
        assertNotEquals(View.VISIBLE, forced.getButton(AlertDialog.BUTTON_NEGATIVE).visibility)
        click(forced, AlertDialog.BUTTON_POSITIVE)
        // The reply had no apkUrl, so accepting reports that no package URL is set.
        assertEquals("未配置更新包地址", toast())
    }

    @Test
    fun withoutInstallPermissionGuidesToSettings() {
        val activity = update(newVersion(), canInstall = false)
        val guide = dialog()
        assertEquals("需要一次性授权", shadowOf(guide).title)
        click(guide, AlertDialog.BUTTON_POSITIVE)
        val intent = startedIntent(activity)!!
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
        // A package URI naming this app opens its own install-permission page.
        assertEquals(Uri.parse("package:com.selnera.memberapp"), intent.data)
    }

    @Test
    fun downloadVerifiesThenStartsInstaller() {
        // Lowercase hex, two digits per byte, giving 64 characters.
        val sha = MessageDigest.getInstance("SHA-256").digest(apkBytes).joinToString("") { "%02x".format(it) }
        val apk = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk")

        update(newVersion(sha256 = "0".repeat(64)))
        assertEquals("正在下载更新", shadowOf(dialog()).title)
        waitFor { toast() != null }
        assertEquals("安装包校验不通过，已丢弃，请重试", toast())
        // A digest mismatch is expected to delete the downloaded file.
        assertFalse(apk.exists())

        // Uppercase hex is expected to pass, so the digest comparison must ignore case.
        val activity = update(newVersion(sha256 = sha.uppercase()))
        waitFor { toast() != null }
        assertEquals("已开始安装，请按提示完成", toast())
        val install = startedIntent(activity)!!
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The installer gets a FileProvider content URI, not a file path.
        assertEquals("content://com.selnera.memberapp.fileprovider/downloads/update.apk", install.data.toString())
        assertEquals("application/vnd.android.package-archive", install.type)
        // The read grant lets the installer open that content URI.
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertTrue(apk.readBytes().contentEquals(apkBytes))
    }
}
