/*
 * Renders the devotion home-screen widget from values stored in a shared preferences file that
 * QuickActionsWidgetProvider also reads. Other code writes the KEY_DEVOTION_* entries and calls
 * updateAllWidgets to refresh every placed instance, while the system calls onUpdate on its own
 * schedule. Each instance shows a title, date, passage and snippet, with fallback text for any key
 * not yet stored. A tap opens MainActivity with the stored devotion id.
 */
package org.rennobex.alkitab.alkitabsp.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.widget.RemoteViews
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.rennobex.alkitab.alkitabsp.MainActivity
import org.rennobex.alkitab.alkitabsp.R

class DevotionWidgetProvider : AppWidgetProvider() {

    companion object {
        const val PREFS_NAME = "AlkitabWidgetPrefs"
        const val KEY_DEVOTION_TITLE = "widget_devotion_title"
        const val KEY_DEVOTION_DATE = "widget_devotion_date"
        const val KEY_DEVOTION_PASSAGE = "widget_devotion_passage"
        const val KEY_DEVOTION_SNIPPET = "widget_devotion_snippet"
        const val KEY_DEVOTION_ID = "widget_devotion_id"

        /**
         * Finds every placed instance of this provider; with none placed, the loop does nothing.
         */
        fun updateAllWidgets(context: Context) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val componentName = ComponentName(context, DevotionWidgetProvider::class.java)
            val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)
            for (appWidgetId in appWidgetIds) {
                updateWidget(context, appWidgetManager, appWidgetId)
            }
        }

        fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            
            val title = prefs.getString(KEY_DEVOTION_TITLE, "Renungan Firman Hari Ini")
            // When no date is stored, the widget shows today's date formatted for the Indonesian
            // locale as a two-digit day, an abbreviated month name and a four-digit year.
            val date = prefs.getString(KEY_DEVOTION_DATE, SimpleDateFormat("dd MMM yyyy", Locale("id", "ID")).format(Date()))
            val passage = prefs.getString(KEY_DEVOTION_PASSAGE, "📖 Bacaan Alkitab")
            val snippet = prefs.getString(KEY_DEVOTION_SNIPPET, "Buka aplikasi Alkitab untuk merenungkan firman Tuhan hari ini...")
            // Defaults to 0 when no id is stored, and that value is still sent as the extra.
            val devotionId = prefs.getInt(KEY_DEVOTION_ID, 0)

            val views = RemoteViews(context.packageName, R.layout.widget_devotion)
            views.setTextViewText(R.id.widget_devotion_title, title)
            views.setTextViewText(R.id.widget_devotion_date, date)
            views.setTextViewText(R.id.widget_devotion_passage, passage)
            views.setTextViewText(R.id.widget_devotion_snippet, snippet)

            // Devotion tap intent
            val devotionIntent = Intent(context, MainActivity::class.java).apply {
                action = "OPEN_DEVOTION"
                putExtra("action", "open_devotion")
                putExtra("id", devotionId)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // Request code 201 with FLAG_UPDATE_CURRENT means a rebuild replaces the extras of the
            // existing matching PendingIntent, so a tap delivers the most recently stored id.
            // Every instance of this widget shares this one PendingIntent.
            val pendingIntent = PendingIntent.getActivity(
                context, 201, devotionIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // The whole widget and its action view both open the same devotion.
            views.setOnClickPendingIntent(R.id.widget_devotion_root, pendingIntent)
            views.setOnClickPendingIntent(R.id.widget_devotion_action, pendingIntent)

            // Replaces the widget's previous views with the newly built set.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }

    /**
     * Called by the system with the ids due for a refresh; each one is rebuilt the same way
     * updateAllWidgets does it.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }
}
