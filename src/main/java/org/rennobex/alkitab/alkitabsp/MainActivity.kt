package org.rennobex.alkitab.alkitabsp

import android.app.Activity
import android.hardware.display.DisplayManager
import android.os.Bundle
import android.widget.TextView
import org.json.JSONObject

/**
 * Entry point for the launcher and the widgets. The app's reader, audio, devotion and verse
 * screens are not part of this code: one plain TextView stands in for them and shows the route
 * that a widget handed over (extras "action", "book", "chapter", "id").
 */
class MainActivity : Activity() {

    private var presentation: ProjectorCastPresentation? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val route = JSONObject()
            .put("action", intent.getStringExtra("action") ?: "")
            .put("book", intent.getIntExtra("book", 0))
            .put("chapter", intent.getIntExtra("chapter", 0))
            .put("id", intent.getIntExtra("id", 0))

        setContentView(TextView(this).apply {
            text = "Rute: ${route.getString("action")}\nKitab: ${route.getInt("book")}\n" +
                "Pasal: ${route.getInt("chapter")}\nId: ${route.getInt("id")}"
        })

        // With a second display attached, the projector shows the route there.
        val displayManager = getSystemService(DISPLAY_SERVICE) as DisplayManager
        val display = displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION).firstOrNull()
        if (display != null) {
            val html = assets.open("projector.html").bufferedReader().use { it.readText() }
            presentation = ProjectorCastPresentation(this, display, html, listOf(route.toString()))
            presentation?.show()
        }
    }

    override fun onDestroy() {
        presentation?.dismiss()
        presentation = null
        super.onDestroy()
    }
}
