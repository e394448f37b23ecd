/*
 * Robolectric tests for the screen that creates and edits an event. They cover typed texts with
 * their counters and preview, the calendar dialog, the repeat and widget choice dialogs, the
 * colour tiles, the saving rules and the date confirmation listener. Small extension helpers read
 * and type into views by id; choose opens a choice dialog, clicks one radio child and idles the
 * main looper so posted work runs. Saved rows are checked through CdDatabase, which shows that
 * texts are stored escaped and that cdTime is the chosen day's midnight at +08:00.
 */
package mfu.loner.happyevents

import android.app.AlertDialog
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.datepicker.DateConfirmListener
import app.datepicker.db.CdDatabase
import mfu.loner.happyevents.db.beans.CdBean
import mfu.loner.happyevents.widget.LibWidget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class CdOperationActivityTest {

    /**
     * The default intent has no CD_TO_MODIFY extra, so the screen opens for a new event.
     */
    private fun open(intent: Intent = Intent(app, CdOperationActivity::class.java)): CdOperationActivity =
        Robolectric.buildActivity(CdOperationActivity::class.java, intent).setup().get()

    private fun CdOperationActivity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    private fun CdOperationActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun CdOperationActivity.save() = findViewById<View>(R.id.btn_save_cd).performClick()

    private fun CdOperationActivity.choose(label: Int, group: Int, index: Int) {
        findViewById<View>(label).performClick()
        latestDialog()!!.findViewById<RadioGroup>(group).getChildAt(index).performClick()
        idle()
    }

    /**
     * Same pattern as CdBean.getTimeStr without dashes, so labels can be compared to text on
     * screen.
     */
    private fun label(day: LocalDate) = day.format(DateTimeFormatter.ofPattern("yyyy年MM月dd日"))

    @Test
    @Config(shadows = [HomeScreenWidgets::class])
    fun createsAnEventFromEveryChoiceOnTheScreen() {
        offline()
        policyAgreed()
        // A home-screen widget exists beforehand, so saving with "set as widget" has one to
        // redraw.
        val widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(LibWidget::class.java, R.layout.lib_widget_layout)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.ll_btn_add).performClick()
        // Opens the screen from the intent that the main screen's add button started, which checks
        // that path as well.
        val activity = open(shadowOf(app).nextStartedActivity)

        activity.type(R.id.cd_et_title, "生日")
        activity.type(R.id.cd_et_description, "带\"蛋糕\"")
        // Counters count the raw typed characters: 带"蛋糕" is 5 of 200, with the quotes counted
        // unescaped.
        assertEquals("2/30", activity.text(R.id.cd_tv_title_count))
        assertEquals("5/200", activity.text(R.id.cd_tv_description_count))
        assertTrue(texts(activity.findViewById(R.id.cd_preview)).containsAll(listOf("生日", "带\"蛋糕\"")))

        activity.findViewById<View>(R.id.cd_tv_time).performClick()
        val calendar = latestDialog()!!.findViewById<LinearLayout>(R.id.mfu_calendar)
        val arrows = calendar.getChildAt(0) as LinearLayout
        val next = LocalDate.now().plusMonths(1)
        // Child 3 moves forward one month and child 0 back one year. Child 4 has to bring the year
        // back, because the saved day is asserted to fall in next's month and year.
        arrows.getChildAt(3).performClick()
        assertEquals(next.format(DateTimeFormatter.ofPattern("yyyy年MM月")), (arrows.getChildAt(2) as TextView).text.toString())
        arrows.getChildAt(0).performClick()
        assertEquals("${next.year - 1}年", (arrows.getChildAt(2) as TextView).text.substring(0, 5))
        arrows.getChildAt(4).performClick()
        // The day grid is the calendar's third child; tapping 15 both picks the day and closes the
        // dialog.
        calendar.getChildAt(2).withText("15")!!.performClick()
        idle()
        val day = next.withDayOfMonth(15)
        assertEquals(label(day), activity.text(R.id.cd_tv_time))
        assertNull(latestDialog())

        // The repeat dialog's children run one below cdRepeat: child 1 shows repeatSubStr[2] and
        // saves cdRepeat 2.
        activity.choose(R.id.cd_tv_repeat, R.id.ope_repeat_group, 1)
        assertEquals(CdBean.repeatSubStr[2], activity.text(R.id.cd_tv_repeat))
        activity.choose(R.id.cd_tv_widget, R.id.ope_widget_group, 0)
        assertEquals(str(R.string.cdb_widget_set), activity.text(R.id.cd_tv_widget))
        val colours = activity.findViewById<LinearLayout>(R.id.cd_colors)
        (colours.getChildAt(0) as LinearLayout).getChildAt(3).performClick()

        activity.save()
        assertEquals(str(R.string.cdb_create_ok), toastText())
        assertTrue(activity.isFinishing)
        val saved = CdDatabase(app).loadAll().single()
        assertEquals("生日", saved.cdTitle)
        // The description is stored escaped: each quote gains a backslash.
        assertEquals("带\\\"蛋糕\\\"", saved.cdDescription)
        assertEquals(day.atStartOfDay().toInstant(ZoneOffset.ofHours(8)).toEpochMilli(), saved.cdTime)
        assertEquals(2, saved.cdRepeat)
        assertEquals(3, saved.cdColor)
        // widget_show holds the new row's id as a string, and the widget is redrawn to show the
        // title.
        assertEquals(saved.cdId.toString(), prefs().getString("widget_show", null))
        val widgetView = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget)
        assertEquals("生日", widgetView.findViewById<TextView>(R.id.widget_title).text.toString())
    }

    @Test
    fun setToTodayPutsTodayOnTheDateLabel() {
        val activity = open()
        activity.findViewById<View>(R.id.cd_tv_time).performClick()
        latestDialog()!!.findViewById<View>(R.id.mfu_calendar).withText(str(R.string.cdb_set_to_today))!!.performClick()
        assertEquals(label(LocalDate.now()), activity.text(R.id.cd_tv_time))
        assertNull(latestDialog())
    }

    @Test
    fun saveRefusesAnEmptyTitleAndTooLongTexts() {
        val empty = open()
        empty.save()
        assertEquals(str(R.string.cdb_title_null), toastText())
        assertFalse(empty.isFinishing)

        val longTitle = open()
        // One character over each limit: 31 against 30 for the title, 201 against 200 for the
        // description.
        longTitle.type(R.id.cd_et_title, "题".repeat(31))
        longTitle.save()
        assertEquals(str(R.string.cdb_title_too_long), toastText())
        assertFalse(longTitle.isFinishing)

        val longDescription = open()
        longDescription.type(R.id.cd_et_title, "题")
        longDescription.type(R.id.cd_et_description, "述".repeat(201))
        longDescription.save()
        assertEquals(str(R.string.cdb_description_too_long), toastText())
        assertFalse(longDescription.isFinishing)
        assertTrue(CdDatabase(app).loadAll().isEmpty())
    }

    @Test
    fun editsTheEventItWasOpenedFor() {
        // The stored title is escaped; the edit field shows it decoded. Opening for editing
        // indexes repeatSubStr directly with cdRepeat 1.
        val old = addEvent("旧\\\"标题\\\"", 5, repeat = 1, description = "旧描述", color = 2)
        prefs().edit().putString("widget_show", old.cdId.toString()).commit()
        val activity = open(Intent(app, CdOperationActivity::class.java).putExtra("CD_TO_MODIFY", old.cdId))
        assertEquals("旧\"标题\"", activity.text(R.id.cd_et_title))
        assertEquals("旧描述", activity.text(R.id.cd_et_description))
        assertEquals(old.getTimeStr(app), activity.text(R.id.cd_tv_time))
        assertEquals(CdBean.repeatSubStr[1], activity.text(R.id.cd_tv_repeat))
        assertEquals(str(R.string.cdb_widget_set), activity.text(R.id.cd_tv_widget))
        assertEquals(str(R.string.cdb_btn_modify), activity.text(R.id.btn_save_cd))

        // On an event that is already on the widget, cancelling removes widget_show at once,
        // before saving.
        activity.choose(R.id.cd_tv_widget, R.id.ope_widget_group, 1)
        assertNull(prefs().getString("widget_show", null))
        assertEquals(str(R.string.cdb_widget_cancel), activity.text(R.id.cd_tv_widget))

        // Two quotes plus 28 characters make exactly 30, the limit, so the save is accepted. The
        // stored form is 32 characters, so the limit applies to the raw text.
        val title = "\"" + "新".repeat(28) + "\""
        activity.type(R.id.cd_et_title, title)
        activity.save()
        assertEquals(str(R.string.cdb_modify_ok), toastText())
        val saved = CdDatabase(app).loadById(old.cdId)
        assertEquals("\\\"" + "新".repeat(28) + "\\\"", saved.cdTitle)
        // Editing keeps the time and colour and updates the same row instead of adding one.
        assertEquals(old.cdTime, saved.cdTime)
        assertEquals(2, saved.cdColor)
        assertEquals(1, CdDatabase(app).loadAll().size)
    }

    @Test
    fun cancellingSetAsWidgetOnANewEventKeepsTheWidgetsEvent() {
        val shown = addEvent("挂着的", 3)
        prefs().edit().putString("widget_show", shown.cdId.toString()).commit()
        val activity = open()
        activity.type(R.id.cd_et_title, "新的")
        // Set then cancel on a new event leaves the other event's widget_show untouched.
        activity.choose(R.id.cd_tv_widget, R.id.ope_widget_group, 0)
        activity.choose(R.id.cd_tv_widget, R.id.ope_widget_group, 1)
        activity.save()
        assertEquals(shown.cdId.toString(), prefs().getString("widget_show", null))
    }

    @Test
    fun helpTipsShowTheirTextsAndTheArrowCloses() {
        val activity = open()
        for ((tip, title) in listOf(R.id.cd_tv_repeat_tip to R.string.cdb_repeat_help_title, R.id.cd_tv_widget_tip to R.string.cdb_widget_help_title)) {
            activity.findViewById<View>(tip).performClick()
            val dialog = latestDialog()!!
            assertEquals(str(title), dialog.findViewById<TextView>(R.id.long_text_title).text.toString())
            dialog.findViewById<View>(R.id.long_text_ok).performClick()
            assertFalse(dialog.isShowing)
        }
        val toolbar = activity.findViewById<Toolbar>(R.id.cd_operation_toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.filterIsInstance<ImageButton>().single().performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun dateConfirmReadsTheTypedDayLeniently() {
        val activity = open()
        val messages = ArrayList<String>()
        val handler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) { messages.add(msg.data.getString("SELECTED_DATE")!!) }
        }
        fun confirm(typed: String): LocalDate {
            // The month is reset before each call, because a confirmation can change it.
            activity.globalCalendar.set(2026, Calendar.APRIL, 10)
            DateConfirmListener(activity, TextView(activity).apply { text = typed }, handler, AlertDialog.Builder(activity).create()).onClick(null)
            idle()
            return LocalDate.parse(activity.newCd.getTimeStr(app, true))
        }
        // The typed text is the day of the month: "" and "x" act as day 0, which the lenient
        // Calendar rolls back to 31 March. "31" in April, which has 30 days, rolls forward to 1
        // May. The handler gets each result formatted under SELECTED_DATE.
        assertEquals(LocalDate.of(2026, 4, 15), confirm("15"))
        assertEquals(LocalDate.of(2026, 3, 31), confirm(""))
        assertEquals(LocalDate.of(2026, 3, 31), confirm("x"))
        assertEquals(LocalDate.of(2026, 5, 1), confirm("31"))
        assertEquals(listOf("2026年04月15日", "2026年03月31日", "2026年03月31日", "2026年05月01日"), messages)
    }
}
