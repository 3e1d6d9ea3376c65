/*
 * Exercises WebActivity's WebView wiring through Robolectric shadows: the URL loaded at launch,
 * the progress bar and pull-to-refresh, the error panel with retry, link routing, and the update
 * check on start. views binds ActivityWebBinding again to the layout root under
 * android.R.id.content, so the test reaches the same views as the activity. request builds a
 * WebResourceRequest in which only the URL and the main-frame flag vary, so the tests can call the
 * client's callbacks directly.
 */
package com.selnera.memberapp

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.selnera.memberapp.databinding.ActivityWebBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class WebActivityTest : AppTestBase() {
    private fun views(activity: WebActivity) =
        ActivityWebBinding.bind(activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))

    private fun web(activity: WebActivity) = views(activity).web

    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun launcherOpensStoredOrDefaultPortal() {
        val first = web(launch())
        // lastLoadedUrl is the last URL the shadow saw passed to loadUrl.
        assertEquals(Constants.DEFAULT_BASE_URL, shadowOf(first).lastLoadedUrl)
        assertTrue(first.settings.javaScriptEnabled)
        assertTrue(first.settings.domStorageEnabled)

        // Written while SessionManager is still bound from the first launch, so the second launch
        // should load this stored value.
        SessionManager.baseUrl = "https://www.clubsite.example/home"
        assertEquals("https://www.clubsite.example/home", shadowOf(web(launch())).lastLoadedUrl)
    }

    @Test
    fun progressFollowsPageAndPullReloads() {
        val activity = launch()
        val web = web(activity)
        val progress = views(activity).progress
        shadowOf(web).webChromeClient.onProgressChanged(web, 40)
        assertEquals(40, progress.progress)
        assertEquals(View.VISIBLE, progress.visibility)

        val swipe = views(activity).swipe
        // The listener that a finished pull-down calls (its spinner runs on view animations).
        val onRefresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener
        // Turned on first so the later assertion can show onPageFinished clearing it.
        swipe.isRefreshing = true
        onRefresh.onRefresh()
        // The shadow counts reload calls, so one pull-down gives exactly one.
        assertEquals(1, shadowOf(web).reloadInvocations)

        // Calls the client directly to stand for a finished load.
        shadowOf(web).webViewClient.onPageFinished(web, Constants.DEFAULT_BASE_URL)
        assertEquals(View.GONE, progress.visibility)
        assertFalse(swipe.isRefreshing)
    }

    @Test
    fun mainFrameErrorShowsRetry() {
        val activity = launch()
        val views = views(activity)
        val web = views.web
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        val client = shadowOf(web).webViewClient
        // A failed subresource must leave the page showing.
        client.onReceivedError(web, request(Constants.DEFAULT_BASE_URL + "logo.png", mainFrame = false), error)
        assertEquals(View.GONE, views.errorView.visibility)
        client.onReceivedError(web, request(Constants.DEFAULT_BASE_URL), error)
        assertEquals(View.GONE, web.visibility)
        assertEquals(View.VISIBLE, views.errorView.visibility)
        val tip = views.tvErrorTip.text.toString()
        assertTrue(tip, tip.contains("net::ERR_NAME_NOT_RESOLVED"))

        views.btnRetry.performClick()
        assertEquals(View.GONE, views.errorView.visibility)
        assertEquals(View.VISIBLE, web.visibility)
        // Exactly one, because retry is the first reload in this test.
        assertEquals(1, shadowOf(web).reloadInvocations)
    }

    @Test
    fun internalLinksStayOthersGoToSystem() {
        val activity = launch()
        val web = web(activity)
        val client = shadowOf(web).webViewClient
        // An internal host returns false and starts no intent.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://clubsite.example/news")))
        assertNull(startedIntent(activity))

        // A host outside the list and a tel: URI both go to the system.
        for (url in listOf("https://maps.example.org/x", "tel:10086")) {
            assertTrue(client.shouldOverrideUrlLoading(web, request(url)))
            // Each loop takes its own intent, since the previous call already removed the earlier
            // one.
            val intent = startedIntent(activity)!!
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(Uri.parse(url), intent.data)
        }
    }

    @Test
    fun startChecksUpdateAndToastsResult() {
        launch()
        // takeRequest returns the first request the server recorded, so the path shows the check
        // used the URL from the preferences.
        assertEquals("/app/version.json", server.takeRequest().path)
        assertEquals("已是最新版本（v1.0.5）", toast())
    }
}
