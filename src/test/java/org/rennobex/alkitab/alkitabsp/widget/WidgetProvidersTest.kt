/*
 * Checks the three home screen widget providers through Robolectric's AppWidgetManager shadow.
 * Values are written to the shared preferences file the providers read, widgets are placed or
 * redrawn, and then the shown texts and the MainActivity intents started by taps are compared. The
 * verse widget is also checked against the bundled CSV, whose rows the tests read themselves to
 * work out which row a day or a refresh should show. Preferences are written before a widget is
 * created or before updateAllWidgets is called, because a widget's views reflect what is stored
 * when it is drawn.
 */
package org.rennobex.alkitab.alkitabsp.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.rennobex.alkitab.alkitabsp.MainActivity
import org.rennobex.alkitab.alkitabsp.R
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetProvidersTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The shadow places widgets with createWidget or createWidgets and returns the view drawn for
     * a widget id.
     */
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))
    /**
     * This is the same file and mode the providers read; values put here take effect at the next
     * draw.
     */
    private val prefs = app.getSharedPreferences("AlkitabWidgetPrefs", Context.MODE_PRIVATE)
    /**
     * Day, short month name and year in the Indonesian locale, the format the widgets show when no
     * date is stored.
     */
    private val today = SimpleDateFormat("dd MMM yyyy", Locale("id", "ID")).format(Date())
    /**
     * The header line is dropped, so index 0 is the row for day 1.
     */
    private val csvRows = app.assets.open("ayat_emas_365_hari.csv").bufferedReader().readLines().drop(1)

    private fun text(widgetId: Int, viewId: Int) =
        widgets.getViewFor(widgetId).findViewById<TextView>(viewId)!!.text.toString()

    /** Taps a view of a placed widget and returns the MainActivity intent that the tap started. */
    private fun tap(widgetId: Int, viewId: Int): Intent {
        widgets.getViewFor(widgetId).findViewById<View>(viewId)!!.performClick()
        // nextStartedActivity takes the started intent off the shadow's queue, so successive taps
        // each see their own intent.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        return intent
    }

    @Test
    fun devotionWidgetShowsTheStoredDevotionAndBothTapsOpenIt() {
        prefs.edit()
            .putString(DevotionWidgetProvider.KEY_DEVOTION_TITLE, "Kasih yang Sabar")
            .putString(DevotionWidgetProvider.KEY_DEVOTION_DATE, "01 Mei 2026")
            .putString(DevotionWidgetProvider.KEY_DEVOTION_PASSAGE, "1 Korintus 13:4-7")
            .putString(DevotionWidgetProvider.KEY_DEVOTION_SNIPPET, "Kasih itu sabar; kasih itu murah hati.")
            .putInt(DevotionWidgetProvider.KEY_DEVOTION_ID, 42)
            .apply()
        val id = widgets.createWidget(DevotionWidgetProvider::class.java, R.layout.widget_devotion)

        assertEquals(
            listOf("Kasih yang Sabar", "01 Mei 2026", "1 Korintus 13:4-7", "Kasih itu sabar; kasih itu murah hati."),
            devotionTexts(id)
        )
        // Both the whole card and the action button carry the same route with the stored id.
        for (view in listOf(R.id.widget_devotion_root, R.id.widget_devotion_action)) {
            val intent = tap(id, view)
            assertEquals("open_devotion", intent.getStringExtra("action"))
            assertEquals(42, intent.getIntExtra("id", -1))
        }
    }

    private fun devotionTexts(id: Int) = listOf(
        R.id.widget_devotion_title, R.id.widget_devotion_date,
        R.id.widget_devotion_passage, R.id.widget_devotion_snippet
    ).map { text(id, it) }

    @Test
    fun quickActionsShowTheLastChapterAndEachButtonOpensItsRoute() {
        prefs.edit()
            .putString(QuickActionsWidgetProvider.KEY_LAST_BOOK_NAME, "Keluaran")
            .putInt(QuickActionsWidgetProvider.KEY_LAST_BOOK_NUMBER, 2)
            .putInt(QuickActionsWidgetProvider.KEY_LAST_CHAPTER, 3)
            .apply()
        val id = widgets.createWidget(QuickActionsWidgetProvider::class.java, R.layout.widget_quick_actions)

        assertEquals("Keluaran 3", text(id, R.id.widget_action_read_subtitle))
        // Read and audio both carry the stored book number and chapter, not the book name.
        for ((view, action) in listOf(R.id.widget_action_read to "open_reader", R.id.widget_action_audio to "open_audio")) {
            val intent = tap(id, view)
            assertEquals(action, intent.getStringExtra("action"))
            assertEquals(2, intent.getIntExtra("book", -1))
            assertEquals(3, intent.getIntExtra("chapter", -1))
        }
        assertEquals("open_devotion", tap(id, R.id.widget_action_devotion).getStringExtra("action"))
        assertEquals("open_verse_of_day", tap(id, R.id.widget_action_verse).getStringExtra("action"))
    }

    @Test
    fun devotionAndQuickActionsShowTheirDefaultsWhenNothingIsStored() {
        val devotion = widgets.createWidget(DevotionWidgetProvider::class.java, R.layout.widget_devotion)
        assertEquals(
            listOf(
                "Renungan Firman Hari Ini", today, "📖 Bacaan Alkitab",
                "Buka aplikasi Alkitab untuk merenungkan firman Tuhan hari ini..."
            ),
            devotionTexts(devotion)
        )
        // A chapter without a book still shows the marker alone.
        prefs.edit().putInt(QuickActionsWidgetProvider.KEY_LAST_CHAPTER, 3).apply()
        val quickActions = widgets.createWidget(QuickActionsWidgetProvider::class.java, R.layout.widget_quick_actions)
        assertEquals("Alkitab", text(quickActions, R.id.widget_action_read_subtitle))
    }

    @Test
    fun updateAllWidgetsRedrawsEveryPlacedInstanceFromTheStoredValues() {
        // With none placed there is nothing to redraw.
        DevotionWidgetProvider.updateAllWidgets(app)
        // Two instances of each provider are placed, so each updateAllWidgets call has to reach
        // every placed id and not just one.
        val devotions = widgets.createWidgets(DevotionWidgetProvider::class.java, R.layout.widget_devotion, 2)
        val quickActions = widgets.createWidgets(QuickActionsWidgetProvider::class.java, R.layout.widget_quick_actions, 2)
        val verses = widgets.createWidgets(VerseOfDayWidgetProvider::class.java, R.layout.widget_verse_of_day, 2)

        prefs.edit()
            .putString(DevotionWidgetProvider.KEY_DEVOTION_TITLE, "Hidup dalam Terang")
            .putString(QuickActionsWidgetProvider.KEY_LAST_BOOK_NAME, "Rut")
            .putInt(QuickActionsWidgetProvider.KEY_LAST_CHAPTER, 2)
            .putString(VerseOfDayWidgetProvider.KEY_VERSE_REF, "Rut 1:16")
            .putString(VerseOfDayWidgetProvider.KEY_VERSE_TEXT, "Bangsamulah bangsaku dan Allahmulah Allahku.")
            .apply()
        // The prefs were written after placing, so these calls are what bring the new values onto
        // the placed widgets.
        DevotionWidgetProvider.updateAllWidgets(app)
        QuickActionsWidgetProvider.updateAllWidgets(app)
        VerseOfDayWidgetProvider.updateAllWidgets(app)

        devotions.forEach { assertEquals("Hidup dalam Terang", text(it, R.id.widget_devotion_title)) }
        // The subtitle joins the stored book name and chapter: "Rut" and 2 give "Rut 2".
        quickActions.forEach { assertEquals("Rut 2", text(it, R.id.widget_action_read_subtitle)) }
        verses.forEach { assertEquals("Rut 1:16", text(it, R.id.widget_verse_reference)) }
    }

    @Test
    fun verseWidgetShowsTodaysCsvRowUntilAVerseIsStored() {
        val id = widgets.createWidget(VerseOfDayWidgetProvider::class.java, R.layout.widget_verse_of_day)
        val day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
        // The reference is the second comma-separated field of the day's row. Rows are indexed by
        // (day - 1) modulo the row count: day 1 takes row 0, and with 365 rows day 366 takes row 0
        // again.
        val reference = csvRows[(day - 1) % csvRows.size].split(",")[1]
        assertEquals(reference, text(id, R.id.widget_verse_reference))
        assertEquals(today, text(id, R.id.widget_verse_date))
        // A tap opens the chapter of the verse shown.
        assertTapOpensChapterOf(id, reference)

        // Once a verse is stored it replaces the CSV row, including the date.
        prefs.edit()
            .putString(VerseOfDayWidgetProvider.KEY_VERSE_REF, "Yosua 1:9")
            .putString(VerseOfDayWidgetProvider.KEY_VERSE_TEXT, "Kuatkan dan teguhkanlah hatimu.")
            .putString(VerseOfDayWidgetProvider.KEY_VERSE_DATE, "01 Jan 2026")
            .apply()
        VerseOfDayWidgetProvider.updateAllWidgets(app)
        assertEquals(
            listOf("Yosua 1:9", "Kuatkan dan teguhkanlah hatimu.", "01 Jan 2026"),
            listOf(R.id.widget_verse_reference, R.id.widget_verse_text, R.id.widget_verse_date).map { text(id, it) }
        )
    }

    @Test
    fun refreshButtonStoresARandomCsvRowAndRedrawsEveryVerseWidget() {
        prefs.edit()
            .putString(VerseOfDayWidgetProvider.KEY_VERSE_REF, "Yosua 1:9")
            .putString(VerseOfDayWidgetProvider.KEY_VERSE_TEXT, "Kuatkan dan teguhkanlah hatimu.")
            .putInt(VerseOfDayWidgetProvider.KEY_VERSE_BOOK, 6)
            .putInt(VerseOfDayWidgetProvider.KEY_VERSE_CHAPTER, 1)
            .apply()
        // Book 6 and chapter 1 belong to the verse stored before. After the refresh, a tap must
        // follow the new reference instead.
        val ids = widgets.createWidgets(VerseOfDayWidgetProvider::class.java, R.layout.widget_verse_of_day, 2)

        widgets.getViewFor(ids[0]).findViewById<View>(R.id.widget_verse_refresh)!!.performClick()
        // Idling the main looper lets the work started by the refresh click finish before the
        // stored values are read back.
        shadowOf(Looper.getMainLooper()).idle()

        // The chosen row is random, so every row is loaded and the one whose reference equals the
        // stored reference is picked. single fails if no row or more than one row has that
        // reference, and !! fails if any row from 1 to the row count loads as null.
        val stored = (1..csvRows.size).map { VerseOfDayWidgetProvider.loadVerseFromCsv(app, it)!! }
            .single { it.first == prefs.getString(VerseOfDayWidgetProvider.KEY_VERSE_REF, null) }
        assertEquals(stored.second, prefs.getString(VerseOfDayWidgetProvider.KEY_VERSE_TEXT, null))
        ids.forEach {
            assertEquals(stored.first, text(it, R.id.widget_verse_reference))
            assertEquals(stored.second, text(it, R.id.widget_verse_text))
        }
        // A tap then opens the chapter of the verse shown, not the one stored before.
        assertTapOpensChapterOf(ids[1], stored.first)
    }

    /** Taps the verse body and expects the book and chapter of [reference], e.g. "Mazmur 23:1". */
    private fun assertTapOpensChapterOf(widgetId: Int, reference: String) {
        val intent = tap(widgetId, R.id.widget_verse_root)
        // The book name is everything before the last space, and the chapter is the part between
        // that space and the colon: "1 Yohanes 4:8" gives "1 Yohanes" and 4.
        assertEquals(booksInCsv[reference.substringBeforeLast(' ')], intent.getIntExtra("book", -1))
        assertEquals(reference.substringAfterLast(' ').substringBefore(':').toInt(), intent.getIntExtra("chapter", -1))
    }

    /**
     * Book numbers for the book names that occur in the CSV. A reference whose book is missing
     * here looks up null, and the book assertion then fails.
     */
    private val booksInCsv = mapOf(
        "Yohanes" to 43, "Mazmur" to 19, "Filipi" to 50, "Amsal" to 20, "Matius" to 40,
        "1 Yohanes" to 62, "Ibrani" to 58, "Roma" to 45, "Yesaya" to 23
    )

    @Test
    fun tappingTheVerseOpensItsBookAndChapter() {
        prefs.edit()
            .putString(VerseOfDayWidgetProvider.KEY_VERSE_REF, "Yohanes 3:16")
            .putString(VerseOfDayWidgetProvider.KEY_VERSE_TEXT, "Karena begitu besar kasih Allah akan dunia ini.")
            .putInt(VerseOfDayWidgetProvider.KEY_VERSE_BOOK, 43)
            .putInt(VerseOfDayWidgetProvider.KEY_VERSE_CHAPTER, 3)
            .apply()
        val id = widgets.createWidget(VerseOfDayWidgetProvider::class.java, R.layout.widget_verse_of_day)
        val intent = tap(id, R.id.widget_verse_root)
        assertEquals("open_verse_of_day", intent.getStringExtra("action"))
        assertEquals(43, intent.getIntExtra("book", -1))
        assertEquals(3, intent.getIntExtra("chapter", -1))
    }

    @Test
    fun csvRowsKeepQuotedCommasAndADayPastTheLastRowGivesTodaysRow() {
        // Row 1 keeps the commas inside its quoted verse text: the text starts with a clause
        // followed by a comma and is still whole at its last words.
        val (reference, text) = VerseOfDayWidgetProvider.loadVerseFromCsv(app, 1)!!
        assertEquals("Yohanes 3:16", reference)
        assertTrue(text.startsWith("Karena begitu besar kasih Allah akan dunia ini, sehingga"))
        assertTrue(text.endsWith("melainkan beroleh hidup yang kekal."))

        // Without a day the loader uses today's row; a day one past the last row is expected to
        // give that same row.
        assertEquals(VerseOfDayWidgetProvider.loadVerseFromCsv(app), VerseOfDayWidgetProvider.loadVerseFromCsv(app, csvRows.size + 1))
    }
}
