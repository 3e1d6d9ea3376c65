/*
 * Checks a remote JSON version descriptor against the installed version code and, when the remote
 * one is higher, takes the user through a prompt, an install-permission check, an APK download
 * with a progress dialog, integrity checks and the system installer. Control moves from
 * checkAndUpdate on a worker thread to showDialog on the UI thread, then startInstallFlow, which
 * either detours to the permission guide or starts downloadWithProgress on a second worker thread
 * that finally hands the file to installApk on the UI thread. The object keeps no state between
 * calls: the activity, VersionInfo and the same onResult callback are passed down each step, and
 * every onResult call is made on the UI thread.
 */
package com.selnera.memberapp

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.util.TypedValue
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.google.gson.Gson
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 简易自更新：拉取线上 version.json（地址取自 SessionManager.updateUrl），
 * 对比本地 versionCode，发现新版本后展示更新说明，
 * 再下载线上 APK（实时读 apkUrl）并拉起安装器。
 */
object UpdateChecker {

    /**
     * Filled by Gson from version.json; because every parameter has a default, Kotlin generates a
     * no-arg constructor, so absent fields keep these defaults, and a missing versionCode of 0 is
     * never newer than an installed code of 0 or more.
     */
    data class VersionInfo(
        val versionName: String? = null,
        val versionCode: Int = 0,
        val apkUrl: String? = null,
        val force: Boolean = false,
        val note: String? = null,
        // version.json 里带上 APK 的 SHA-256 hex，下载安装前校验完整性。
        val sha256: String? = null
    )

    // 下载/取包用的长超时 Client，每次调用新建。
    private fun downloadClient(): OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()

    /**
     * 检查线上版本，若有新版本则询问升级并触发下载安装。
     * 结果（最新 / 失败 / 新版本上下文）通过 [onResult] 回主线程。
     */
    fun checkAndUpdate(activity: AppCompatActivity, onResult: (String) -> Unit) {
        /**
         * Read on the caller's thread before the worker starts, so the whole check uses this one
         * URL.
         */
        val url = SessionManager.updateUrl
        thread {
            try {
                // A blocking execute is fine here because this runs off the main thread; network
                // errors or a malformed URL throw and end up in the catch below.
                val resp = downloadClient().newCall(Request.Builder().url(url).build()).execute()
                if (!resp.isSuccessful) {
                    resp.close()
                    activity.runOnUiThread { onResult("检查更新失败：HTTP ${resp.code}") }
                    return@thread
                }
                // A missing body becomes an empty string, for which Gson returns null, so it is
                // reported as a parse failure.
                val info = parse(resp.body?.string().orEmpty())
                if (info == null) {
                    activity.runOnUiThread { onResult("版本信息解析失败") }
                    return@thread
                }
                val local = versionCode(activity)
                // With an installed code of 12, a remote 12 counts as up to date and a remote 13
                // opens the dialog; if versionName is absent, the local code is shown instead.
                if (info.versionCode <= local) {
                    activity.runOnUiThread {
                        onResult("已是最新版本（v${info.versionName ?: local}）")
                    }
                    return@thread
                }
                // Dialogs must be built on the UI thread, so only this branch hops back before
                // showing one.
                activity.runOnUiThread { showDialog(activity, info, onResult) }
            } catch (e: Exception) {
                activity.runOnUiThread { onResult("检查更新出错：${e.message}") }
            }
        }
    }

    private fun showDialog(
        activity: AppCompatActivity,
        info: VersionInfo,
        onResult: (String) -> Unit
    ) {
        val msg = StringBuilder()
        msg.append("发现新版本 v${info.versionName}\n\n")
        if (!info.note.isNullOrEmpty()) msg.append("更新内容：\n${info.note}\n\n")
        msg.append(if (info.force) "此更新为强制更新，请立即升级。" else "是否立即更新？")

        val dialog = AlertDialog.Builder(activity)
            .setTitle("版本更新")
            .setMessage(msg.toString())
            .setPositiveButton("立即更新") { _, _ ->
                if (info.apkUrl != null) startInstallFlow(activity, info, onResult)
                else onResult("未配置更新包地址")
            }
            .setCancelable(!info.force)
        // A forced update gets no negative button and is not cancelable, so back and outside taps
        // cannot dismiss it; only the update button remains.
        if (!info.force) {
            dialog.setNegativeButton("稍后") { _, _ -> onResult("已取消更新") }
        }
        dialog.show()
    }

