/*
 * Robolectric tests of the event rules: storing, loading, updating and deleting through
 * CdDatabase, moving repeating events on through CalendarHelper, the day-count text from
 * CdBean.dateDiffHtml, and the escaping that saved and exported text passes through. Events come
 * from addEvent in TestSupport, which dates them at whole days from today's midnight at +08:00, so
 * every expectation is relative to the day the test runs.
 */
package mfu.loner.happyevents

import android.database.sqlite.SQLiteDatabase
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import app.datepicker.db.CdDatabase
import app.util.CalendarHelper
import com.google.gson.Gson
import mfu.loner.happyevents.db.beans.CdBean
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Calendar
import java.util.WeakHashMap

@RunWith(RobolectricTestRunner::class)
class RulesTest {

    /**
     * Epoch millis of the given day's midnight at +08:00, the same reading today() uses, so
     * expected cdTime values compare exactly: (2024, 1, 31) is 2024-01-30T16:00Z.
     */
    private fun midnight(year: Int, month: Int, day: Int) =
        LocalDate.of(year, month, day).atStartOfDay().toInstant(ZoneOffset.ofHours(8)).toEpochMilli()

    /** Databases opened and not yet closed, as SQLiteDatabase itself keeps count of them. */
    private fun openDatabases(): Int {
        // Reads the private static map by reflection; the keys are counted only when still open,
        // since closed databases can linger as weak keys until collected.
        val field = SQLiteDatabase::class.java.getDeclaredField("sActiveDatabases").apply { isAccessible = true }
        val active = field.get(null) as WeakHashMap<*, *>
        // WeakHashMap is not thread-safe, so it is iterated while holding its monitor.
        return synchronized(active) { active.keys.count { (it as SQLiteDatabase).isOpen } }
    }

    @Test
    fun databaseStoresLoadsUpdatesAndDeletes() {
        val db = CdDatabase(app)
        val yesterday = addEvent("昨天", -1)
        val later = addEvent("以后", 9)
        val today = addEvent("今天", 0)
        // Each test starts with an empty database, so insert hands out ids 1, 2, 3 in call order
        // and writes them back into the beans.
        assertEquals(listOf(1, 2, 3), listOf(yesterday.cdId, later.cdId, today.cdId))

        // loadAll sorts by cdTime descending: +9, 0, -1 days.
        assertEquals(listOf("以后", "今天", "昨天"), db.loadAll().map { it.cdTitle })
        // The bound is inclusive and the order ascending, so today's event comes first and
        // yesterday's is left out.
        assertEquals(listOf("今天", "以后"), db.loadSince(today.cdTime).map { it.cdTitle })
        assertEquals("今天", db.loadToday().cdTitle)
        // An unknown id, whether 0 or 42, yields an empty bean with cdId 0, not null.
        assertEquals(0, db.loadById(0).cdId)
        assertEquals(0, db.loadById(42).cdId)

        later.cdTitle = "改过"
        later.cdCreatetime = 5
        later.cdColor = 7
        db.update(later)
        val updated = db.loadById(later.cdId)
        assertEquals("改过", updated.cdTitle)
        assertEquals(7, updated.cdColor)
        // update writes title and color but leaves cdCreatetime as stored, so the 5 set above
        // reads back as 0.
        assertEquals(0L, updated.cdCreatetime)

        db.deleteById(today.cdId)
        assertEquals(listOf("改过", "昨天"), db.loadAll().map { it.cdTitle })
        // With today's event gone, loadToday gives the event nine days ahead: it returns the next
        // event from today on.
        assertEquals("改过", db.loadToday().cdTitle)
        // Every database opened by the calls above has been closed again.
        assertEquals(0, openDatabases())
    }

    @Test
    fun advanceRepeatMovesWeeklyMonthlyAndYearlyEventsOnAndStoresThem() {
        val db = CdDatabase(app)
        // From 2024-01-31, repeat 1 adds a week, repeat 2 a month, where February 2024 has no 31st
        // and lands on its last day, the 29th, and repeat 3 a year.
        for ((repeat, next) in listOf(1 to midnight(2024, 2, 7), 2 to midnight(2024, 2, 29), 3 to midnight(2025, 1, 31))) {
            val bean = CdBean()
            bean.cdTime = midnight(2024, 1, 31)
            bean.cdRepeat = repeat
            db.insert(bean)
            CalendarHelper.helper.advanceRepeat(db, bean, Calendar.getInstance())
            assertEquals(next, bean.cdTime)
            // The moved date is also written back to the stored row.
            assertEquals(next, db.loadById(bean.cdId).cdTime)
        }
    }

    @Test
    fun dayCountsReadDifferentlyBeforeOnAndAfterToday() {
        // Renders an event dated a whole number of days from today, with the number scaled by 1.8.
        fun diff(days: Int, newLine: Boolean = false): Spanned {
            val bean = CdBean()
            bean.cdTime = today() + days * DAY
            return bean.dateDiffHtml(app, 1.8f, newLine)
        }
        assertEquals("还有 3 天", diff(3).toString())
        // newLine puts the break between the leading word and the number.
        assertEquals("还有\n3 天", diff(3, true).toString())
        // On the day itself only the word shows, with no number.
        assertEquals("今天", diff(0).toString())
        assertEquals("已过 12 天", diff(-12).toString())
        val number = diff(-12)
        // Exactly one RelativeSizeSpan exists, covering just the digits and carrying the factor
        // passed in.
        val span = number.getSpans(0, number.length, RelativeSizeSpan::class.java).single()
        assertEquals("12", number.subSequence(number.getSpanStart(span), number.getSpanEnd(span)).toString())
        assertEquals(1.8f, span.sizeChange)
    }

    @Test
    fun textWithQuotesBackslashesAndLineBreaksSurvivesSaveExportAndImport() {
        val bean = CdBean()
        // Holds a quote, a backslash followed by n, a backslash before a real line break, and a
        // tab.
        val typed = "他说\"好\"\\n路径\\\n第二行\t"
        val saved = bean.convertCharacter(typed)
        // convertCharacter runs once on save and again on export, where the result is wrapped in
        // quotes as a JSON string literal; Gson's parsing then undoes exactly the export level.
        val exported = "\"" + bean.convertCharacter(saved) + "\""
        val parsed = Gson().fromJson(exported, String::class.java)
        assertEquals(saved, parsed)
        assertEquals(typed, bean.reConvertCharacter(parsed))
        // A backslash before a letter it does not pair with, and a trailing lone backslash, are
        // left as they are.
        assertEquals("a\\qb\\", bean.reConvertCharacter("a\\qb\\"))
    }
}
