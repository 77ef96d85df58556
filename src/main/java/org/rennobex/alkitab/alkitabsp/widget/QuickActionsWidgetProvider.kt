/*
 * Builds a four-button home-screen widget whose buttons each launch MainActivity with a different
 * action. It reads the last book name, book number and chapter from the same preferences file that
 * DevotionWidgetProvider uses. The read and audio buttons carry the book number and chapter, while
 * the devotion and verse buttons carry only an action extra. Each button gets its own request code
 * and Intent action, so its PendingIntent stays separate from the others and FLAG_UPDATE_CURRENT
 * only refreshes that button's own extras. Refreshes come from onUpdate or from other code calling
 * updateAllWidgets.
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
import org.rennobex.alkitab.alkitabsp.MainActivity
import org.rennobex.alkitab.alkitabsp.R

class QuickActionsWidgetProvider : AppWidgetProvider() {

    companion object {
        const val PREFS_NAME = "AlkitabWidgetPrefs"
        const val KEY_LAST_BOOK_NAME = "widget_last_book_name"
        const val KEY_LAST_BOOK_NUMBER = "widget_last_book_number"
        const val KEY_LAST_CHAPTER = "widget_last_chapter"

        /**
         * Rebuilds every placed instance; with none placed, it does nothing.
         */
        fun updateAllWidgets(context: Context) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val componentName = ComponentName(context, QuickActionsWidgetProvider::class.java)
            val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)
            for (appWidgetId in appWidgetIds) {
                updateWidget(context, appWidgetManager, appWidgetId)
            }
        }

        fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            
            // The elvis operator covers a null value stored under the key; a missing key falls
            // back to book 1, chapter 1.
            val book = prefs.getString(KEY_LAST_BOOK_NAME, "Alkitab") ?: "Alkitab"
            val bookNum = prefs.getInt(KEY_LAST_BOOK_NUMBER, 1)
            val chapter = prefs.getInt(KEY_LAST_CHAPTER, 1)

            val views = RemoteViews(context.packageName, R.layout.widget_quick_actions)
            // A stored name such as Roma with chapter 8 shows "Roma 8". When the name equals the
            // default, which also happens when nothing has been stored, the chapter is left off.
            views.setTextViewText(
                R.id.widget_action_read_subtitle,
                if (book != "Alkitab") "$book $chapter" else "Alkitab"
            )

            // 1. Resume Reading (Passes book and chapter info)
            val readIntent = Intent(context, MainActivity::class.java).apply {
                action = "OPEN_READER"
                putExtra("action", "open_reader")
                putExtra("book", bookNum)
                putExtra("chapter", chapter)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // Request codes 301 to 304 differ from each other and from the devotion widget's 201.
            val readPendingIntent = PendingIntent.getActivity(
                context, 301, readIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // The resume button opens the reader at the stored book number and chapter.
            views.setOnClickPendingIntent(R.id.widget_action_read, readPendingIntent)

            // 2. Listen Audio
            val audioIntent = Intent(context, MainActivity::class.java).apply {
                action = "OPEN_AUDIO"
                putExtra("action", "open_audio")
                putExtra("book", bookNum)
                putExtra("chapter", chapter)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // The audio button reuses the reader's book and chapter extras, but its separate
            // action and request code keep it from overwriting the read button's PendingIntent.
            val audioPendingIntent = PendingIntent.getActivity(
                context, 302, audioIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_action_audio, audioPendingIntent)

            // 3. Daily Devotion
            val devotionIntent = Intent(context, MainActivity::class.java).apply {
                // This uses the same Intent action as the devotion widget but carries no id extra.
                action = "OPEN_DEVOTION"
                putExtra("action", "open_devotion")
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            val devotionPendingIntent = PendingIntent.getActivity(
                context, 303, devotionIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_action_devotion, devotionPendingIntent)

            // 4. Verse of the Day
            val verseIntent = Intent(context, MainActivity::class.java).apply {
                action = "OPEN_VERSE"
                // The extra value differs from the Intent action string; both are set here.
                putExtra("action", "open_verse_of_day")
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            val versePendingIntent = PendingIntent.getActivity(
                context, 304, verseIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_action_verse, versePendingIntent)

            // Replaces the widget's previous views, including all four click handlers.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }

    /**
     * Called by the system with the ids due for a refresh; each one is rebuilt through
     * updateWidget.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }
}