    /** 8.0+ 需先取「安装未知应用」授权，否则下载完也装不上。 */
    private fun canInstallPackages(activity: AppCompatActivity): Boolean {
        // Below Android 8.0 there is no per-app unknown-sources toggle to check, so installing is
        // assumed possible.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
        return try {
            activity.packageManager.canRequestPackageInstalls()
        } catch (_: Exception) {
            true // 拿不准就放行，由系统安装器兜底拦截
        }
    }

    /** 引导去设置页开启「允许安装未知应用」，返回后用户再点一次更新即可。 */
    private fun guideToInstallPermission(activity: AppCompatActivity, onResult: (String) -> Unit) {
        // Nothing resumes the flow after the settings screen; the user has to start the update
        // again once the toggle is on.
        AlertDialog.Builder(activity)
            .setTitle("需要一次性授权")
            .setMessage(
                "系统要求先允许「安装未知应用」，才能完成更新。\n\n" +
                "点击「去设置」→ 找到「安装未知应用」→ 允许本应用。\n\n" +
                "授权后回到应用，再点一次更新即可。"
            )
            .setPositiveButton("去设置") { _, _ ->
                try {
                    // 直接跳到本 App 的未知来源开关页
                    val intent = Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${activity.packageName}")
                    )
                    activity.startActivity(intent)
                    onResult("请开启「允许安装未知应用」后返回重试")
                } catch (_: Exception) {
                    try {
                        // Fallback without the package URI opens the general unknown-sources
                        // screen instead of this app's own entry.
                        activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES))
                        onResult("请开启「允许安装未知应用」后返回重试")
                    } catch (e2: Exception) {
                        onResult("无法打开系统设置：${e2.message}")
                    }
                }
            }
            .setNegativeButton("取消") { _, _ -> onResult("已取消更新") }
            .show()
    }

    /** 先确认安装授权，再下载安装。 */
    private fun startInstallFlow(activity: AppCompatActivity, info: VersionInfo, onResult: (String) -> Unit) {
        // Checking the permission before downloading avoids fetching a package that the installer
        // would then refuse.
        if (!canInstallPackages(activity)) {
            guideToInstallPermission(activity, onResult)
            return
        }
        downloadWithProgress(activity, info, onResult)
    }

    /** 下载 APK 并带进度条，下完拉系统安装界面。 */
    private fun downloadWithProgress(activity: AppCompatActivity, info: VersionInfo, onResult: (String) -> Unit) {
        // Returns without calling onResult; startInstallFlow is only reached after showDialog has
        // confirmed apkUrl is non-null.
        val apkUrl = info.apkUrl ?: return

        // 进度条对话框
        val percentText = TextView(activity).apply {
            text = "0%"
            setPadding(0, 0, 0, dip(activity, 12))
        }
        val bar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            progress = 0
        }
        val pad = dip(activity, 24); val vpad = dip(activity, 20)
        val wrap = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, vpad, pad, dip(activity, 8))
            addView(percentText)
            addView(bar)
        }
        // Not cancelable, so the dialog closes only through the dismiss calls posted by the worker
        // thread.
        val dialog = AlertDialog.Builder(activity)
            .setTitle("正在下载更新")
            .setView(wrap)
            .setCancelable(false)
            .create()
        dialog.show()

        thread {
            try {
                val resp = downloadClient().newCall(Request.Builder().url(apkUrl).build()).execute()
                if (!resp.isSuccessful) {
                    resp.close()
                    activity.runOnUiThread { dialog.dismiss(); onResult("下载失败：HTTP ${resp.code}") }
                    return@thread
                }
                val body = resp.body ?: run {
                    activity.runOnUiThread { dialog.dismiss(); onResult("下载内容为空") }
                    return@thread
                }
                // When the length is -1, progress stays at 0% and the length check after the
                // download is skipped.
                val total = body.contentLength()  // 可能为 -1（无 Content-Length）
                val dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                    ?: activity.filesDir
                // A fixed file name, so each download overwrites the previous package.
                val apk = File(dir, "update.apk")

                // Posts to the UI only when the whole percent changes: a 10,000,000-byte file read
                // in chunks of at most 8192 bytes takes at least 1221 reads but produces at most
                // 101 updates.
                var lastPercent = -1
                body.byteStream().use { input ->
                    apk.outputStream().use { output ->
                        val buf = ByteArray(8192)
                        var read: Int
                        var sum = 0L
                        while (input.read(buf).also { read = it } >= 0) {
                            output.write(buf, 0, read)
                            sum += read
                            if (total > 0) {
                                // Multiplying before dividing keeps integer precision: 5,000,000
                                // of 10,000,000 bytes gives 500,000,000 / 10,000,000 = 50.
                                val p = (sum * 100 / total).toInt()
                                if (p != lastPercent) {
                                    lastPercent = p
                                    activity.runOnUiThread {
                                        // Any exception from updating the views is ignored, so a
                                        // late progress post cannot throw on the UI thread.
                                        try { bar.progress = p; percentText.text = "$p%" }
                                        catch (_: Exception) {}
                                    }
                                }
                            }
                        }
                    }
                }

                // 完整性校验：长度 + SHA-256，任一不匹配都不装，并删掉文件。
                if (total > 0 && apk.length() != total) {
                    // The partial or oversized file is removed so it is never passed to the
                    // installer.
                    apk.delete()
                    activity.runOnUiThread {
                        dialog.dismiss()
                        onResult("下载不完整（${apk.length()}/$total 字节），请重试")
                    }
                    return@thread
                }
                // 有 sha256 字段时做密码学校验；version.json 没给就跳过。
                val expected = info.sha256?.takeIf { it.isNotBlank() }
                // With a missing or blank sha256 field only the length check protects the install.
                if (expected != null) {
                    val actual = sha256Of(apk)
                    // Trimming and ignoring case lets uppercase hex or stray whitespace in
                    // version.json match the lowercase digest; a null digest from a read failure
                    // counts as a mismatch.
                    if (actual == null || !actual.equals(expected.trim(), ignoreCase = true)) {
                        apk.delete()
                        activity.runOnUiThread {
                            dialog.dismiss()
                            onResult("安装包校验不通过，已丢弃，请重试")
                        }
                        return@thread
                    }
                }

                // Dismissing and starting the installer both touch UI, so they run together on the
                // main thread.
                activity.runOnUiThread {
                    dialog.dismiss()
                    installApk(activity, apk, onResult)
                }
            } catch (e: Exception) {
                activity.runOnUiThread { dialog.dismiss(); onResult("下载出错：${e.message}") }
            }
        }
    }

    /** 用 FileProvider 拉起系统安装界面。 */
    private fun installApk(activity: AppCompatActivity, file: File, onResult: (String) -> Unit) {
        try {
            // The authority is the package name plus ".fileprovider"; if no configured provider
            // path covers the file, this throws and the catch reports the failure.
            val uri = FileProvider.getUriForFile(
                activity, "${activity.packageName}.fileprovider", file
            )
            val install = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // The read grant lets the installer open the content URI, which it could not read
                // otherwise.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            activity.startActivity(install)
            // Reports only that the installer opened; whether the user finishes installing is not
            // observed.
            onResult("已开始安装，请按提示完成")
        } catch (e: Exception) {
            onResult("安装失败：${e.message}（可尝试手动开启「安装未知应用」后重试）")
        }
    }

    /** 计算文件 SHA-256（hex 小写）。 */
    private fun sha256Of(file: File): String? {
        return try {
            val md = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buf = ByteArray(8192)
                var read: Int
                while (input.read(buf).also { read = it } >= 0) md.update(buf, 0, read)
            }
            // Masking with 0xff turns a signed byte such as -1 into 255, formatted "ff"; unmasked
            // it would format as "ffffffff".
            md.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
        } catch (_: Exception) {
            // Any read or digest error yields null, which the caller treats as a failed check.
            null
        }
    }

    /**
     * Converts dp to pixels for the current density: 24 at density 2.0 gives 48, and toInt drops
     * any fraction.
     */
    private fun dip(activity: AppCompatActivity, v: Int): Int =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), activity.resources.displayMetrics
        ).toInt()

    /**
     * Any failure returns 0, so a remote code above 0 is then always offered as an update; on
     * Android 9+ the long code is narrowed to its low 32 bits.
     */
    private fun versionCode(activity: AppCompatActivity): Int {
        return try {
            val pi = activity.packageManager.getPackageInfo(activity.packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode.toInt()
            else @Suppress("DEPRECATION") pi.versionCode
        } catch (_: Exception) {
            0
        }
    }

    private fun parse(json: String): VersionInfo? =
        try {
            // Malformed JSON makes Gson throw, which becomes null and the "parse failed" message
            // in checkAndUpdate.
            Gson().fromJson(json, VersionInfo::class.java)
        } catch (_: Exception) {
            null
        }
}
