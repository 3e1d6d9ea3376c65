/*
 * Opens the portal address from SessionManager.baseUrl in a WebView with JavaScript and DOM
 * storage on, then starts the update check and shows each message it reports as a toast. The
 * chrome client moves the progress bar. The view client decides which links stay in the WebView
 * and clears the bar and the refresh spinner when a page finishes. A failed main-frame load swaps
 * the WebView for the error panel, and retry or a pull-down reloads the current page.
 */
package com.selnera.memberapp

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.selnera.memberapp.databinding.ActivityWebBinding

/**
 * 启动页：在 WebView 中打开会员门户（SessionManager.baseUrl），
 * 站内链接留在 WebView，其它链接交给系统，启动时检查更新。
 */
class WebActivity : BaseActivity() {

    /**
     * Assigned first in onCreate; every listener below reaches its views through it, so none may
     * run before that assignment.
     */
    private lateinit var binding: ActivityWebBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityWebBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.web.settings.javaScriptEnabled = true
        binding.web.settings.domStorageEnabled = true
        binding.web.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                binding.progress.progress = newProgress
                // The bar shows while loading and hides at 100; for example 40 sets it to 40 and
                // keeps it visible.
                binding.progress.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
            }
        }
        binding.web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // The host is looked up in Constants.INTERNAL_HOSTS; returning false lets the
                // WebView load the page itself.
                if (request.url.host in Constants.INTERNAL_HOSTS) return false
                // 外部域名、tel:、mailto: 等交给系统处理
                startActivity(Intent(Intent.ACTION_VIEW, request.url))
                // Returning true stops the WebView from loading the URL, since the system intent
                // above has taken it.
                return true
            }

            override fun onPageFinished(view: WebView, url: String?) {
                binding.progress.visibility = View.GONE
                // Stops the spinner a pull-down started; onRefresh only calls reload and leaves
                // the spinner running until here.
                binding.swipe.isRefreshing = false
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                // Failures of images, scripts and other subresources are ignored, so one broken
                // asset does not hide a page that loaded.
                if (!request.isForMainFrame) return
                // The WebView stays hidden after this until retry is tapped; onPageFinished does
                // not show it again.
                binding.web.visibility = View.GONE
                binding.errorView.visibility = View.VISIBLE
                binding.tvErrorTip.text = "页面加载失败：${error.description}"
            }
        }
        binding.swipe.setOnRefreshListener { binding.web.reload() }
        binding.btnRetry.setOnClickListener {
            // Retry must undo both visibility changes made in onReceivedError before reloading, or
            // the reloaded page would stay hidden.
            binding.errorView.visibility = View.GONE
            binding.web.visibility = View.VISIBLE
            binding.web.reload()
        }

        // Loaded only after both clients are set, so the first navigation already goes through
        // them.
        binding.web.loadUrl(SessionManager.baseUrl)
        UpdateChecker.checkAndUpdate(this) { toast(it) }
    }
}
