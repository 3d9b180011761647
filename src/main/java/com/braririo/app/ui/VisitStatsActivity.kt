package com.braririo.app.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil

import com.braririo.app.R
import com.braririo.app.data.CatalogApi
import com.braririo.app.data.SessionStore
import com.braririo.app.databinding.ActivityVisitStatsBinding

import kotlin.concurrent.thread

class VisitStatsActivity : AppCompatActivity() {

    companion object {
        fun intent(context: Context) = Intent(context, VisitStatsActivity::class.java)
    }

    private lateinit var binding: ActivityVisitStatsBinding

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val store = SessionStore(this)
        // Closes before inflating, so binding stays uninitialized on this path.
        if (!store.remote) {
            finish()
            return
        }
        binding = DataBindingUtil.setContentView(this, R.layout.activity_visit_stats)
        binding.back.setOnClickListener { finish() }

        val token = store.token
        // The gate call runs off the main thread; the page loads only after it returns true.
        thread(name = "koko-visit-gate") {
            val allowed = CatalogApi.canOpenVisitStats()
            runOnUiThread {
                // The activity may have been closed while the request was running.
                if (isFinishing) return@runOnUiThread
                if (!allowed) {
                    finish()
                    return@runOnUiThread
                }
                val cookieManager = CookieManager.getInstance()
                cookieManager.setAcceptCookie(true)
                // The session cookie is set and flushed before loadUrl so the first request
                // carries it.
                cookieManager.setCookie("https://app.example", "sessionid=$token; Path=/")
                cookieManager.flush()
                binding.page.settings.javaScriptEnabled = true
                binding.page.settings.domStorageEnabled = true
                binding.page.settings.userAgentString = CatalogApi.USER_AGENT
                binding.page.webViewClient = WebViewClient()
                binding.page.loadUrl("https://app.example/visits/")
            }
        }
    }

    override fun onDestroy() {
        // binding is unset when onCreate finished early.
        if (this::binding.isInitialized) binding.page.destroy()
        super.onDestroy()
    }
}
