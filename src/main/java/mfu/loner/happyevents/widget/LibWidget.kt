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
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Date

/**
 * Shows the event stored under "widget_show", or else the next one from today on, with its date
 * and day count, themed by the "widget_bk" preference.
 */
class LibWidget : AppWidgetProvider() {
    /**
     * caller names who asked for the refresh, for the log.
     */
    @SuppressLint("SimpleDateFormat")
    fun flushWidget(ctx: Context?, caller: String) {
        if (ctx == null) { Log.e("widget_std", "flush context null: $caller");return }
        Log.d("widget_std", "flush by $caller")
        val cdDatabase = CdDatabase(ctx)
        val preferences = ctx.getSharedPreferences("data", Context.MODE_PRIVATE)
        val selectedId = preferences.getString("widget_show", "")
        // An id with no row falls back to the next event, as if nothing were chosen.
        // loadById(0) gives the blank bean without a query.
        var cdBean = cdDatabase.loadById(if (selectedId.isNullOrEmpty()) 0 else selectedId.toInt())
        if (cdBean.cdId <= 0) cdBean = cdDatabase.loadToday()
        // A repeating event that has passed moves on to its next date first.
        if (cdBean.cdId > 0 && cdBean.cdRepeat > 0 && cdBean.cdTime < LocalDateTime.parse(SimpleDateFormat("yyyy-MM-dd 00:00:00").format(Date()), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")).toInstant(ZoneOffset.ofHours(8)).toEpochMilli()) {
            CalendarHelper.helper.advanceRepeat(cdDatabase, cdBean, Calendar.getInstance())
        }

        val remoteViews = RemoteViews(ctx.packageName, R.layout.lib_widget_layout)
        // widget_bk: "0" white, "-2" black, "1" none; any other value keeps the white layout.
        val textColor = when (preferences.getString("widget_bk", "0")) {
            "1" -> {
                remoteViews.setInt(R.id.widget_main, "setBackgroundResource", R.drawable.widget_corner)
                R.color.colorWhite
            }
            "-2" -> {
                remoteViews.setInt(R.id.widget_main, "setBackgroundResource", R.drawable.widget_corner_normal_black)
                R.color.colorWhite
            }
            else -> {
                remoteViews.setInt(R.id.widget_main, "setBackgroundResource", R.drawable.widget_corner_normal_white)
                R.color.colorBlack
            }
        }
        for (id in intArrayOf(R.id.widget_title, R.id.widget_date, R.id.widget_cd)) {
            remoteViews.setTextColor(id, ctx.resources.getColor(textColor, null))
        }

        if (cdBean.cdId > 0) {
            remoteViews.setTextViewText(R.id.widget_title, cdBean.getStringLimit())
            remoteViews.setTextViewText(R.id.widget_date, cdBean.getTimeStr(ctx))
            remoteViews.setTextViewText(R.id.widget_cd, cdBean.dateDiffHtml(ctx, 2.0f, false))
        } else {
            remoteViews.setTextViewText(R.id.widget_title, ctx.resources.getString(R.string.no_events_widget))
            remoteViews.setTextViewText(R.id.widget_date, ctx.resources.getString(R.string.no_events_widget_blank))
            remoteViews.setTextViewText(R.id.widget_cd, "")
        }

        AppWidgetManager.getInstance(ctx).updateAppWidget(ComponentName(ctx, LibWidget::class.java), remoteViews)
    }

    fun updateWidget(ctx: Context?, caller: String) {
        flushWidget(ctx, caller)
    }

    override fun onUpdate(context: Context?, appWidgetManager: AppWidgetManager?, appWidgetIds: IntArray?) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        flushWidget(context, "LibWidget.onUpdate")
    }
}
