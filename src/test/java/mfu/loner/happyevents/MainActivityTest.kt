/*
 * Robolectric tests of the main screen: a two-page pager holding the list and settings, the
 * privacy dialog on start, list sections for today, upcoming and past events, tile details and
 * editing, long-press deletion, night colours, the widget background setting and the help and
 * feedback links. setUp calls offline before each test. Most tests call policyAgreed first; the
 * privacy test leaves it out and sees the dialog on start. Helpers reach a page through the
 * adapter, the section under a heading and the tile that holds a title.
 */
package mfu.loner.happyevents

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.Switch
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import app.datepicker.db.CdDatabase
import app.datepicker.pager.ViewPagerAdapter
import app.dialog.DialogHelper
import app.util.CalendarHelper
import mfu.loner.happyevents.db.beans.CdBean
import mfu.loner.happyevents.widget.LibWidget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun setUp() = offline()

    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Reads the adapter's views directly, so either page can be reached whichever page is showing.
     */
    private fun MainActivity.page(index: Int): View =
        (findViewById<ViewPager>(R.id.vp).adapter as ViewPagerAdapter).views[index]

    /**
     * A heading's TextView sits in a row inside list_main, and that section's LinearLayout is the
     * next child after the row. A change to that order breaks this lookup.
     */
    private fun MainActivity.section(heading: Int): LinearLayout {
        val list = findViewById<LinearLayout>(R.id.list_main)
        val title = list.withText(str(heading))!!
        return list.getChildAt(list.indexOfChild(title.parent as View) + 1) as LinearLayout
    }

    /**
     * A tile is the parent of its title TextView.
     */
    private fun MainActivity.tile(title: String): View = findViewById<View>(R.id.list_main).withText(title)!!.parent as View

    private fun nextStarted(): Intent = shadowOf(app).nextStartedActivity

    @Test
    fun startsOnAnEmptyDatabaseWithItsListAndSettingsPages() {
        policyAgreed()
        val activity = start()
        assertEquals(2, activity.findViewById<ViewPager>(R.id.vp).adapter!!.count)
        assertTrue(texts(activity.page(0)).contains(str(R.string.empty_tip)))
        assertNotNull(activity.page(1).findViewById<Switch>(R.id.setting_switch_auto_night))
    }

    @Test
    fun tabsAndSwipesSwitchPageIconAndColour() {
        policyAgreed()
        val activity = start()
        val pager = activity.findViewById<ViewPager>(R.id.vp)
        val selected = activity.getColor(R.color.selected)
        // createdFromResId tells which drawable resource an ImageView currently shows.
        fun icon(id: Int) = shadowOf(activity.findViewById<ImageView>(id).drawable).createdFromResId

        activity.findViewById<View>(R.id.nav_setting).performClick()
        assertEquals(1, pager.currentItem)
        assertEquals(R.drawable.ic_setting_selected, icon(R.id.iv_setting))
        assertEquals(R.drawable.ic_list, icon(R.id.iv_list))
        assertEquals(selected, activity.findViewById<TextView>(R.id.tv_setting).currentTextColor)

        // Setting currentItem directly stands in for a swipe; the page listener still updates
        // icons and colours.
        pager.currentItem = 0
        assertEquals(R.drawable.ic_list_selected, icon(R.id.iv_list))
        assertEquals(selected, activity.findViewById<TextView>(R.id.tv_list).currentTextColor)
        assertEquals(activity.getColor(R.color.normal), activity.findViewById<TextView>(R.id.tv_setting).currentTextColor)
    }

    @Test
    fun privacyPolicyShowsUntilAgreedAndLinksToTheFullText() {
        start()
        val dialog = latestDialog()!!
        assertEquals(str(R.string.app_name) + str(R.string.m_pp_update), dialog.findViewById<TextView>(R.id.policy_title).text.toString())
        dialog.findViewById<View>(R.id.policy_address).performClick()
        val link = nextStarted()
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals(str(R.string.m_pp_addr), link.dataString)

        dialog.findViewById<View>(R.id.policy_cancel).performClick()
        assertFalse(dialog.isShowing)
        // Cancelling stores nothing, so the next start shows the dialog again.
        assertNull(prefs().getString("CD_EVENTS_POLICY", null))

        start()
        val again = latestDialog()!!
        again.findViewById<View>(R.id.policy_ok).performClick()
        // OK stores the policy version string; with it in place the third start shows no dialog.
        assertEquals(str(R.string.m_pp_version), prefs().getString("CD_EVENTS_POLICY", null))

        start()
        assertNull(latestDialog())
    }

    @Test
    fun listSortsTodayUpcomingAndPastAndMovesRepeatingEventsOn() {
        policyAgreed()
        addEvent("今天的事", 0)
        addEvent("远", 10)
        addEvent("近", 3)
        addEvent("旧事", -5)
        // A weekly event 3 days past is moved on by 7 days to today + 4. Upcoming events are then
        // listed by time: 近 at 3 days, 周会 at 4 days, 远 at 10 days.
        val weekly = addEvent("周会", -3, repeat = 1)
        val activity = start()

        assertTrue(texts(activity.section(R.string.now)).contains("今天的事"))
        val upcoming = texts(activity.section(R.string.feature)).filter { it in listOf("远", "近", "周会") }
        assertEquals(listOf("近", "周会", "远"), upcoming)
        assertTrue(texts(activity.section(R.string.pass)).contains("旧事"))
        assertEquals(today() + 4 * DAY, CdDatabase(app).loadById(weekly.cdId).cdTime)

        val heading = activity.findViewById<View>(R.id.list_main).withText(str(R.string.feature))!!.parent as View
        // Clicking a heading row hides its section, and clicking again shows it.
        heading.performClick()
        assertEquals(View.GONE, activity.section(R.string.feature).visibility)
        heading.performClick()
        assertEquals(View.VISIBLE, activity.section(R.string.feature).visibility)
    }

    @Test
    fun tappingATileShowsItsDetailsAndOpensTheEditScreen() {
        policyAgreed()
        // Stored escaped, shown decoded on the tile and in the details; repeat 3 gives
        // repeatStr[3].
        val party = addEvent("\\\"聚会\\\"", 2, repeat = 3, description = "带礼物")
        addEvent("体检", 5)
        val activity = start()

        activity.tile("\"聚会\"").performClick()
        val dialog = latestDialog()!!
        assertEquals("\"聚会\"", dialog.findViewById<TextView>(R.id.detail_title).text.toString())
        assertEquals(SimpleDateFormat("yyyy年MM月dd日").format(Date(party.cdTime)), dialog.findViewById<TextView>(R.id.detail_date).text.toString())
        assertEquals(CdBean.repeatStr[3], dialog.findViewById<TextView>(R.id.detail_repeat).text.toString())
        assertEquals("带礼物", dialog.findViewById<TextView>(R.id.detail_description).text.toString())
        dialog.findViewById<Button>(R.id.btn_to_ope).performClick()
        idle()
        val edit = nextStarted()
        assertEquals(CdOperationActivity::class.java.name, edit.component!!.className)
        // The edit screen is opened with the tile's id under CD_TO_MODIFY.
        assertEquals(party.cdId, edit.getIntExtra("CD_TO_MODIFY", -1))

        activity.tile("体检").performClick()
        // An event with no description shows the placeholder text.
        assertEquals(str(R.string.m_no_description), latestDialog()!!.findViewById<TextView>(R.id.detail_description).text.toString())
    }

    @Test
    @Config(shadows = [HomeScreenWidgets::class])
    fun longPressDeletesOnlyWithTheSecondEntry() {
        policyAgreed()
        val gone = addEvent("要删的", 1)
        addEvent("留下的", 2)
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val widget = widgets.createWidget(LibWidget::class.java, R.layout.lib_widget_layout)
        val activity = start()

        activity.tile("要删的").performLongClick()
        // Menu item 0 refuses with a toast and the row stays. Item 1 deletes it, after which
        // loadById returns the blank bean with cdId 0.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        assertEquals(str(R.string.m_id_forbidden), toastText())
        assertEquals(gone.cdId, CdDatabase(app).loadById(gone.cdId).cdId)

        activity.tile("要删的").performLongClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        assertEquals(str(R.string.m_delete_event), toastText())
        assertEquals(0, CdDatabase(app).loadById(gone.cdId).cdId)
        val shown = texts(activity.findViewById(R.id.list_main))
        assertFalse(shown.contains("要删的"))
        assertTrue(shown.contains("留下的"))
        // The widget is redrawn and now shows the remaining event.
        assertEquals("留下的", widgets.getViewFor(widget).findViewById<TextView>(R.id.widget_title).text.toString())
    }

    @Test
    fun autoNightSwitchIsStoredAndNightScreensFollowIt() {
        policyAgreed()
        val switch = start().page(1).findViewById<Switch>(R.id.setting_switch_auto_night)
        switch.performClick()
        // Stored as the strings "1" and "0", not as a boolean.
        assertEquals("1", prefs().getString("auto_night", null))
        switch.performClick()
        assertEquals("0", prefs().getString("auto_night", null))
    }

    @Test
    @Config(qualifiers = "night")
    fun withAutoNightOnANightSystemTurnsTheScreenBlack() {
        policyAgreed()
        prefs().edit().putString("auto_night", "1").commit()
        try {
            val activity = start()
            val pager = activity.findViewById<ViewPager>(R.id.vp)
            assertEquals(app.getColor(R.color.colorTrueBlack), (pager.background as ColorDrawable).color)
            val nightText = app.getColor(R.color.colorNightText)
            activity.page(1).findViewById<View>(R.id.setting_widget_bk_ope).performClick()
            val choices = latestDialog()!!.findViewById<RadioGroup>(R.id.setting_widget_bk_group)
            for (i in 0 until choices.childCount) assertEquals(nightText, (choices.getChildAt(i) as TextView).currentTextColor)
            val help = Robolectric.buildActivity(WidgetHelpActivity::class.java).setup().get()
            for (id in listOf(R.id.widget_help_01, R.id.widget_help_04, R.id.widget_help_07, R.id.widget_help_08))
                assertEquals(nightText, help.findViewById<TextView>(id).currentTextColor)
        } finally {
            // nightMode is static, so it is reset here to keep later tests in the same JVM from
            // seeing night colours.
            CalendarHelper.nightMode = 0
        }
    }

    @Test
    @Config(shadows = [HomeScreenWidgets::class])
    fun widgetBackgroundChoiceIsStoredAndRedrawsTheWidgets() {
        policyAgreed()
        addEvent("看海", 4)
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(LibWidget::class.java, R.layout.lib_widget_layout)
        val activity = start()

        activity.page(1).findViewById<View>(R.id.setting_widget_bk_ope).performClick()
        val group = latestDialog()!!.findViewById<RadioGroup>(R.id.setting_widget_bk_group)
        assertEquals(3, group.childCount)
        // Child 1 stores "-2"; LibWidget maps that to the black background with white text, which
        // the title colour below confirms.
        group.getChildAt(1).performClick()
        idle()
        assertEquals("-2", prefs().getString("widget_bk", null))
        // Choosing closes the dialog.
        assertNull(latestDialog())
        val title = widgets.getViewFor(id).findViewById<TextView>(R.id.widget_title)
        assertEquals("看海", title.text.toString())
        assertEquals(app.getColor(R.color.colorWhite), title.currentTextColor)
    }

    @Test
    fun widgetHelpOpensFromSettingsAndFromTheEmptyList() {
        policyAgreed()
        val activity = start()
        activity.page(1).findViewById<View>(R.id.navi_help_widget_ope).performClick()
        assertEquals(WidgetHelpActivity::class.java.name, nextStarted().component!!.className)
        // The empty list offers its own button to the widget help.
        activity.page(0).withText(str(R.string.empty_text_button_widget))!!.performClick()
        val intent = nextStarted()
        assertEquals(WidgetHelpActivity::class.java.name, intent.component!!.className)

        val help = Robolectric.buildActivity(WidgetHelpActivity::class.java, intent).setup().get()
        val shown = texts(help.findViewById(android.R.id.content))
        val helpTexts = listOf(R.string.widget_help_01, R.string.widget_help_02, R.string.widget_help_03, R.string.widget_help_04,
            R.string.widget_help_05, R.string.widget_help_06, R.string.widget_help_07, R.string.widget_help_08)
        for (text in helpTexts) assertTrue(shown.contains(str(text)))
    }

    @Test
    fun privacyPolicyFromSettingsHasOneButtonThatToasts() {
        policyAgreed()
        start().page(1).findViewById<View>(R.id.navi_help_pp_ope).performClick()
        val dialog = latestDialog()!!
        assertEquals(str(R.string.app_name) + str(R.string.m_pp_detail), dialog.findViewById<TextView>(R.id.policy_title).text.toString())
        // The settings version hides cancel, leaving only OK.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.policy_cancel).visibility)
        val ok = dialog.findViewById<Button>(R.id.policy_ok)
        assertEquals(str(R.string.set_help_pp_btn_ok), ok.text.toString())
        ok.performClick()
        assertEquals(str(R.string.m_pp_agreed), toastText())
        assertFalse(dialog.isShowing)
    }

    @Test
    fun policyDialogTellsItsHandlerOfTheOkButton() {
        policyAgreed()
        val messages = ArrayList<Int>()
        val handler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) { messages.add(msg.what) }
        }
        // OK is reported to the handler as what = 1; idle delivers the message.
        DialogHelper(start()).showPolicyDialog("标题", "内容", "好", {}, "不", handler = handler)
        latestDialog()!!.findViewById<View>(R.id.policy_ok).performClick()
        idle()
        assertEquals(listOf(1), messages)
    }

    @Test
    fun feedbackConfirmsBeforeOpeningItsPageAndMailOpensAMessage() {
        policyAgreed()
        val settings = start().page(1)
        settings.findViewById<View>(R.id.navi_help_tucao_ope).performClick()
        val dialog = latestDialog()!!
        assertEquals(str(R.string.set_help_tucao_ope_tip), dialog.findViewById<TextView>(R.id.perm_content).text.toString())
        // The feedback page opens only after this confirmation.
        dialog.findViewById<View>(R.id.comfirm_ok).performClick()
        val page = nextStarted()
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals(str(R.string.set_help_tucao_address), page.dataString)

        settings.findViewById<View>(R.id.navi_help_email_ope).performClick()
        val mail = nextStarted()
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto", mail.data!!.scheme)
        // The mail URI carries an empty cc before the subject.
        assertTrue(mail.dataString!!.startsWith("mailto:" + str(R.string.set_help_email_address) + "?cc=&subject="))
    }
}
