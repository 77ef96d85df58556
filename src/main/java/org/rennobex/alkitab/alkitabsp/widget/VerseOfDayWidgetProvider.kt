/*
 * Shows a verse on home-screen widgets, where a tap on the body opens that verse's chapter in
 * MainActivity and a tap on the refresh icon picks a new random verse. updateWidget reads the
 * verse from SharedPreferences. If that is empty it uses a line of the bundled CSV chosen by day
 * of year, and then a fixed verse, before building RemoteViews with two click PendingIntents. The
 * refresh icon broadcasts ACTION_REFRESH_VERSE back to this provider. onReceive then stores a
 * random CSV verse under the prefs keys and redraws every instance, so those keys are the only
 * state linking refreshing and rendering.
 */
package org.rennobex.alkitab.alkitabsp.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import java.io.BufferedReader
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.random.Random
import org.rennobex.alkitab.alkitabsp.MainActivity
import org.rennobex.alkitab.alkitabsp.R

class VerseOfDayWidgetProvider : AppWidgetProvider() {

    companion object {
        const val PREFS_NAME = "AlkitabWidgetPrefs"

        const val KEY_VERSE_REF  = "widget_verse_reference"
        const val KEY_VERSE_TEXT = "widget_verse_text"
        const val KEY_VERSE_DATE = "widget_verse_date"
        const val KEY_VERSE_BOOK = "widget_verse_book"
        const val KEY_VERSE_CHAPTER = "widget_verse_chapter"

        /**
         * Sent only through the refresh PendingIntent built in updateWidget and matched in
         * onReceive after the standard widget dispatch.
         */
        const val ACTION_REFRESH_VERSE = "org.rennobex.alkitab.widget.ACTION_REFRESH_VERSE"

        /** Refresh semua widget Ayat Hari Ini */
        fun updateAllWidgets(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            val ids = manager.getAppWidgetIds(
                ComponentName(context, VerseOfDayWidgetProvider::class.java)
            )
            // When no instance of this widget is placed the id array is empty and nothing is
            // drawn.
            for (id in ids) {
                updateWidget(context, manager, id)
            }
        }

        /**
         * Stored values are used only when both reference and text are non-empty; otherwise book
         * and chapter are recomputed from whichever verse is displayed, so the tap target always
         * matches the shown text.
         */
        fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            var verseRef  = prefs.getString(KEY_VERSE_REF, null)
            var verseText = prefs.getString(KEY_VERSE_TEXT, null)
            var verseDate = prefs.getString(KEY_VERSE_DATE, null)
            // 0 is read when nothing was stored, the same value bookAndChapter gives for an
            // unrecognised reference.
            var verseBook    = prefs.getInt(KEY_VERSE_BOOK, 0)
            var verseChapter = prefs.getInt(KEY_VERSE_CHAPTER, 0)

            // Fallback dari CSV agar tidak kosong
            if (verseRef.isNullOrEmpty() || verseText.isNullOrEmpty()) {
                val csvVerse = loadVerseFromCsv(context)
                if (csvVerse != null) {
                    verseRef = csvVerse.first
                    verseText = csvVerse.second
                    verseDate = csvVerse.third
                } else {
                    verseDate = SimpleDateFormat("dd MMM yyyy", Locale("id", "ID")).format(Date())
                    verseRef  = "Yosua 1:9"
                    verseText = "Kuatkan dan teguhkanlah hatimu, janganlah kecut dan tawar hati, sebab TUHAN, Allahmu, menyertai engkau..."
                }
                // Tap membuka bab ayat yang tampil, bukan bab yang tersimpan.
                val (book, chapter) = bookAndChapter(context, verseRef)
                verseBook = book
                verseChapter = chapter
            }
            // A stored verse with no date still shows today's date, formatted as "dd MMM yyyy" in
            // the Indonesian locale.
            if (verseDate.isNullOrEmpty()) {
                verseDate = SimpleDateFormat("dd MMM yyyy", Locale("id", "ID")).format(Date())
            }

            val views = RemoteViews(context.packageName, R.layout.widget_verse_of_day)
            views.setTextViewText(R.id.widget_verse_reference, verseRef)
            views.setTextViewText(R.id.widget_verse_text,      verseText)
            views.setTextViewText(R.id.widget_verse_date,      verseDate)

            // Tap body → buka MainActivity langsung ke bab ayat hari ini
            val openIntent = Intent(context, MainActivity::class.java).apply {
                action = "OPEN_VERSE"
                putExtra("action", "open_verse_of_day")
                putExtra("book", verseBook)
                putExtra("chapter", verseChapter)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // Every instance gets the same request code and an equal intent, so they share one
            // PendingIntent; FLAG_UPDATE_CURRENT replaces its extras, so the last render decides
            // which book and chapter open.
            val openPending = PendingIntent.getActivity(
                context, 101, openIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            views.setOnClickPendingIntent(R.id.widget_verse_root, openPending)

            // Tap icon refresh → broadcast ACTION_REFRESH_VERSE
            val refreshIntent = Intent(context, VerseOfDayWidgetProvider::class.java).apply {
                action = ACTION_REFRESH_VERSE
            }
            // Explicit broadcast to this provider, so onReceive gets it; its request code differs
            // from the open intent's.
            val refreshPending = PendingIntent.getBroadcast(
                context, 102, refreshIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            views.setOnClickPendingIntent(R.id.widget_verse_refresh, refreshPending)

            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        /** Nomor kitab dan pasal dari referensi, mis. "Yohanes 3:16" → (43, 3); 0 bila tidak dikenal. */
        private fun bookAndChapter(context: Context, reference: String): Pair<Int, Int> {
            // Everything before the last space is the book name, so "1 Yohanes 3:16" looks up "1
            // Yohanes"; indexOf returns -1 for an unknown name, which the +1 turns into 0, and the
            // array's first entry becomes book 1.
            val book = context.resources.getStringArray(R.array.book_names).indexOf(reference.substringBeforeLast(' ')) + 1
            // The part after the last space up to ':' is the chapter, e.g. "3:16" gives 3;
            // non-numeric text gives 0.
            val chapter = reference.substringAfterLast(' ').substringBefore(':').toIntOrNull() ?: 0
            return book to chapter
        }

        /**
         * Splits on commas outside double quotes and trims each field; quote characters themselves
         * are dropped, so a,"b, c",d yields a, then b, c, then d.
         */
        private fun parseCsvLine(line: String): List<String> {
            val result = mutableListOf<String>()
            var current = StringBuilder()
            var inQuotes = false

            for (char in line) {
                if (char == '"') {
                    inQuotes = !inQuotes
                } else if (char == ',' && !inQuotes) {
                    result.add(current.toString().trim())
                    current = StringBuilder()
                } else {
                    current.append(char)
                }
            }
            // The final field has no trailing comma, so it is added after the loop; an empty line
            // yields one empty field.
            result.add(current.toString().trim())
            return result
        }

        fun loadVerseFromCsv(context: Context, targetDay: Int? = null): Triple<String, String, String>? {
            try {
                context.assets.open("ayat_emas_365_hari.csv").use { inputStream ->
                    val reader = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8))
                    // The header row is skipped and blank lines removed before indexing, so day
                    // numbers count data lines only.
                    val lines = reader.readLines().drop(1).filter { it.isNotBlank() }
                    if (lines.isEmpty()) return null

                    // A targetDay outside 1..lines.size falls back to today's day of year; the
                    // modulo wraps it, e.g. day 366 with 365 lines gives (366 - 1) % 365 = 0, the
                    // first line.
                    val lineIndex = if (targetDay != null && targetDay in 1..lines.size) {
                        targetDay - 1
                    } else {
                        (Calendar.getInstance().get(Calendar.DAY_OF_YEAR) - 1) % lines.size
                    }
                    
                    val line = lines[lineIndex]
                    
                    val cols = parseCsvLine(line)
                    // Column 0 is never read, and a line with fewer than three fields returns
                    // null; the date returned is always today's, not anything from the CSV.
                    if (cols.size >= 3) {
                        val ref     = cols[1].trim()
                        val text    = cols[2].trim()
                        val dateStr = SimpleDateFormat("dd MMM yyyy", Locale("id", "ID")).format(Date())
                        return Triple(ref, text, dateStr)
                    }
                }
            } catch (_: Exception) {}
            return null
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The base class routes standard widget broadcasts to onUpdate, so this call must stay
        // before the custom action check.
        super.onReceive(context, intent)
        if (intent.action == ACTION_REFRESH_VERSE) {
            // The upper bound is exclusive, giving 1..365; if the CSV has fewer lines,
            // loadVerseFromCsv uses the day of year instead.
            val randomDay = Random.nextInt(1, 366)
            val csvVerse = loadVerseFromCsv(context, randomDay)
            if (csvVerse != null) {
                // Book and chapter are taken from the new reference, so a tap opens its chapter.
                val (ref, text, date) = csvVerse
                val (book, chapter) = bookAndChapter(context, ref)
                val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                // apply() writes to disk asynchronously but updates the in-memory prefs at once,
                // so updateAllWidgets below already reads the new verse.
                prefs.edit()
                    .putString(KEY_VERSE_REF, ref)
                    .putString(KEY_VERSE_TEXT, text)
                    .putString(KEY_VERSE_DATE, date)
                    .putInt(KEY_VERSE_BOOK, book)
                    .putInt(KEY_VERSE_CHAPTER, chapter)
                    .apply()
            }
            // Runs even when the CSV could not be read, redrawing the previously stored verse.
            updateAllWidgets(context)
        }
    }
}
