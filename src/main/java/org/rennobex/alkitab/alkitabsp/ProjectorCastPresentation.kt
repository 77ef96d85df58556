/*
 * Shows an HTML template in a full-screen WebView on a secondary display and forwards message
 * strings into the page by calling window.handleCastMessage. Messages that arrive before the page
 * has finished loading are held in pendingMessages and then flushed in order from onPageFinished.
 * loadHtml clears the loaded flag, so messages sent during a reload are held again until the new
 * page finishes. Messages whose JSON action is stage_alert are dropped before they can be queued.
 * After onStop destroys the WebView, loading and JavaScript calls do nothing because every call
 * goes through the nulled reference.
 */
package org.rennobex.alkitab.alkitabsp

import android.app.Presentation
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Display
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONObject

/**
 * A Presentation shown on the external screen, hosting a WebView that
 * renders the projector template.
 */
class ProjectorCastPresentation(
    outerContext: Context,
    display: Display,
    private var htmlTemplate: String?,
    initialMessages: List<String>? = null
) : Presentation(outerContext, display) {

    /**
     * Null until onCreate and again after onStop; every use goes through ?. so calls outside that
     * span have no effect.
     */
    private var webView: WebView? = null
    
    // Buffered messages sent before page load
    private val pendingMessages = mutableListOf<String>()
    /**
     * Set true by onPageFinished and back to false by loadHtml; dispatchMessage reads it to choose
     * between evaluating now and queueing.
     */
    private var isPageLoaded = false

    /**
     * Messages given to the constructor wait in the queue until the first page load completes.
     */
    init {
        if (initialMessages != null) {
            pendingMessages.addAll(initialMessages)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keep screen switched on
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val webView = WebView(context)
        webView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        webView.setBackgroundColor(Color.BLACK)

        with(webView.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            // Lets the page start media playback without a user gesture.
            mediaPlaybackRequiresUserGesture = false
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: android.webkit.ConsoleMessage?): Boolean {
                // Sends the page's console output to logcat under the tag CastWebView; returning
                // true marks each message as handled.
                android.util.Log.d("CastWebView", "${consoleMessage?.message()} -- line ${consoleMessage?.lineNumber()}")
                return true
            }
        }

        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                isPageLoaded = true
                // Flush buffer queue
                if (pendingMessages.isNotEmpty()) {
                    // The queue is copied and cleared before dispatching so the loop never
                    // iterates the list it might change; since isPageLoaded is already true, each
                    // message is evaluated directly, in its original order.
                    val queue = ArrayList(pendingMessages)
                    pendingMessages.clear()
                    queue.forEach { dispatchMessage(it) }
                }
            }
        }

        setContentView(webView)
        this.webView = webView

        // A copy is passed because loadHtml clears pendingMessages before adding initialMessages;
        // passing the list itself would empty it before its contents were re-added.
        htmlTemplate?.let { loadHtml(it, ArrayList(pendingMessages)) }
    }

    /**
     * Load an updated cast template HTML string.
     */
    fun loadHtml(html: String, initialMessages: List<String>? = null) {
        this.htmlTemplate = html
        // A null list keeps the current queue; a non-null list replaces it.
        if (initialMessages != null) {
            pendingMessages.clear()
            pendingMessages.addAll(initialMessages)
        }
        isPageLoaded = false
        // The base URL gives the inline HTML a fixed http origin against which relative references
        // in the template resolve.
        webView?.loadDataWithBaseURL(
            "http://cast.local",
            html,
            "text/html",
            "UTF-8",
            null
        )
    }

    /**
     * Dispatches a JS message notification via evaluateJavascript.
     */
    fun dispatchMessage(messageJson: String) {
        // Stage alerts are not passed on to the projector display
        try {
            // Input that is not a JSON object throws here and falls through the catch, so it is
            // still delivered.
            val jsonObj = JSONObject(messageJson)
            if (jsonObj.optString("action") == "stage_alert") {
                return
            }
        } catch (e: Exception) {
            // Messages that are not JSON objects pass through
        }

        // This check comes after the filter, so stage alerts never enter the queue.
        if (!isPageLoaded) {
            pendingMessages.add(messageJson)
            return
        }

        // Quote the message as a JS string literal to prevent injection
        val safeJson = JSONObject.quote(messageJson)
        // The raw string is quoted, so the handler receives a string rather than an object:
        // {"a":1} arrives as the literal "{\"a\":1}". post runs the call on the view's thread, and
        // the second null check covers a view destroyed before the posted block runs.
        webView?.post {
            webView?.evaluateJavascript(
                "if (window.handleCastMessage) { window.handleCastMessage($safeJson); }",
                null
            )
        }
    }

    /**
     * Destroys the WebView when the presentation stops; any exception from destroy is swallowed so
     * super.onStop still runs.
     */
    override fun onStop() {
        try {
            webView?.destroy()
        } catch (e: Exception) {
            // silence cleanup errors
        }
        webView = null
        super.onStop()
    }
}
