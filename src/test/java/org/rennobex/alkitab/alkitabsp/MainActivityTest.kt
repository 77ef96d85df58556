/*
 * Drives MainActivity under Robolectric and checks what the projector presentation on a second
 * display receives. Each test builds the activity with the same widget route and takes the
 * ProjectorCastPresentation as the latest dialog. It then inspects the presentation's WebView
 * through its shadow: the HTML that was loaded and the last script that was evaluated. Scripts are
 * expected only after finishLoading reports the page as loaded and the main looper is idled, so
 * the order load, finish, idle matters in each assertion.
 */
package org.rennobex.alkitab.alkitabsp

import android.content.Intent
import android.os.Looper
import android.view.Display
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    // As the quick actions widget hands it over.
    private val route = Intent(app, MainActivity::class.java)
        .putExtra("action", "open_reader").putExtra("book", 19).putExtra("chapter", 23)

    /**
     * JSONObject.quote turns the message into a quoted JavaScript string literal, so the expected
     * script can match the presentation's text character for character. The guard skips the call
     * when the page defines no handler.
     */
    private fun jsFor(message: String) =
        "if (window.handleCastMessage) { window.handleCastMessage(${JSONObject.quote(message)}); }"

    /**
     * This is the route as MainActivity serialises it: keys in the order they were put, and id 0
     * because the intent carries no id extra.
     */
    private val routeJs = jsFor("""{"action":"open_reader","book":19,"chapter":23,"id":0}""")

    /**
     * Posted work, such as script evaluation, runs only when the main looper is idled.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun webViewOf(presentation: ProjectorCastPresentation) =
        presentation.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    /** What the browser does once the page has loaded; then the posted scripts run. */
    private fun finishLoading(webView: WebView) {
        shadowOf(webView).webViewClient.onPageFinished(webView, "http://cast.local")
        idle()
    }

    @Test
    fun aWidgetRouteOpensMainActivityWhichShowsItWithoutAProjector() {
        val activity = Robolectric.buildActivity(MainActivity::class.java, route).setup().get()
        val shown = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView
        assertEquals("Rute: open_reader\nKitab: 19\nPasal: 23\nId: 0", shown.text.toString())
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun aSecondDisplayShowsTheProjectorWhichGetsTheRouteOnceThePageHasLoaded() {
        ShadowDisplayManager.addDisplay("w1920dp-h1080dp", Display.TYPE_EXTERNAL)
        val controller = Robolectric.buildActivity(MainActivity::class.java, route).setup()
        val presentation = ShadowDialog.getLatestDialog() as ProjectorCastPresentation
        assertTrue(presentation.isShowing)
        val webView = webViewOf(presentation)
        val shadow = shadowOf(webView)
        assertEquals(
            app.assets.open("projector.html").bufferedReader().readText(),
            shadow.lastLoadDataWithBaseURL.data
        )
        // Idling before the page has finished shows that nothing is sent early.
        idle()
        assertNull(shadow.lastEvaluatedJavascript)

        finishLoading(webView)
        assertEquals(routeJs, shadow.lastEvaluatedJavascript)

        // Destroying the activity dismisses the presentation and, as asserted below, destroys its
        // WebView.
        controller.destroy()
        assertFalse(presentation.isShowing)
        assertTrue(shadow.wasDestroyCalled())
    }

    @Test
    fun stageAlertsAreDroppedAndMessagesWaitForAReloadedPage() {
        ShadowDisplayManager.addDisplay("w1920dp-h1080dp", Display.TYPE_EXTERNAL)
        Robolectric.buildActivity(MainActivity::class.java, route).setup()
        val presentation = ShadowDialog.getLatestDialog() as ProjectorCastPresentation
        val webView = webViewOf(presentation)
        val shadow = shadowOf(webView)
        finishLoading(webView)

        // The last script is still the route, so a stage alert reaches the page neither now nor
        // after idling.
        presentation.dispatchMessage("""{"action":"stage_alert","text":"Waktu habis"}""")
        idle()
        assertEquals(routeJs, shadow.lastEvaluatedJavascript)

        // After a new page is loaded, a message waits. The last script stays the route until the
        // page finishes again, and only then is the verse sent.
        presentation.loadHtml("<p>Templat baru</p>")
        assertEquals("<p>Templat baru</p>", shadow.lastLoadDataWithBaseURL.data)
        val verse = """{"action":"show_verse","text":"Yohanes 3:16"}"""
        presentation.dispatchMessage(verse)
        idle()
        assertEquals(routeJs, shadow.lastEvaluatedJavascript)

        finishLoading(webView)
        assertEquals(jsFor(verse), shadow.lastEvaluatedJavascript)
    }
}
