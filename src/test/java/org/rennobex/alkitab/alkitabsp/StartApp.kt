package org.rennobex.alkitab.alkitabsp

import android.appwidget.AppWidgetManager
import android.view.Display
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.rennobex.alkitab.alkitabsp.widget.DevotionWidgetProvider
import org.rennobex.alkitab.alkitabsp.widget.QuickActionsWidgetProvider
import org.rennobex.alkitab.alkitabsp.widget.VerseOfDayWidgetProvider
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager

/**
 * Starts the app in its host here, Robolectric; not a test, and the README's test command leaves
 * it out. It opens MainActivity as the launcher does, with a second display attached, places the
 * three widgets and prints what each of them shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        ShadowDisplayManager.addDisplay("w1920dp-h1080dp", Display.TYPE_EXTERNAL)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        println("MainActivity shows: " + texts(activity.window.decorView))

        val presentation = ShadowDialog.getLatestDialog() as ProjectorCastPresentation
        val webView = presentation.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        val loaded = shadowOf(webView).lastLoadDataWithBaseURL
        println("Projector loaded from ${loaded.baseUrl}:\n${loaded.data}")
        // The page has finished loading, as the browser would report it.
        shadowOf(webView).webViewClient.onPageFinished(webView, loaded.baseUrl)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        println("Projector was sent: " + shadowOf(webView).lastEvaluatedJavascript)

        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        for ((provider, layout) in listOf(
            VerseOfDayWidgetProvider::class.java to R.layout.widget_verse_of_day,
            DevotionWidgetProvider::class.java to R.layout.widget_devotion,
            QuickActionsWidgetProvider::class.java to R.layout.widget_quick_actions
        )) {
            val id = widgets.createWidget(provider, layout)
            println("${provider.simpleName} shows: " + texts(widgets.getViewFor(id)))
        }
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
