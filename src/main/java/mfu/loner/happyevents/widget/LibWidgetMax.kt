/*
 * Renders the large home-screen widget with up to four events read from CdDatabase, each row
 * holding a title, a date and a countdown. flushWidget first picks colours and backgrounds from
 * the "widget_bk" preference. It then moves past repeating events forward with CalendarHelper, and
 * only after that reads the list again, so the rows are built from the advanced times. Every row
 * is first painted in the dim colour and switched to the theme colours only when an event fills
 * it. onUpdate hands off to flushWidget, which pushes one RemoteViews to all instances of this
 * provider.
 */
package mfu.loner.happyevents.widget

import android.annotation.SuppressLint
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log
import android.widget.RemoteViews
import app.datepicker.db.CdDatabase
import app.util.CalendarHelper
import mfu.loner.happyevents.R
import mfu.loner.happyevents.db.beans.CdBean
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Date

class LibWidgetMax : AppWidgetProvider() {
    /**
     * flushWidget can be called with any Context; a null context only logs and returns, leaving
     * the widget as it was. Every call opens its own CdDatabase and builds the whole RemoteViews
     * from scratch rather than changing the previous one.
     */
    @SuppressLint("SimpleDateFormat")
    fun flushWidget(ctx: Context?) {
        if (ctx == null) { Log.e("widget", "flush context null");return }
        var cdBean : CdBean? = null
        var cdBeans : List<CdBean?>? = null
        val remoteViews = RemoteViews(ctx.packageName, R.layout.lib_widget_max_layout)

        // These defaults stay in force when widget_bk matches none of the three cases below; in
        // that case no setBackgroundResource call is made either.
        var titleColor = R.color.colorBlack
        var timeColor = R.color.colorGray
        var subs_time_color = R.color.colorGrayLight
        // A missing preference reads as "0", the case that sets the *_white drawables.
        var bk = ctx.getSharedPreferences("data", Context.MODE_PRIVATE).getString("widget_bk", "0")
        run {
            when (bk) {
                "1" -> {
                    // Theme "1" makes the title, the dates and the dimmed rows all white, and uses
                    // the same widget_corner drawable for the frame and all four rows.
                    timeColor=R.color.colorWhite
                    titleColor=R.color.colorWhite
                    subs_time_color=R.color.colorWhite
                    remoteViews.setInt(R.id.widget_max_main, "setBackgroundResource", R.drawable.widget_corner)
                    remoteViews.setInt(R.id.widget_max_line_01, "setBackgroundResource", R.drawable.widget_corner)
                    remoteViews.setInt(R.id.widget_max_line_02, "setBackgroundResource", R.drawable.widget_corner)
                    remoteViews.setInt(R.id.widget_max_line_03, "setBackgroundResource", R.drawable.widget_corner)
                    remoteViews.setInt(R.id.widget_max_line_04, "setBackgroundResource", R.drawable.widget_corner)
                }
                "0" -> {
                    // Theme "0" leaves timeColor and subs_time_color at their gray defaults; only
                    // the title colour and the drawables change.
                    titleColor=R.color.colorBlack
                    remoteViews.setInt(R.id.widget_max_main, "setBackgroundResource", R.drawable.widget_corner_normal_white)
                    remoteViews.setInt(R.id.widget_max_line_01, "setBackgroundResource", R.drawable.widget_corner_card_white)
                    remoteViews.setInt(R.id.widget_max_line_02, "setBackgroundResource", R.drawable.widget_corner_card_white)
                    remoteViews.setInt(R.id.widget_max_line_03, "setBackgroundResource", R.drawable.widget_corner_card_white)
                    remoteViews.setInt(R.id.widget_max_line_04, "setBackgroundResource", R.drawable.widget_corner_card_white)
                }
                "-2" -> {
                    // Theme "-2" switches only the title to white; dates and dimmed rows keep
                    // their gray defaults on the black drawables.
                    titleColor=R.color.colorWhite
                    remoteViews.setInt(R.id.widget_max_main, "setBackgroundResource", R.drawable.widget_corner_normal_black)
                    remoteViews.setInt(R.id.widget_max_line_01, "setBackgroundResource", R.drawable.widget_corner_card_black)
                    remoteViews.setInt(R.id.widget_max_line_02, "setBackgroundResource", R.drawable.widget_corner_card_black)
                    remoteViews.setInt(R.id.widget_max_line_03, "setBackgroundResource", R.drawable.widget_corner_card_black)
                    remoteViews.setInt(R.id.widget_max_line_04, "setBackgroundResource", R.drawable.widget_corner_card_black)
                }
            }
        }

        // The title colour is set after the when, so it reflects whichever branch ran.
        remoteViews.setTextColor(R.id.widget_max_title, ctx.resources.getColor(titleColor, null))

        val cdDatabase = CdDatabase(ctx)
        // Midnight comes from formatting now in the device's default zone with the time fixed at
        // 00:00:00, then reading that wall-clock value as UTC+8. Subtracting 86,400,000 ms
        // (1000*60*60*24, which fits in Int) moves the bound back one day, so events from the
        // previous day are also checked for repeats.
        val checkRepeat = LocalDateTime.parse(SimpleDateFormat("yyyy-MM-dd 00:00:00").format(Date()), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")).toInstant(
            ZoneOffset.ofHours(8)).toEpochMilli() - (1000 * 60 * 60 * 24) // 保证至少引用最后一天
        // The !! below throws if loadSince returns null; null entries inside the list are skipped
        // by the loop.
        cdBeans = cdDatabase.loadSince(checkRepeat)
        for ( lastDay in cdBeans!!) { // repeat 处理 重复日期
            // Only repeating events whose time lies before today's midnight are advanced. An event
            // at exactly 00:00 today compares equal and is left alone.
            if (lastDay != null && lastDay.cdRepeat > 0) {
                // timeBefore holds the time from before advanceRepeat, so the log line can show the old
                // and new times side by side.
                val timeBefore = lastDay.cdTime
                if (lastDay.cdTime < LocalDateTime.parse(SimpleDateFormat("yyyy-MM-dd 00:00:00").format(Date()), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")).toInstant(ZoneOffset.ofHours(8)).toEpochMilli()) {
                    // advanceRepeat is given the database as well as the bean. The log text below
                    // reads lastDay.cdTime after this call, so it shows whatever value the bean
                    // holds afterwards.
                    CalendarHelper.helper.advanceRepeat(cdDatabase, lastDay, Calendar.getInstance())
                    val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    val logText = lastDay.cdTitle + "  ori=" + timeBefore + "  novl=" + lastDay.cdTime
                    // the log is only written by debuggable builds
                    val debuggable = try {
                        (ctx.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
                    } catch (e: Exception) {
                        // Any failure while reading the flags counts as not debuggable, so nothing
                        // is logged in that case.
                        false
                    }
                    if (debuggable && logText != "") {
                        // The logs directory is created on first use; if mkdirs fails, this entry
                        // is dropped without an error.
                        val logDir = File("${ctx.getExternalFilesDir(null)}/logs")
                        if (logDir.exists() || logDir.mkdirs()) {
                            // The file is opened in append mode, so each advanced event adds
                            // another block to error.log. The writer is closed right after its
                            // single write.
                            val writer = FileWriter("${ctx.getExternalFilesDir(null)}/logs/error.log", true)
                            writer.write("=== LibWidgetMax.flushW @ " + format.format(Date()) + " ===\n" + logText
                                    + "\n----------------------------------------------------------------\n\n")
                            writer.close()
                        }
                    }
                }
            }
        }

        // The list is read again after the advancing loop, so the rows come from the database
        // state left by advanceRepeat. The bound here is today's midnight, one day later than
        // checkRepeat.
        var todayMidnight = LocalDateTime.parse(SimpleDateFormat("yyyy-MM-dd 00:00:00").format(Date()), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")).toInstant(
            ZoneOffset.ofHours(8)).toEpochMilli()
        cdBeans = cdDatabase.loadSince(todayMidnight) // 永远只能引用最新一天
        // size decides how many of the four rows get an event; entries past the fourth are not
        // shown.
        val size = cdBeans!!.size

        // Row 1 is painted in the dim colour first. The branch below overrides all three colours
        // only when an event fills the row, so an empty row stays dim.
        remoteViews.setTextColor(R.id.line_01_title, ctx.resources.getColor(subs_time_color, null))
        remoteViews.setTextColor(R.id.line_01_end_date, ctx.resources.getColor(subs_time_color, null))
        remoteViews.setTextColor(R.id.line_01_cd, ctx.resources.getColor(subs_time_color, null))
        // The if-expression yields the countdown text: dateDiffHtml at scale 1.5 for an event,
        // otherwise the blank placeholder string. Example: with size 2, rows 1 and 2 show events,
        // and rows 3 and 4 show no_events_widget in the dim colour.
        val spannable_cd = if ( size > 0  ) {
            cdBean = cdBeans!![0]
            if ( cdBean != null ) {
                remoteViews.setTextColor(R.id.line_01_title, ctx.resources.getColor(titleColor, null))
                // The date uses timeColor while the title and countdown use titleColor, so under
                // theme "0" the date stays gray beside a black title.
                remoteViews.setTextColor(R.id.line_01_end_date, ctx.resources.getColor(timeColor, null))
                remoteViews.setTextColor(R.id.line_01_cd, ctx.resources.getColor(titleColor, null))
                remoteViews.setTextViewText(R.id.line_01_title, cdBean.getStringLimit())
                remoteViews.setTextViewText(R.id.line_01_end_date, cdBean.getTimeStr(ctx))
                cdBean.dateDiffHtml(ctx, 1.5f, false)
            } else {
                // A null entry gets the same placeholder texts as a missing one.
                remoteViews.setTextViewText(R.id.line_01_title, ctx.resources.getString(R.string.no_events_widget))
                remoteViews.setTextViewText(R.id.line_01_end_date, ctx.resources.getString(R.string.no_events_widget_blank))
                ctx.resources.getString(R.string.no_events_widget_blank)
            }
        } else {
            remoteViews.setTextViewText(R.id.line_01_title, ctx.resources.getString(R.string.no_events_widget))
            remoteViews.setTextViewText(R.id.line_01_end_date, ctx.resources.getString(R.string.no_events_widget_blank))
            ctx.resources.getString(R.string.no_events_widget_blank)
        }
        remoteViews.setTextViewText(R.id.line_01_cd, spannable_cd)

        // Rows 2 to 4 repeat row 1 with indices 1, 2 and 3. A change to one row's colours or texts
        // needs the same change in all four blocks.
        remoteViews.setTextColor(R.id.line_02_title, ctx.resources.getColor(subs_time_color, null))
        remoteViews.setTextColor(R.id.line_02_end_date, ctx.resources.getColor(subs_time_color, null))
        remoteViews.setTextColor(R.id.line_02_cd, ctx.resources.getColor(subs_time_color, null))
        val spannable_cd2 = if ( size > 1 ) {
            // get is reached only when size > 1, so index 1 is always in range.
            cdBean = cdBeans?.get(1)
            if ( cdBean != null ) {
                remoteViews.setTextColor(R.id.line_02_title, ctx.resources.getColor(titleColor, null))
                remoteViews.setTextColor(R.id.line_02_end_date, ctx.resources.getColor(timeColor, null))
                remoteViews.setTextColor(R.id.line_02_cd, ctx.resources.getColor(titleColor, null))
                remoteViews.setTextViewText(R.id.line_02_title, cdBean.getStringLimit())
                remoteViews.setTextViewText(R.id.line_02_end_date, cdBean.getTimeStr(ctx))
                cdBean.dateDiffHtml(ctx, 1.5f, false)
            } else {
                remoteViews.setTextViewText(R.id.line_02_title, ctx.resources.getString(R.string.no_events_widget))
                remoteViews.setTextViewText(R.id.line_02_end_date, ctx.resources.getString(R.string.no_events_widget_blank))
                ctx.resources.getString(R.string.no_events_widget_blank)
            }
        } else {
            remoteViews.setTextViewText(R.id.line_02_title, ctx.resources.getString(R.string.no_events_widget))
            remoteViews.setTextViewText(R.id.line_02_end_date, ctx.resources.getString(R.string.no_events_widget_blank))
            ctx.resources.getString(R.string.no_events_widget_blank)
        }
        remoteViews.setTextViewText(R.id.line_02_cd, spannable_cd2)

        remoteViews.setTextColor(R.id.line_03_title, ctx.resources.getColor(subs_time_color, null))
        remoteViews.setTextColor(R.id.line_03_end_date, ctx.resources.getColor(subs_time_color, null))
        remoteViews.setTextColor(R.id.line_03_cd, ctx.resources.getColor(subs_time_color, null))
        val spannable_cd3 = if ( size > 2 ) {
            cdBean = cdBeans?.get(2)
            if ( cdBean != null ) {
                remoteViews.setTextColor(R.id.line_03_title, ctx.resources.getColor(titleColor, null))
                remoteViews.setTextColor(R.id.line_03_end_date, ctx.resources.getColor(timeColor, null))
                remoteViews.setTextColor(R.id.line_03_cd, ctx.resources.getColor(titleColor, null))
                remoteViews.setTextViewText(R.id.line_03_title, cdBean.getStringLimit())
                remoteViews.setTextViewText(R.id.line_03_end_date, cdBean.getTimeStr(ctx))
                cdBean.dateDiffHtml(ctx, 1.5f, false)
            } else {
                remoteViews.setTextViewText(R.id.line_03_title, ctx.resources.getString(R.string.no_events_widget))
                remoteViews.setTextViewText(R.id.line_03_end_date, ctx.resources.getString(R.string.no_events_widget_blank))
                ctx.resources.getString(R.string.no_events_widget_blank)
            }
        } else {
            remoteViews.setTextViewText(R.id.line_03_title, ctx.resources.getString(R.string.no_events_widget))
            remoteViews.setTextViewText(R.id.line_03_end_date, ctx.resources.getString(R.string.no_events_widget_blank))
            ctx.resources.getString(R.string.no_events_widget_blank)
        }
        remoteViews.setTextViewText(R.id.line_03_cd, spannable_cd3)

        remoteViews.setTextColor(R.id.line_04_title, ctx.resources.getColor(subs_time_color, null))
        remoteViews.setTextColor(R.id.line_04_end_date, ctx.resources.getColor(subs_time_color, null))
        remoteViews.setTextColor(R.id.line_04_cd, ctx.resources.getColor(subs_time_color, null))
        val spannable_cd4 = if ( size > 3 ) {
            cdBean = cdBeans?.get(3)
            if ( cdBean != null ) {
                remoteViews.setTextColor(R.id.line_04_title, ctx.resources.getColor(titleColor, null))
                remoteViews.setTextColor(R.id.line_04_end_date, ctx.resources.getColor(timeColor, null))
                remoteViews.setTextColor(R.id.line_04_cd, ctx.resources.getColor(titleColor, null))
                remoteViews.setTextViewText(R.id.line_04_title, cdBean.getStringLimit())
                remoteViews.setTextViewText(R.id.line_04_end_date, cdBean.getTimeStr(ctx))
                cdBean.dateDiffHtml(ctx, 1.5f, false)
            } else {
                remoteViews.setTextViewText(R.id.line_04_title, ctx.resources.getString(R.string.no_events_widget))
                remoteViews.setTextViewText(R.id.line_04_end_date, ctx.resources.getString(R.string.no_events_widget_blank))
                ctx.resources.getString(R.string.no_events_widget_blank)
            }
        } else {
            remoteViews.setTextViewText(R.id.line_04_title, ctx.resources.getString(R.string.no_events_widget))
            remoteViews.setTextViewText(R.id.line_04_end_date, ctx.resources.getString(R.string.no_events_widget_blank))
            ctx.resources.getString(R.string.no_events_widget_blank)
        }
        remoteViews.setTextViewText(R.id.line_04_cd, spannable_cd4)

        // Updating by ComponentName sends this view to every LibWidgetMax instance, not only to
        // the ids given to onUpdate.
        val appWidgetManager = AppWidgetManager.getInstance(ctx)
        appWidgetManager.updateAppWidget(ComponentName(ctx, LibWidgetMax::class.java), remoteViews)
    }

    /**
     * appWidgetIds go no further than super; flushWidget redraws all instances anyway.
     */
    override fun onUpdate(context: Context?, appWidgetManager: AppWidgetManager?, appWidgetIds: IntArray?) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        flushWidget( context )
    }

}
