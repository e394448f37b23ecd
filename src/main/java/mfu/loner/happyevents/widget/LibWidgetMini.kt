/*
 * Renders the small widget with a single event: the one whose id is stored in the "widget_show"
 * preference, or else the one returned by loadToday. Past repeating events are moved forward with
 * CalendarHelper before the view is built. After that, the "widget_bk" preference picks the text
 * colour and the background. onUpdate hands off to flushWidget, which updates every instance of
 * this provider.
 */
package mfu.loner.happyevents.widget

import android.annotation.SuppressLint
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.util.Log
import android.widget.RemoteViews
import app.datepicker.db.CdDatabase
import app.util.CalendarHelper
import mfu.loner.happyevents.R
import mfu.loner.happyevents.db.beans.CdBean
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Date

class LibWidgetMini : AppWidgetProvider() {
    @SuppressLint("SimpleDateFormat")
    fun flushWidget(ctx: Context?) {
        if (ctx == null) { Log.e("widget_mini", "flush context null");return }
        var cdBean : CdBean? = null

        val cdDatabase = CdDatabase(ctx)
        // A missing or empty value means no event was chosen. A value that is not a number makes
        // toInt throw.
        var selectedId = ctx.getSharedPreferences("data", Context.MODE_PRIVATE).getString("widget_show", "")

        if ( selectedId != null && selectedId.isNotEmpty() ) {
            cdBean = cdDatabase.loadById(  selectedId.toInt() )
            // cdId > 0 is taken to mean the stored id was found; any other result falls back to
            // loadToday.
            if ( cdBean.cdId > 0 ) {
                if (cdBean.cdRepeat > 0) {
                    // Midnight is computed as in LibWidgetMax: today's date in the default zone,
                    // read as UTC+8. An event at exactly 00:00 today is not advanced.
                    if (cdBean.cdTime < LocalDateTime.parse(SimpleDateFormat("yyyy-MM-dd 00:00:00").format(Date()), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")).toInstant(ZoneOffset.ofHours(8)).toEpochMilli()) {
                        // Unlike the other two branches, this one does not reload the bean. The
                        // view is built from the bean as it stands after advanceRepeat.
                        CalendarHelper.helper.advanceRepeat(cdDatabase, cdBean, Calendar.getInstance())
                    }
                }
            } else {
                cdBean = cdDatabase.loadToday()
                if (cdBean.cdRepeat > 0) {
                    if (cdBean.cdTime < LocalDateTime.parse(SimpleDateFormat("yyyy-MM-dd 00:00:00").format(Date()), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")).toInstant(ZoneOffset.ofHours(8)).toEpochMilli()) {
                        CalendarHelper.helper.advanceRepeat(cdDatabase, cdBean,
                            Calendar.getInstance()
                        )
                        // loadToday is asked again after the advance, so the event shown is
                        // whatever it returns once this event's time has moved.
                        cdBean = cdDatabase.loadToday()
                    }
                }
            }
        } else {
            cdBean = cdDatabase.loadToday()
            if (cdBean.cdRepeat > 0) {
                if (cdBean.cdTime < LocalDateTime.parse(SimpleDateFormat("yyyy-MM-dd 00:00:00").format(Date()), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")).toInstant(ZoneOffset.ofHours(8)).toEpochMilli()) {
                    CalendarHelper.helper.advanceRepeat(cdDatabase, cdBean, Calendar.getInstance())
                    cdBean = cdDatabase.loadToday()
                }
            }
        }

        val remoteViews = RemoteViews(ctx.packageName, R.layout.lib_widget_mini_layout)

        // Starts as white. The else case below sets black without setting any background, so an
        // unknown widget_bk value gets no setBackgroundResource call.
        var timeColor = R.color.colorWhite

        var bk = ctx.getSharedPreferences("data", Context.MODE_PRIVATE).getString("widget_bk", "0")
        run {
            when (bk) {
                "1" -> {
                    timeColor=R.color.colorWhite
                    remoteViews.setInt(R.id.widget_mini_main, "setBackgroundResource", R.drawable.widget_corner)
                }
                "0" -> {
                    timeColor=R.color.colorBlack
                    remoteViews.setInt(R.id.widget_mini_main, "setBackgroundResource", R.drawable.widget_corner_normal_white)
                }
                "-2" -> {
                    timeColor=R.color.colorWhite
                    remoteViews.setInt(R.id.widget_mini_main, "setBackgroundResource", R.drawable.widget_corner_normal_black)
                }
                else -> {
                    timeColor=R.color.colorBlack
                }
            }
        }

        // The title and the countdown share one colour here; there is no separate date colour.
        remoteViews.setTextColor(R.id.widget_title_mini, ctx.resources.getColor(timeColor, null))
        remoteViews.setTextColor(R.id.widget_cd_mini, ctx.resources.getColor(timeColor, null))

        // A bean with cdId <= 0 means there is nothing to show: the title gets the placeholder and
        // the countdown is cleared. The countdown scale is 2.5, compared with 1.5 in the larger
        // widget.
        if ( cdBean.cdId > 0 ) {
            remoteViews.setTextViewText(R.id.widget_title_mini, cdBean.getStringLimit())
            remoteViews.setTextViewText(R.id.widget_cd_mini, cdBean.dateDiffHtml(ctx, 2.5f, false))
        } else {
            remoteViews.setTextViewText(R.id.widget_title_mini, ctx.resources.getString(R.string.no_events_widget))
            remoteViews.setTextViewText(R.id.widget_cd_mini, "")
        }

        val appWidgetManager = AppWidgetManager.getInstance(ctx)
        // As in LibWidgetMax, every instance is redrawn by ComponentName, regardless of the ids
        // passed to onUpdate.
        appWidgetManager.updateAppWidget(ComponentName(ctx, LibWidgetMini::class.java), remoteViews)
    }

    override fun onUpdate(context: Context?, appWidgetManager: AppWidgetManager?, appWidgetIds: IntArray?) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        flushWidget(context)
    }

}
