/*
 * Places each widget provider on a simulated home screen and checks the views it renders. The
 * HomeScreenWidgets shadow makes views pushed for a provider's ComponentName reach the widget
 * created here, so getViewFor returns what the provider drew. The providers read the chosen
 * event's id from the "widget_show" preference and the theme from "widget_bk".
 */
package mfu.loner.happyevents

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.view.View
import android.widget.TextView
import app.datepicker.db.CdDatabase
import mfu.loner.happyevents.widget.LibWidget
import mfu.loner.happyevents.widget.LibWidgetMax
import mfu.loner.happyevents.widget.LibWidgetMini
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HomeScreenWidgets::class])
class WidgetTest {

    /**
     * Creating the widget runs the provider's update, so the returned view already holds its
     * texts.
     */
    private fun place(provider: Class<out AppWidgetProvider>, layout: Int): View {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        return widgets.getViewFor(widgets.createWidget(provider, layout))
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun widgetsShowTheChosenOrNextEventsInTheChosenTheme() {
        val chosen = addEvent("选中的日子", 20)
        for ((i, title) in listOf("一", "二", "三", "四", "五").withIndex()) addEvent(title, i + 1)
        addEvent("昨天", -1)
        // Chooses the event 20 days ahead, and "-2" as the theme, which the checks below expect to
        // give white text.
        prefs().edit().putString("widget_show", chosen.cdId.toString()).putString("widget_bk", "-2").commit()
        val white = app.getColor(R.color.colorWhite)

        val standard = place(LibWidget::class.java, R.layout.lib_widget_layout)
        assertEquals("选中的日子", standard.text(R.id.widget_title))
        assertEquals(chosen.getTimeStr(app), standard.text(R.id.widget_date))
        assertEquals("还有 20 天", standard.text(R.id.widget_cd))
        assertEquals(white, standard.findViewById<TextView>(R.id.widget_title).currentTextColor)

        val mini = place(LibWidgetMini::class.java, R.layout.lib_widget_mini_layout)
        assertEquals("选中的日子", mini.text(R.id.widget_title_mini))
        assertEquals("还有 20 天", mini.text(R.id.widget_cd_mini))
        assertEquals(white, mini.findViewById<TextView>(R.id.widget_cd_mini).currentTextColor)

        // The large widget ignores the choice and lists the next four events by date: 1 to 4 days
        // ahead, leaving out yesterday's event, the fifth event and the chosen one.
        val max = place(LibWidgetMax::class.java, R.layout.lib_widget_max_layout)
        val lines = listOf(R.id.line_01_title, R.id.line_02_title, R.id.line_03_title, R.id.line_04_title)
        assertEquals(listOf("一", "二", "三", "四"), lines.map { max.text(it) })
        assertEquals("还有 1 天", max.text(R.id.line_01_cd))
        assertEquals(white, max.findViewById<TextView>(R.id.widget_max_title).currentTextColor)
    }

    @Test
    fun aMissingChoiceFallsBackAndAPassedRepeatingChoiceMovesOn() {
        // Id 999 names no event, and the database is still empty, so all three providers show the
        // no-events text.
        prefs().edit().putString("widget_show", "999").commit()
        assertEquals(str(R.string.no_events_widget), place(LibWidget::class.java, R.layout.lib_widget_layout).text(R.id.widget_title))
        assertEquals(str(R.string.no_events_widget), place(LibWidgetMini::class.java, R.layout.lib_widget_mini_layout).text(R.id.widget_title_mini))
        assertEquals(str(R.string.no_events_widget), place(LibWidgetMax::class.java, R.layout.lib_widget_max_layout).text(R.id.line_01_title))

        addEvent("下一个", 6)
        // The choice still names a missing id, but now the standard widget falls back to the next
        // event.
        assertEquals("下一个", place(LibWidget::class.java, R.layout.lib_widget_layout).text(R.id.widget_title))

        val weekly = addEvent("周会", -3, repeat = 1)
        prefs().edit().putString("widget_show", weekly.cdId.toString()).commit()
        // A weekly event 3 days past is moved a week on, to 4 days ahead, and the move is written
        // back to the database.
        assertEquals("还有 4 天", place(LibWidget::class.java, R.layout.lib_widget_layout).text(R.id.widget_cd))
        assertEquals(today() + 4 * DAY, CdDatabase(app).loadById(weekly.cdId).cdTime)
    }
}
