/*
 * Shows the screen for creating or editing one CdBean event. onCreate picks the mode from the
 * CD_TO_MODIFY extra: a positive id loads editingCd from CdDatabase, and otherwise the edits go
 * into newCd. The title and description fields, the date dialog, the repeat dialog, the widget
 * dialog and the colour picker all feed the active bean, and buildPreview redraws the preview card
 * after each change. The date dialog's month grid comes from buildCalendar, and globalCalendar
 * holds the shown month between the arrow listeners and refreshCalendar. Saving checks lengths,
 * then inserts or updates, refreshes the three widget classes and finishes on success.
 */
package mfu.loner.happyevents

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.Editable
import android.text.Html
import android.text.TextUtils
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import app.datepicker.DateConfirmListener

import app.dialog.ToastHelper

import app.datepicker.db.CdDatabase

import app.util.CalendarHelper
import app.util.ColorInfo

import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Date

import kotlin.jvm.internal.Ref

import mfu.loner.happyevents.db.beans.CdBean
import mfu.loner.happyevents.widget.LibWidget
import mfu.loner.happyevents.widget.LibWidgetMax
import mfu.loner.happyevents.widget.LibWidgetMini

/**
 * Mode is decided once in onCreate: every handler below tests editingCd first and falls back to
 * newCd, so editingCd non-null means edit mode for the life of the screen.
 */
class CdOperationActivity : AppCompatActivity() {

    /**
     * Static entry points for MainActivity and for the calendar arrow listeners, which hold this
     * activity only through the settings interfaces.
     */
    companion object {
        /**
         * The "+" button: opens this screen in create mode.
         */
        fun requestCreateNewCd(activity: MainActivity) {
            // No CD_TO_MODIFY extra is put, so onCreate reads the default -1 and opens in create
            // mode.
            activity.startActivity(Intent(activity, CdOperationActivity::class.java))
        }

        /**
         * Redraws the open calendar dialog after the year/month arrows moved globalCalendar.
         */
        fun refreshDateView(activity: CdOperationActivity, dialog: AlertDialog, handler: Handler,
                            calendarBody: LinearLayout, numLineHeight: Int, tvYearMonth: TextView) {
            // Only forwards the call. globalCalendar must already be moved to the wanted month,
            // because refreshCalendar reads the shown year and month from it.
            activity.refreshCalendar(dialog, handler, calendarBody, numLineHeight, tvYearMonth)
        }
    }

    /**
     * The screen as the calendar arrows see it; DateDialogHandler receives the picked day.
     */
    interface DateSettingListener {
        val activity: CdOperationActivity

        /**
         * Bound to the main looper, so handleMessage runs on the UI thread, where the date label
         * and the preview may be changed.
         */
        abstract class DateDialogHandler : Handler(Looper.getMainLooper())
    }

    /**
     * The screen as the repeat choices see it: repeatLabel shows the chosen repeat.
     */
    interface RepeatSettingListener {
        val activity: CdOperationActivity
        val repeatLabel: TextView
    }

    /**
     * The screen as the set-as-widget choices see it: label shows the choice, savedId holds the
     * widget_show value last read.
     */
    interface WidgetSettingListener {
        val activity: CdOperationActivity
        val label: TextView
        /**
         * A Ref wrapper, so every holder of this listener reads and writes one shared slot rather
         * than a copied value.
         */
        val savedId: Ref.ObjectRef<String?>
    }

    /**
     * What the calendar arrows, repeat choices and widget choices reach this screen through.
     */
    private val settings = object : DateSettingListener, RepeatSettingListener, WidgetSettingListener {
        // Each access returns the enclosing activity. This lets one object serve all three
        // interfaces.
        override val activity get() = this@CdOperationActivity
        // Looked up on every access, so it is usable only after setContentView in onCreate has
        // inflated the layout.
        override val repeatLabel: TextView get() = findViewById(R.id.cd_tv_repeat)
        override val label: TextView get() = findViewById(R.id.cd_tv_widget)
        // Starts with a null element. The Ref itself is created once per activity instance.
        override val savedId = Ref.ObjectRef<String?>()
    }

    /**
     * Non-null only when the intent id is positive and the loaded bean's cdId is above 0. Its
     * cdRepeat is clamped to 0..3 on load.
     */
    @JvmField
    var editingCd: CdBean? = null
    /**
     * Assigned in onCreate just before the first buildColorPicker call. buildColorPicker clears
     * and refills it on every colour tap.
     */
    lateinit var colorsLayout: LinearLayout
    /**
     * Assigned in onCreate before any watcher or dialog can call buildPreview. buildColorPicker
     * also paints its background with the selected colour's gradient.
     */
    lateinit var previewLayout: LinearLayout
    /**
     * An index into CdBean.getColors. It starts at 0 in create mode and at editingCd.cdColor in
     * edit mode. It is copied into the bean only on save.
     */
    var selectedColorIndex: Int = 0
    /**
     * A single guard for both the repeat dialog and the widget dialog, so only one of them can
     * open at a time. Each dialog's dismiss listener clears it.
     */
    var repeatDialogShowing: Boolean = false
    /**
     * Read only on save in create mode. When true, the new event's id is written to the
     * widget_show preference.
     */
    var setAsWidget: Boolean = false
    /**
     * Starts as the application context. getResources replaces it with a default-configuration
     * context whenever the font scale is not 1, so resource lookups through it may come from
     * either context.
     */
    lateinit var appContext: Context
    @JvmField
    val newCd = CdBean()
    @JvmField
    val globalCalendar = Calendar.getInstance()

    @SuppressLint("InflateParams", "SetTextI18n", "SimpleDateFormat", "ResourceType")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // super.onCreate may already have called getResources and set appContext. This line resets
        // it to the application context, and later getResources calls can replace it again.
        appContext = applicationContext

        // Today's date in the yyyy年MM月dd日 pattern. It is the label text until the user picks a
        // date or edit mode overrides it.
        val date = SimpleDateFormat("yyyy年MM月dd日").format(Date())
        // Midnight of today: today is formatted with a zero time, parsed back, and converted with
        // a fixed +8 offset. So the stored instant is 16:00 UTC of the previous day.
        newCd.cdTime = LocalDateTime.parse(SimpleDateFormat("yyyy-MM-dd 00:00:00").format(Date()), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")).toInstant(ZoneOffset.ofHours(8)).toEpochMilli()

        val window = window
        // Lets the window draw the system bar backgrounds, which the night branch then sets to
        // black.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

        // The theme is chosen before setContentView at 151, so the inflated layout picks up the
        // night or light style.
        if(CalendarHelper.helper.isNightMode(appContext)) {
            setTheme(R.style.AppThemeNoBar)
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.decorView.systemUiVisibility = 0
            window.decorView.setBackgroundColor(appContext.resources.getColor(R.color.colorTrueBlack, null))
        }else{
            setTheme(R.style.LightThemeNoBar)
        }
        setContentView(R.layout.activity_cd_operation)

        // The same instance serves loadById here, update in edit mode and insert in create mode.
        val db = CdDatabase(appContext)
        val toastHelper = ToastHelper(appContext)

        val toolbar = findViewById<Toolbar>(R.id.cd_operation_toolbar)
        // HelpOrFinishListener receives code 0 here. The repeat tip and widget tip pass codes 1
        // and 2 to the same class.
        toolbar.setNavigationOnClickListener(HelpOrFinishListener(0, this))

        // The default -1, and also 0, keep create mode. Only a positive id triggers a database
        // load.
        val modifyCd = intent.getIntExtra("CD_TO_MODIFY", -1)
        if(modifyCd > 0){
            editingCd = db.loadById(modifyCd)
            // A bean with a non-positive id is dropped, so the screen falls back to create mode
            // with newCd.
            if(editingCd!!.cdId <= 0){ //异常
                editingCd = null
            }else{ //检查cdRepeat的情况，不能超出范围
                // The values 0..3 are the four repeat choices indexed into repeatStr and
                // repeatSubStr. Any other value becomes 0 (no repeat), which keeps those lookups
                // in bounds.
                if(editingCd!!.cdRepeat < 0 || editingCd!!.cdRepeat > 3){
                    editingCd!!.cdRepeat = 0
                }
            }
        }

        val tvCdOpTitle = findViewById<TextView>(R.id.cd_operation_title)

        val cdPreviewBlock = findViewById<LinearLayout>(R.id.cd_preview_block)
        val tvCdPreviewTitle = findViewById<TextView>(R.id.cd_preview_title)
        previewLayout = findViewById(R.id.cd_preview)

        val cdSettingBlock = findViewById<LinearLayout>(R.id.cd_setting_block)
        val tvCdSettingTitle = findViewById<TextView>(R.id.cd_setting_title)

        val tvCdTitleTip = findViewById<TextView>(R.id.cd_tv_title_tip)
        val tvCdTitleCount = findViewById<TextView>(R.id.cd_tv_title_count)
        val etCdTitle = findViewById<EditText>(R.id.cd_et_title)
        val tvCdDesTip = findViewById<TextView>(R.id.cd_tv_description_tip)
        val tvCdDesCount = findViewById<TextView>(R.id.cd_tv_description_count)
        val etCdDes = findViewById<EditText>(R.id.cd_et_description)
        // On each change, this rebuilds the size/30 counter and writes the raw title into the
        // active bean before redrawing the preview.
        etCdTitle.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Detaching during the update, then re-adding at the end, keeps work done inside
                // this callback from triggering the watcher again.
                etCdTitle.removeTextChangedListener(this);
                // Counts characters as typed, before convertCharacter. The save check uses the
                // same raw count.
                val size = etCdTitle.text.length
                // At 30 or fewer characters, the whole counter uses the theme's text colour. Above
                // 30 only the number changes colour: 31 characters show "31" highlighted, followed
                // by "/30" in the normal colour with the limit in bold.
                val countText = if(CalendarHelper.helper.isNightMode(appContext)){
                    if(size<=30){
                        "<font color='#CCCCCC'>$size"+"/<b>30</b></font>"
                    }else {
                        "<font color='#FF0000'>$size</font><font color='#CCCCCC'>/<b>30</b></font>"
                    }
                }else {
                    if(size<=30){
                        "<font color='#2F2F2F'>$size"+"/<b>30</b></font>"
                    }else {
                        "<font color='#FF0000'>$size</font><font color='#2F2F2F'>/<b>30</b></font>"
                    }
                }
                // FROM_HTML_MODE_LEGACY turns the font and b tags into coloured and bold spans on
                // the counter.
                tvCdTitleCount.text = Html.fromHtml(countText, Html.FROM_HTML_MODE_LEGACY)
                // Stores the unconverted text. convertCharacter is applied only when the event is
                // saved.
                if(editingCd != null) {
                    editingCd!!.cdTitle = etCdTitle.text.toString()
                    buildPreview(previewLayout, editingCd!!)
                }else {
                    newCd.cdTitle = etCdTitle.text.toString()
                    buildPreview(previewLayout, newCd)
                }
                etCdTitle.addTextChangedListener(this);
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        // Same scheme as the title watcher, with a limit of 200, writing cdDescription.
        etCdDes.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Detached and re-attached around the update for the same reason as the title
                // watcher.
                etCdDes.removeTextChangedListener(this);
                val size = etCdDes.text.length
                val countText = if(CalendarHelper.helper.isNightMode(appContext)){
                    // A count of 200 or fewer shows plainly. At 201 the number alone switches
                    // colour, and "/200" keeps the normal one.
                    if(size<=200){
                        "<font color='#CCCCCC'>$size"+"/<b>200</b></font>"
                    }else{
                        "<font color='#FF0000'>$size</font><font color='#CCCCCC'>/<b>200</b></font>"
                    }
                }else{
                    if(size<=200){
                        "<font color='#2F2F2F'>$size"+"/<b>200</b></font>"
                    }else{
                        "<font color='#FF0000'>$size</font><font color='#2F2F2F'>/<b>200</b></font>"
                    }
                }
                tvCdDesCount.text = Html.fromHtml(countText, Html.FROM_HTML_MODE_LEGACY)
                // Writes the raw description into the active bean, then redraws the preview card.
                if(editingCd != null) {
                    editingCd!!.cdDescription = etCdDes.text.toString()
                    buildPreview(previewLayout, editingCd!!)
                }else {
                    newCd.cdDescription = etCdDes.text.toString()
                    buildPreview(previewLayout, newCd)
                }
                etCdDes.addTextChangedListener(this);
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        val tvCdTimeTip = findViewById<TextView>(R.id.cd_tv_time_tip)
        val tvCdTime = findViewById<TextView>(R.id.cd_tv_time)
        // Shows today at first. In edit mode it is replaced later by editingCd.getTimeStr.
        tvCdTime.text = date
        // Each tap builds a fresh date dialog: a title row with four arrows, a weekday header, the
        // month grid and a set-to-today link.
        tvCdTime.setOnClickListener(){
            val itemView = LayoutInflater.from(appContext).inflate(R.layout.date_subview, null)
            itemView.setBackgroundResource(R.drawable.subview_corner_white_small)
            // A zero size. Children given 0 as width or height together with a weight share the
            // parent's space by weight alone.
            val overMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, appContext.resources.displayMetrics).toInt()
            val smallMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, appContext.resources.displayMetrics).toInt()
            val normalMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, appContext.resources.displayMetrics).toInt()
            val bigMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, appContext.resources.displayMetrics).toInt()
            val titleHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f, appContext.resources.displayMetrics).toInt()
            // Subtracted from the dialog width in landscape, leaving room beyond the grid.
            val confirmMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120f, appContext.resources.displayMetrics).toInt()

            //构造dialog
            val builder = AlertDialog.Builder(this@CdOperationActivity)
            builder.setView(itemView)
            val dialog = builder.create()
            dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
            dialog.window!!.decorView.setPadding(bigMargin,0,bigMargin,0)
            val point = Point()
            dialog.window!!.windowManager.defaultDisplay.getSize(point)
            // The grid width comes from the short screen side. For a portrait 1080 px screen at
            // density 3, bigMargin is 60, so width = 1080 − 120 = 960. In landscape, the height
            // minus both margins and confirmMargin is used instead.
            val width = if(point.x > point.y){
                point.y-bigMargin*2-confirmMargin
            }else{
                point.x-bigMargin*2
            }

            // The dialog opens on the bean's month, with editingCd taking priority. This also sets
            // the day that buildCalendar highlights.
            globalCalendar.timeInMillis = newCd.cdTime
            if(editingCd != null){
                globalCalendar.timeInMillis = editingCd!!.cdTime
            }

            // One row height is a seventh of the width, so each day cell is about square. With
            // width 960 this gives 137.
            val numLineHeight = width/7
            val mfuCalendar = itemView.findViewById<LinearLayout>(R.id.mfu_calendar)
            // Eight row heights cover the title row, the weekday header and up to six week rows.
            // titleHeight adds extra space on top of those.
            val subviewLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, titleHeight+numLineHeight*8)
            subviewLayoutParams.setMargins(normalMargin, overMargin, normalMargin, bigMargin)
            mfuCalendar.layoutParams = subviewLayoutParams
            var textColor = appContext.resources.getColor(R.color.colorBlack, null)
            if(CalendarHelper.helper.isNightMode(appContext)){
                textColor = appContext.resources.getColor(R.color.colorNightText, null)
            }

            val calendarTitle = LinearLayout(appContext)
            val titleParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, numLineHeight)
            titleParams.setMargins(overMargin, bigMargin, overMargin, overMargin)
            calendarTitle.layoutParams = titleParams
            calendarTitle.orientation = LinearLayout.HORIZONTAL
            // The four arrows at weight 0.1 and the year/month label at 0.6 add up to 1.0 across
            // the title row.
            val btnLastYear = ImageView(appContext)
            val lastYearParams = LinearLayout.LayoutParams(overMargin, numLineHeight)
            lastYearParams.weight = 0.1f
            btnLastYear.layoutParams = lastYearParams
            btnLastYear.scaleType = ImageView.ScaleType.CENTER
            btnLastYear.setImageDrawable(appContext.resources.getDrawable(R.drawable.ic_last_year_normal, null))
            calendarTitle.addView(btnLastYear)

            val btnLastMonth = ImageView(appContext)
            val lastMonthParams = LinearLayout.LayoutParams(overMargin, numLineHeight)
            lastMonthParams.weight = 0.1f
            btnLastMonth.layoutParams = lastMonthParams
            btnLastMonth.scaleType = ImageView.ScaleType.CENTER
            btnLastMonth.setImageDrawable(appContext.resources.getDrawable(R.drawable.ic_last_month_normal, null))
            calendarTitle.addView(btnLastMonth)

            val tvYearMonth = TextView(appContext)
            val yearMonthParams = LinearLayout.LayoutParams(overMargin, numLineHeight)
            yearMonthParams.weight = 0.6f
            yearMonthParams.gravity = Gravity.CENTER
            tvYearMonth.layoutParams = yearMonthParams
            tvYearMonth.textSize = 18f
            tvYearMonth.typeface = Typeface.DEFAULT_BOLD
            // Month is shown 1-based without padding here. refreshCalendar later rewrites this
            // label in its own format.
            tvYearMonth.text = globalCalendar.get(Calendar.YEAR).toString()+"年"+(globalCalendar.get(Calendar.MONTH)+1)+"月"
            tvYearMonth.gravity = Gravity.CENTER
            tvYearMonth.setTextColor(textColor)
            calendarTitle.addView(tvYearMonth)

            val btnNextMonth = ImageView(appContext)
            val nextMonthParams = LinearLayout.LayoutParams(overMargin, numLineHeight)
            nextMonthParams.weight = 0.1f
            btnNextMonth.layoutParams = nextMonthParams
            btnNextMonth.scaleType = ImageView.ScaleType.CENTER
            btnNextMonth.setImageDrawable(appContext.resources.getDrawable(R.drawable.ic_next_month_normal, null))
            calendarTitle.addView(btnNextMonth)

            val btnNextYear = ImageView(appContext)
            val nextYearParams = LinearLayout.LayoutParams(overMargin, numLineHeight)
            nextYearParams.weight = 0.1f
            btnNextYear.layoutParams = nextYearParams
            btnNextYear.scaleType = ImageView.ScaleType.CENTER
            btnNextYear.setImageDrawable(appContext.resources.getDrawable(R.drawable.ic_next_year_normal, null))
            calendarTitle.addView(btnNextYear)

            // In night mode, all four arrows switch to white icons after being created with the
            // normal ones.
            if(CalendarHelper.helper.isNightMode(appContext)){
                btnLastYear.setImageDrawable(appContext.resources.getDrawable(R.drawable.ic_last_year_white, null))
                btnLastMonth.setImageDrawable(appContext.resources.getDrawable(R.drawable.ic_last_month_white, null))
                btnNextMonth.setImageDrawable(appContext.resources.getDrawable(R.drawable.ic_next_month_white, null))
                btnNextYear.setImageDrawable(appContext.resources.getDrawable(R.drawable.ic_next_year_white, null))
            }

            mfuCalendar.addView(calendarTitle)

            val calendarHeader = LinearLayout(appContext)
            val headerParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, numLineHeight)
            calendarHeader.layoutParams = headerParams
            calendarHeader.orientation = LinearLayout.HORIZONTAL
            // Seven equal 0.14 weight cells, reading entries 1 to 7 of CalendarHelper.weekNames.
            for(headerIndex in 1..7) {
                val singleLayout = LinearLayout(appContext)
                val singleParams = LinearLayout.LayoutParams(overMargin, numLineHeight)
                singleParams.weight = 0.14f
                singleLayout.layoutParams = singleParams
                val textView = TextView(appContext)
                val textViewParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
                textViewParams.gravity = Gravity.CENTER
                textView.layoutParams = textViewParams
                textView.textSize = 16f
                textView.typeface = Typeface.DEFAULT_BOLD
                textView.text = CalendarHelper.weekNames[headerIndex]
                textView.gravity = Gravity.CENTER
                textView.setTextColor(textColor)
                singleLayout.addView(textView)
                calendarHeader.addView(singleLayout)
            }
            mfuCalendar.addView(calendarHeader)

            //选中日期后回填时间并刷新预览
            val selectDateConfirmHandler = object: DateSettingListener.DateDialogHandler(){
                override fun handleMessage(msg: Message) {
                    super.handleMessage(msg)
                    if(msg.what == 1){
                        val selectedDate = msg.data.getString("SELECTED_DATE", "1970年01月01日")
                        tvCdTime.text = selectedDate
                        if(editingCd != null){ //有编辑
                            buildPreview(previewLayout, editingCd!!)
                        }else{ //无编辑，新建的
                            buildPreview(previewLayout, newCd)
                        }
                    }
                }
            }
            val calendarBody = LinearLayout(appContext)
            val bodyParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            calendarBody.layoutParams = bodyParams
            calendarBody.orientation = LinearLayout.VERTICAL
            // The first build uses "year-month-01" with an unpadded month and passes
            // globalCalendar's day, which at this point is the bean's day, as the day to mark.
            buildCalendar(dialog, selectDateConfirmHandler, calendarBody, numLineHeight, "${globalCalendar.get(Calendar.YEAR)}-${globalCalendar.get(Calendar.MONTH)+1}-01", globalCalendar.get(Calendar.DAY_OF_MONTH))
            mfuCalendar.addView(calendarBody)

            if(CalendarHelper.helper.isNightMode(appContext)){
                itemView.setBackgroundResource(R.drawable.subview_corner_black_small)
            }

            // The codes 0..3 follow the arrow order: last year, last month, next month, next year.
            // All four share the same handler, body and label, so a rebuilt grid keeps reporting
            // to the same handler and label.
            btnLastYear.setOnClickListener(CalendarNavListener(0, numLineHeight, settings, dialog, selectDateConfirmHandler, calendarBody, tvYearMonth))
            btnLastMonth.setOnClickListener(CalendarNavListener(1, numLineHeight, settings, dialog, selectDateConfirmHandler, calendarBody, tvYearMonth))
            btnNextMonth.setOnClickListener(CalendarNavListener(2, numLineHeight, settings, dialog, selectDateConfirmHandler, calendarBody, tvYearMonth))
            btnNextYear.setOnClickListener(CalendarNavListener(3, numLineHeight, settings, dialog, selectDateConfirmHandler, calendarBody, tvYearMonth))

            //设为今天
            val tvSetToToday = TextView(appContext)
            val todayparams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            todayparams.setMargins(bigMargin, smallMargin, overMargin, overMargin)
            tvSetToToday.layoutParams = todayparams
            tvSetToToday.textSize = 13f
            tvSetToToday.text = appContext.resources.getString(R.string.cdb_set_to_today)
            tvSetToToday.paint.flags = Paint.UNDERLINE_TEXT_FLAG //下划线
            tvSetToToday.paint.isAntiAlias = true //抗锯齿
            tvSetToToday.gravity = Gravity.END or Gravity.CENTER_VERTICAL
            tvSetToToday.setTextColor(appContext.resources.getColor(R.color.colorNormal, null))
            tvSetToToday.setOnClickListener(){
                // Only year, month and day are copied into globalCalendar. Its time of day stays
                // whatever the bean's cdTime held.
                val cal = Calendar.getInstance()
                cal.timeInMillis = System.currentTimeMillis()
                val nowYear = cal.get(Calendar.YEAR)
                val nowMonth = cal.get(Calendar.MONTH)+1
                val nowDay = cal.get(Calendar.DAY_OF_MONTH)
                globalCalendar.set(Calendar.YEAR, nowYear)
                globalCalendar.set(Calendar.MONTH, nowMonth-1)
                globalCalendar.set(Calendar.DAY_OF_MONTH, nowDay)
                // newCd is updated in both modes because save reads the date from newCd. editingCd
                // is updated too, so later calendar and preview builds see the new day.
                newCd.cdTime = globalCalendar.timeInMillis
                if(editingCd != null) {
                    editingCd!!.cdTime = globalCalendar.timeInMillis
                }
                // Builds the label with padded month and day, the same shape as the initial date
                // text.
                tvCdTime.text = nowYear.toString()+"年"+twoDigits(nowMonth)+"月"+twoDigits(nowDay)+"日"
                // The dialog closes right away. This path does not call the date handler, so the
                // preview is not redrawn here.
                dialog.dismiss()
            }
            mfuCalendar.addView(tvSetToToday)

            dialog.show()

        }

        val tvCdRepeatTip = findViewById<TextView>(R.id.cd_tv_repeat_tip)
        // Code 1 for the repeat tip. The toolbar uses 0 and the widget tip uses 2.
        tvCdRepeatTip.setOnClickListener(HelpOrFinishListener(1, this))
        val tvCdRepeat = findViewById<TextView>(R.id.cd_tv_repeat)
        //点击“设置重复模式”弹出设置对话框
        var repeatIndex = newCd.cdRepeat
        if(editingCd != null){
            repeatIndex = editingCd!!.cdRepeat
        }
        // Safe to index here only while the value is 0..3, which the edit-mode clamp above ensures
        // for loaded beans.
        tvCdRepeat.text = CdBean.repeatSubStr[repeatIndex]
        tvCdRepeat.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                // Ignores taps while this dialog or the widget dialog is open. The dismiss
                // listener releases the guard.
                if(!repeatDialogShowing) {
                    repeatDialogShowing = true
                    val itemView = LayoutInflater.from(appContext).inflate(R.layout.ope_repeat_subview, null)
                    itemView.setBackgroundResource(R.drawable.subview_corner_white)
                    //构造dialog
                    val builder = AlertDialog.Builder(this@CdOperationActivity)
                    builder.setView(itemView)
                    val dialog = builder.create()
                    dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
                    // A raw 60 px side padding, unlike the dp-based margins of the date dialog.
                    dialog.window!!.decorView.setPadding(60,0,60,0)

                    //处理弹出窗口的下级对象
                    val repeatContainer = itemView.findViewById<LinearLayout>(R.id.ope_repeat_bk)
                    // The layout's background for this container must be a GradientDrawable for
                    // this cast. Its colour is set to the light title colour first and switched
                    // for night mode below.
                    val repeatBackround = repeatContainer.background as GradientDrawable
                    repeatBackround.setColor(appContext.resources.getColor(R.color.colorWhiteTitle, null))
                    val tvRepeatTitle = itemView.findViewById<TextView>(R.id.ope_repeat_title)
                    val tvRepeatClose = itemView.findViewById<TextView>(R.id.ope_repeat_close)
                    tvRepeatClose.setOnClickListener(RepeatDialogDismissListener(dialog))

                    //处理按钮
                    val radioGroup = itemView.findViewById<RadioGroup>(R.id.ope_repeat_group)
                    val radioButtonParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    // Converts dp to px, rounding to nearest: 5 dp at density 2.75 gives 13.75 +
                    // 0.5 = 14.25, which truncates to 14.
                    val marginVertical = (5 * appContext.resources.displayMetrics.density + 0.5f).toInt()
                    val marginHorizontal = (20 * appContext.resources.displayMetrics.density + 0.5f).toInt()
                    radioButtonParams.setMargins(marginHorizontal, marginVertical, marginHorizontal, marginVertical)
                    //注意！！！！！！！值类型没法修改啊，得用集合类型封装了
                    val oneColorSelectedState = Ref.ObjectRef<ColorStateList>()
                    oneColorSelectedState.element = appContext.resources.getColorStateList(R.color.colorBlack, appContext.theme)
                    if(CalendarHelper.helper.isNightMode(appContext)){
                        oneColorSelectedState.element = appContext.resources.getColorStateList(R.color.colorNightText, appContext.theme)
                    }
                    // The tint for the selected button. The other buttons use the plain text tint
                    // held in the Ref.
                    val orangeWormColorSelectedState = appContext.resources.getColorStateList(R.color.colorNormal, appContext.theme)
                    val rbWeek = RadioButton(appContext)
                    val rbMonth = RadioButton(appContext)
                    val rbYear = RadioButton(appContext)
                    val rbNone = RadioButton(appContext)
                    rbWeek.text = CdBean.repeatStr[1]
                    rbWeek.layoutParams = radioButtonParams
                    // Every button starts with the plain tint. The when block below then
                    // highlights the current choice.
                    rbWeek.buttonTintList = oneColorSelectedState.element
                    // The buttons are added in the order repeat 1, 2, 3, 0. Each listener's index
                    // is not the repeat value: rbWeek gets 0 but stands for repeat 1, and rbNone
                    // gets 3 but stands for repeat 0. Within each argument list, the highlight
                    // tint comes right after the button it belongs to.
                    rbWeek.setOnClickListener(RepeatOptionListener(0, settings, rbWeek, orangeWormColorSelectedState, rbMonth, oneColorSelectedState, rbYear, rbNone, dialog))
                    radioGroup.addView(rbWeek)
                    rbMonth.text = CdBean.repeatStr[2]
                    rbMonth.layoutParams = radioButtonParams
                    rbMonth.buttonTintList = oneColorSelectedState.element
                    rbMonth.setOnClickListener(RepeatOptionListener(1, settings, rbWeek, oneColorSelectedState, rbMonth, orangeWormColorSelectedState, rbYear, rbNone, dialog))
                    radioGroup.addView(rbMonth)
                    rbYear.text = CdBean.repeatStr[3]
                    rbYear.layoutParams = radioButtonParams
                    rbYear.buttonTintList = oneColorSelectedState.element
                    rbYear.setOnClickListener(RepeatOptionListener(2, settings, rbWeek, oneColorSelectedState, rbMonth, rbYear, orangeWormColorSelectedState, rbNone, dialog))
                    radioGroup.addView(rbYear)
                    rbNone.text = CdBean.repeatStr[0]
                    rbNone.layoutParams = radioButtonParams
                    rbNone.buttonTintList = oneColorSelectedState.element
                    rbNone.setOnClickListener(RepeatOptionListener(3, settings, rbWeek, oneColorSelectedState, rbMonth, rbYear, rbNone, orangeWormColorSelectedState, dialog))
                    radioGroup.addView(rbNone)

                    // Re-read on each open, so the checked button reflects any repeat change made
                    // since onCreate.
                    repeatIndex = newCd.cdRepeat
                    if(editingCd != null){
                        repeatIndex = editingCd!!.cdRepeat
                    }
                    // Maps the stored repeat value to its button: 0→rbNone, 1→rbWeek, 2→rbMonth,
                    // 3→rbYear. The matched button is checked and tinted with the highlight
                    // colour.
                    when(repeatIndex){
                        0 -> {
                            rbWeek.buttonTintList = oneColorSelectedState.element
                            rbMonth.buttonTintList = oneColorSelectedState.element
                            rbYear.buttonTintList = oneColorSelectedState.element
                            rbNone.isChecked = true
                            rbNone.buttonTintList = orangeWormColorSelectedState
                        }
                        1 -> {
                            rbWeek.isChecked = true
                            rbWeek.buttonTintList = orangeWormColorSelectedState
                            rbMonth.buttonTintList = oneColorSelectedState.element
                            rbYear.buttonTintList = oneColorSelectedState.element
                            rbNone.buttonTintList = oneColorSelectedState.element
                        }
                        2 -> {
                            rbWeek.buttonTintList = oneColorSelectedState.element
                            rbMonth.isChecked = true
                            rbMonth.buttonTintList = orangeWormColorSelectedState
                            rbYear.buttonTintList = oneColorSelectedState.element
                            rbNone.buttonTintList = oneColorSelectedState.element
                        }
                        3 -> {
                            rbWeek.buttonTintList = oneColorSelectedState.element
                            rbMonth.buttonTintList = oneColorSelectedState.element
                            rbYear.isChecked = true
                            rbYear.buttonTintList = orangeWormColorSelectedState
                            rbNone.buttonTintList = oneColorSelectedState.element
                        }
                    }

                    //弹窗关闭的时候，执行的listener
                    dialog.setOnDismissListener(object: DialogInterface.OnDismissListener{
                        override fun onDismiss(di: DialogInterface?) {
                            repeatDialogShowing = false
                            if(editingCd != null) {
                                buildPreview(previewLayout, editingCd!!)
                            }else {
                                buildPreview(previewLayout, newCd)
                            }
                        }
                    })

                    if(CalendarHelper.helper.isNightMode(appContext)){
                        itemView.setBackgroundResource(R.drawable.subview_corner_black)
                        repeatBackround.setColor(appContext.resources.getColor(R.color.colorSubviewTitleBKNight, null))
                        tvRepeatTitle.setTextColor(appContext.getColor(R.color.colorNightText))
                        tvRepeatClose.setTextColor(appContext.getColor(R.color.colorNightText))
                        rbWeek.setTextColor(appContext.getColor(R.color.colorNightText))
                        rbMonth.setTextColor(appContext.getColor(R.color.colorNightText))
                        rbYear.setTextColor(appContext.getColor(R.color.colorNightText))
                        rbNone.setTextColor(appContext.getColor(R.color.colorNightText))
                    }

                    dialog.show()
                }
            }
        })

        // Starts empty and is filled from the widget_show preference. An empty or missing value
        // means no event is stored there.
        var widgetShowCdId: String? = ""
        val tvCdWidgetTip = findViewById<TextView>(R.id.cd_tv_widget_tip)
        // Code 2 for the widget tip.
        tvCdWidgetTip.setOnClickListener(HelpOrFinishListener(2, this))
        val tvCdWidget = findViewById<TextView>(R.id.cd_tv_widget)
        // The label starts as the cancel text. Only an edited event whose id matches the stored
        // preference switches it to the set text.
        tvCdWidget.text = appContext.resources.getString(R.string.cdb_widget_cancel)
        // The preference file "data" with key widget_show holds the id of the widget event as a
        // decimal string. The save path and the widget dialog read and write the same key.
        val sharedPreferences = appContext.getSharedPreferences("data", Context.MODE_PRIVATE)
        widgetShowCdId = sharedPreferences.getString("widget_show", "")
        // In create mode the label always stays as the cancel text, because editingCd is null.
        if(widgetShowCdId != null && widgetShowCdId!!.length > 0){ //当前已经有往桌面上挂了
            val cdId = Integer.parseInt(widgetShowCdId!!)
            if(editingCd != null && editingCd!!.cdId == cdId) {//当前就是正在编辑的CD
                tvCdWidget.text = appContext.resources.getString(R.string.cdb_widget_set)
            }
        }

        //点击事件：设置为桌面小部件&&开放点击事件
        tvCdWidget.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                if(!repeatDialogShowing) {
                    repeatDialogShowing = true

                    // Stays false unless a WidgetToggleListener sets it. The dismiss listener
                    // reads it to decide whether to refresh the widget.
                    val widgetEnable = Ref.BooleanRef()
                    widgetEnable.element = false

                    val itemView = LayoutInflater.from(appContext).inflate(R.layout.ope_widget_subview, null)
                    itemView.setBackgroundResource(R.drawable.subview_corner_white)
                    //构造dialog
                    val builder = AlertDialog.Builder(this@CdOperationActivity)
                    builder.setView(itemView)
                    val dialog = builder.create()
                    dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
                    dialog.window!!.decorView.setPadding(60,0,60,0)

                    //处理弹出窗口的下级对象
                    val repeatContainer = itemView.findViewById<LinearLayout>(R.id.ope_widget_bk)
                    val repeatBackround = repeatContainer.background as GradientDrawable
                    repeatBackround.setColor(appContext.resources.getColor(R.color.colorWhiteTitle, null))
                    val tvWidgetTitle = itemView.findViewById<TextView>(R.id.ope_widget_title)
                    val tvWidgetClose = itemView.findViewById<TextView>(R.id.ope_widget_close)
                    tvWidgetClose.setOnClickListener(WidgetDialogDismissListener(dialog))

                    //处理按钮
                    val radioGroup = itemView.findViewById<RadioGroup>(R.id.ope_widget_group)
                    val radioButtonParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    val marginVertical = (5 * appContext.resources.displayMetrics.density + 0.5f).toInt()
                    val marginHorizontal = (20 * appContext.resources.displayMetrics.density + 0.5f).toInt()
                    radioButtonParams.setMargins(marginHorizontal, marginVertical, marginHorizontal, marginVertical)
                    //注意！！！！！！！值类型没法修改啊，得用集合类型封装了
                    val oneColorSelectedState = Ref.ObjectRef<ColorStateList>()
                    oneColorSelectedState.element = appContext.resources.getColorStateList(R.color.colorBlack, appContext.theme)
                    if(CalendarHelper.helper.isNightMode(appContext)){
                        oneColorSelectedState.element = appContext.resources.getColorStateList(R.color.colorNightText, appContext.theme)
                    }
                    val orangeWormColorSelectedState = appContext.resources.getColorStateList(R.color.colorNormal, appContext.theme)
                    val rbYes = RadioButton(appContext)
                    val rbNo = RadioButton(appContext)
                    rbYes.text = appContext.resources.getString(R.string.cdb_widget_set_to_widget)
                    rbYes.layoutParams = radioButtonParams
                    rbYes.buttonTintList = oneColorSelectedState.element
                    // Each toggle receives its own button with the highlight tint, then the other
                    // button with the plain tint Ref, the shared flag and the dialog. Code 0 is
                    // yes and 1 is no.
                    rbYes.setOnClickListener(WidgetToggleListener(0, settings, rbYes, orangeWormColorSelectedState, rbNo, oneColorSelectedState, widgetEnable, dialog))
                    radioGroup.addView(rbYes)
                    rbNo.text = appContext.resources.getString(R.string.cdb_widget_cancel)
                    rbNo.layoutParams = radioButtonParams
                    rbNo.buttonTintList = oneColorSelectedState.element
                    rbNo.setOnClickListener(WidgetToggleListener(1, settings, rbNo, orangeWormColorSelectedState, rbYes, oneColorSelectedState, widgetEnable, dialog))
                    radioGroup.addView(rbNo)
                    // "No" is checked by default. The stored preference is then re-read, so a
                    // change made since onCreate is reflected.
                    rbNo.buttonTintList = orangeWormColorSelectedState
                    rbNo.isChecked = true
                    widgetShowCdId = appContext.getSharedPreferences("data", Context.MODE_PRIVATE).getString("widget_show", "")
                    if(widgetShowCdId != null && widgetShowCdId!!.length > 0){ //当前已经有往桌面上挂了
                        val cdId = Integer.parseInt(widgetShowCdId!!)
                        // "Yes" is checked only when editing the event whose id is stored. A new
                        // event never opens with "yes" selected.
                        if(editingCd != null && editingCd!!.cdId == cdId) {//当前就是正在编辑的CD
                            rbYes.buttonTintList = orangeWormColorSelectedState
                            rbYes.isChecked = true
                            rbNo.buttonTintList = oneColorSelectedState.element
                            rbNo.isChecked = false
                        }
                    }

                    //弹窗关闭的时候，执行的listener
                    dialog.setOnDismissListener(object: DialogInterface.OnDismissListener{
                        // Clears the shared guard first. LibWidget is refreshed only when a toggle
                        // set widgetEnable; LibWidgetMax and LibWidgetMini are not refreshed here.
                        override fun onDismiss(di: DialogInterface?) {
                            repeatDialogShowing = false
                            if(widgetEnable.element){
                                var cdWidget = LibWidget()
                                cdWidget.updateWidget(appContext, "cdTvWidget.setOnClickListener")
                            }
                        }
                    })

                    if(CalendarHelper.helper.isNightMode(appContext)){
                        itemView.setBackgroundResource(R.drawable.subview_corner_black)
                        repeatBackround.setColor(appContext.resources.getColor(R.color.colorSubviewTitleBKNight, null))
                        tvWidgetTitle.setTextColor(appContext.getColor(R.color.colorNightText))
                        tvWidgetClose.setTextColor(appContext.getColor(R.color.colorNightText))
                        rbYes.setTextColor(appContext.getColor(R.color.colorNightText))
                        rbNo.setTextColor(appContext.getColor(R.color.colorNightText))
                    }

                    dialog.show()

                }
            }
        })

        if(editingCd != null){  //如果是处于编辑状态，则要设置对应的预设值
            // setText fires the watchers above, so these two lines also write the text back into
            // editingCd and rebuild the preview. reConvertCharacter turns the stored form back
            // into the editable text.
            etCdTitle.setText(editingCd!!.reConvertCharacter(editingCd!!.cdTitle))
            etCdDes.setText(editingCd!!.reConvertCharacter(editingCd!!.cdDescription))
            tvCdTime.text = editingCd!!.getTimeStr(appContext)
            // Must be set before buildColorPicker below, so that the event's own colour is marked
            // and painted onto the preview background.
            selectedColorIndex = editingCd!!.cdColor
            // Copied because save reads the date from newCd even in edit mode. Without this, an
            // edit with no new date pick would save today's date.
            newCd.cdTime = editingCd!!.cdTime

            buildPreview(previewLayout, editingCd!!)
        }

        val tvColorPickerTip = findViewById<TextView>(R.id.cd_tv_colors_tip)
        colorsLayout = findViewById<LinearLayout>(R.id.cd_colors)
        // The first build marks the selected block and sets the preview card's gradient
        // background.
        buildColorPicker(selectedColorIndex)

        val btnSaveCd = findViewById<Button>(R.id.btn_save_cd)
        // In edit mode, the save button shows the modify text and uses the edit style.
        if(editingCd != null){
            btnSaveCd.text = appContext.resources.getString(R.string.cdb_btn_modify)
            btnSaveCd.background = appContext.resources.getDrawable(R.drawable.sty_button_edit, null)
        }
        // Validates and stores the active bean. A too-long warning keeps the screen open; success
        // shows the ok toast and finishes.
        btnSaveCd.setOnClickListener(){
            val cdTitle = etCdTitle.text
            // Only an empty title is refused here. The length limits are checked per mode below.
            if(cdTitle.length == 0){
                toastHelper.show(appContext.resources.getString(R.string.cdb_title_null), toastHelper.warningType)
            }else{
                // The date is taken from newCd's getTimeStr with the flag set, which must give a
                // yyyy-MM-dd string. Appending a zero time and converting with the +8 offset gives
                // midnight of that day, as in onCreate.
                val td = LocalDateTime.parse(newCd.getTimeStr(applicationContext, true) + " 00:00:00", DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                val cdOK = td.toInstant(ZoneOffset.ofHours(8)).toEpochMilli()

                val ok: String
                val hint: Int
                if(editingCd != null){ //编辑模式
                    editingCd!!.cdTitle = editingCd!!.convertCharacter(etCdTitle.text.toString())
                    editingCd!!.cdDescription = editingCd!!.convertCharacter(etCdDes.text.toString())
                    // cdCreatetime is overwritten with the current time on every edit, not kept
                    // from creation.
                    editingCd!!.cdCreatetime = System.currentTimeMillis()
                    editingCd!!.cdTime = cdOK
                    editingCd!!.cdColor = selectedColorIndex
                    // The bean fields are already changed at this point, even when a warning is
                    // chosen instead of db.update. The limits count the text as typed, as on create.
                    if(etCdTitle.text.length > 30) {
                        ok = appContext.resources.getString(R.string.cdb_title_too_long)
                        hint = toastHelper.warningType
                    }else if(etCdDes.text.length > 200){
                        ok = appContext.resources.getString(R.string.cdb_description_too_long)
                        hint = toastHelper.warningType
                    }else{
                        // Stored only after both length checks pass. All three widget classes are
                        // then refreshed so they show the new values.
                        db.update(editingCd!!)
                        //实时更新所有小部件
                        var widget = LibWidget()
                        var widgetMax = LibWidgetMax()
                        var widgetMini = LibWidgetMini()
                        widget.updateWidget(appContext, "btnCdSave.setOnClickListener#modify")
                        widgetMax.flushWidget(appContext)
                        widgetMini.flushWidget(appContext)
                        ok = appContext.resources.getString(R.string.cdb_modify_ok)
                        hint = toastHelper.okType
                    }
                }else{ //新建模式
                    // In create mode, the time, creation stamp and colour are set before the
                    // checks, so a rejected save leaves them in newCd.
                    newCd.cdCreatetime = System.currentTimeMillis()
                    newCd.cdTime = cdOK
                    newCd.cdColor = selectedColorIndex
                    // Checks the raw text length. Conversion happens only after both checks pass,
                    // so a warning leaves newCd holding the unconverted text.
                    if(newCd.cdTitle.length > 30) {
                        ok = appContext.resources.getString(R.string.cdb_title_too_long)
                        hint = toastHelper.warningType
                    }else if(newCd.cdDescription.length > 200){
                        ok = appContext.resources.getString(R.string.cdb_description_too_long)
                        hint = toastHelper.warningType
                    }else{
                        newCd.cdTitle = newCd.convertCharacter(newCd.cdTitle)
                        newCd.cdDescription = newCd.convertCharacter(newCd.cdDescription)
                        // After the insert, newCd.cdId is read for the widget preference. apply
                        // writes the preference asynchronously.
                        db.insert(newCd)
                        if(setAsWidget){ //如果设置为在桌面显示，则启动
                            val widgetCdId = newCd.cdId.toString()
                            if(!widgetCdId.isBlank()) {
                                val sharedPreferences = appContext.getSharedPreferences("data", Context.MODE_PRIVATE)
                                val editor = sharedPreferences.edit()
                                editor.putString("widget_show", widgetCdId)
                                editor.apply()
                            }
                        }
                        //实时更新所有小部件
                        var widget = LibWidget()
                        var widgetMax = LibWidgetMax()
                        var widgetMini = LibWidgetMini()
                        widget.updateWidget(appContext, "btnCdSave.setOnClickListener#create")
                        widgetMax.flushWidget(appContext)
                        widgetMini.flushWidget(appContext)
                        ok = appContext.resources.getString(R.string.cdb_create_ok)
                        hint = toastHelper.okType
                    }
                }
                // The chosen message is shown; the screen closes only once the event is saved, so
                // after a too-long warning the text can be corrected.
                toastHelper.show(ok, hint)
                if(hint == toastHelper.okType) finish()
            }
        }

        // Night mode recolours the toolbar, the block backgrounds, every tip and value label, and
        // both edit fields. Light mode only sets the toolbar colour and back icon.
        if(CalendarHelper.helper.isNightMode(appContext)){
            toolbar.setBackgroundColor(appContext.resources.getColor(R.color.colorTrueBlack, null))
            tvCdOpTitle.setTextColor(appContext.resources.getColor(R.color.colorWhite, null))
            toolbar.setNavigationIcon(R.drawable.left_arrow_back_white)

            cdPreviewBlock.setBackgroundResource(R.drawable.subview_corner_set_background)
            tvCdPreviewTitle.setTextColor(appContext.resources.getColor(R.color.colorWhite, null))
            cdSettingBlock.setBackgroundResource(R.drawable.subview_corner_set_background)
            tvCdSettingTitle.setTextColor(appContext.resources.getColor(R.color.colorWhite, null))
            tvCdTitleTip.setTextColor(appContext.resources.getColor(R.color.colorWhite, null))
            tvCdDesTip.setTextColor(appContext.resources.getColor(R.color.colorWhite, null))
            etCdTitle.setTextColor(appContext.resources.getColor(R.color.colorWhite, null))
            etCdTitle.background = appContext.resources.getDrawable(R.drawable.mfu_et_background_night, null)
            etCdDes.setTextColor(appContext.resources.getColor(R.color.colorWhite, null))
            etCdDes.background = appContext.resources.getDrawable(R.drawable.mfu_et_background_night, null)
            tvCdTimeTip.setTextColor(appContext.resources.getColor(R.color.colorWhite, null))
            tvCdTime.setTextColor(appContext.resources.getColor(R.color.colorWhite, null))
            tvCdRepeatTip.setTextColor(appContext.resources.getColor(R.color.colorWhite, null))
            tvCdRepeat.setTextColor(appContext.resources.getColor(R.color.colorWhite, null))
            tvCdWidgetTip.setTextColor(appContext.resources.getColor(R.color.colorWhite, null))
            tvCdWidget.setTextColor(appContext.resources.getColor(R.color.colorWhite, null))
            tvColorPickerTip.setTextColor(appContext.resources.getColor(R.color.colorWhite, null))
        }else{
            toolbar.setBackgroundColor(appContext.resources.getColor(R.color.colorWhiteBK, null))
            toolbar.setNavigationIcon(R.drawable.left_arrow_back)
        }
    }

    //翻页后重建日历并刷新年月标题
    fun refreshCalendar(dialog: AlertDialog, handler: Handler, calendarBody: LinearLayout, numLineHeight: Int, tvYearMonth: TextView){
        val cdCalendar = Calendar.getInstance()
        if(editingCd != null){
            cdCalendar.timeInMillis = editingCd!!.cdTime
        }else{
            cdCalendar.timeInMillis = newCd.cdTime
        }
        val shownYear = globalCalendar.get(Calendar.YEAR)
        val shownMonth = globalCalendar.get(Calendar.MONTH)+1
        val cdYear = cdCalendar.get(Calendar.YEAR)
        val cdMonth = cdCalendar.get(Calendar.MONTH)+1
        if(shownYear == cdYear && shownMonth == cdMonth){
            buildCalendar(dialog, handler, calendarBody, numLineHeight, "$shownYear-$shownMonth-01", globalCalendar.get(Calendar.DAY_OF_MONTH))
        }else{
            buildCalendar(dialog, handler, calendarBody, numLineHeight, "$shownYear-$shownMonth-01", -1)
        }
        // Builds the label from the year and month string resources with a two-digit month. This
        // differs from the unpadded literal used when the dialog first opens.
        tvYearMonth.text = shownYear.toString()+appContext.resources.getString(R.string.year)+twoDigits(shownMonth)+appContext.resources.getString(R.string.month)
    }

    @SuppressLint("SimpleDateFormat")
    fun buildCalendar(dialog: AlertDialog, handler: Handler, calendarBody: LinearLayout, numLineHeight: Int, date: String, daySelected: Int){
        calendarBody.removeAllViews()  //清空一遍重来
        val overMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, appContext.resources.displayMetrics).toInt()
        val calendar = Calendar.getInstance()
        // The unpadded month in strings such as "year-3-01" still parses: SimpleDateFormat ignores
        // the count of pattern letters for numeric fields separated by "-".
        val firstDay = SimpleDateFormat("yyyy-MM-dd").parse(date)
        if(firstDay == null){ //异常
            return
        }
        calendar.firstDayOfWeek = Calendar.MONDAY  //每周一是一周的第一天
        calendar.time = firstDay
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). Subtracting 1 and mapping 0 to 7 makes
        // Monday column 1 and Sunday column 7. A month starting on Wednesday gives 4 − 1 = 3, so
        // its 1st lands in cell 3.
        var firstDayOfMonth = calendar.get(Calendar.DAY_OF_WEEK)-1   //获取当月第一天是日历的第几天
        if(firstDayOfMonth == 0){
            firstDayOfMonth = 7
        }
        // Rolling back a day from the 1st wraps to the last day of the same month without changing
        // the month. In a 30-day month this reads 30, so DAY_OF_MONTH now gives the month length.
        calendar.roll(Calendar.DAY_OF_MONTH, -1)   //当前月总天数
        val cdCalendar = Calendar.getInstance()  //CD自身日期的calendar
        if(editingCd != null){
            cdCalendar.timeInMillis = editingCd!!.cdTime
        }else{
            cdCalendar.timeInMillis = newCd.cdTime
        }
        val todayCalendar = Calendar.getInstance()
        todayCalendar.timeInMillis = System.currentTimeMillis()
        val shownYear = globalCalendar.get(Calendar.YEAR)  //当前显示的年份
        val shownMonth = globalCalendar.get(Calendar.MONTH)+1  //当前显示的月份
        val cdYear = cdCalendar.get(Calendar.YEAR)  //CD的年份
        val cdMonth = cdCalendar.get(Calendar.MONTH)+1  //CD的月份
        val todayYear = todayCalendar.get(Calendar.YEAR)
        val todayMonth = todayCalendar.get(Calendar.MONTH)+1
        val todayDay = todayCalendar.get(Calendar.DAY_OF_MONTH)
        //daysInMonth：当月总天数
        val daysInMonth = calendar.get(Calendar.DAY_OF_MONTH)
        // num is the next day number to show. isPass turns true at the first numbered cell, and
        // num advances only after that.
        var num = 1
        var isPass = false  //在最初的时候负责不显示出对应数字
        var firstLine = LinearLayout(appContext)
        val lineParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, numLineHeight)
        firstLine.layoutParams = lineParams
        firstLine.orientation = LinearLayout.HORIZONTAL
        var selectColor = appContext.resources.getColor(R.color.colorBlack, null)
        calendarBody.setBackgroundColor(appContext.resources.getColor(R.color.colorWhite, null))
        if(CalendarHelper.helper.isNightMode(appContext)){
            selectColor = appContext.resources.getColor(R.color.colorNightText, null)
            calendarBody.setBackgroundColor(appContext.resources.getColor(R.color.colorNightBack, null))
        }
        // Six rows are always built. When item − 1 is a multiple of 7 (items 8, 15, 22, 29, 36),
        // the finished row is added and a new one started. The sixth row is added after the loop.
        for(item in 1..42){ //最多6x7=42格子，注意索引从1开始的！
            val tvItem = TextView(appContext)
            val tvItemParams = LinearLayout.LayoutParams(overMargin, LinearLayout.LayoutParams.MATCH_PARENT)
            tvItemParams.weight = 0.14f
            tvItemParams.gravity = Gravity.CENTER
            tvItem.layoutParams = tvItemParams
            tvItem.textSize = 16f
            tvItem.gravity = Gravity.CENTER
            tvItem.setTextColor(selectColor)

            if(item <= 7){ //选择第一排
                // Cells before firstDayOfMonth stay blank. With firstDayOfMonth 3, cells 1 and 2
                // are empty and cell 3 shows 01.
                if(item >= firstDayOfMonth){
                    tvItem.text = twoDigits(num)
                    isPass = true //标记当前状态开始
                }else{
                    tvItem.text = ""
                }
            }else{
                if((item-1)%7 == 0){
                    calendarBody.addView(firstLine)
                    firstLine = LinearLayout(appContext)
                    firstLine.layoutParams = lineParams
                    firstLine.orientation = LinearLayout.HORIZONTAL
                }
                // Numbers stop after the month length. The trailing cells up to 42 stay blank.
                if(num <= daysInMonth){ //视为有效日期
                    tvItem.text = twoDigits(num)
                }else{
                    tvItem.text = ""
                }
            }

            // num advances after every cell once numbering starts, blanks included, so num − 1 is
            // the value just placed. Trailing blanks get num − 1 above the month length and so
            // never match a real day.
            if(isPass){
                num++
            }
            //num-1才是那最后显示的日期
            if(isPass){
                // daySelected is only a valid day of the bean's month, and the month check means
                // the shown month has at least that many days. So only a numbered cell can match.
                if((num-1) == daySelected
                    && shownYear == cdYear
                    && shownMonth == cdMonth){  //插入标记代码
                    tvItem.background = appContext.resources.getDrawable(R.drawable.subview_corner_white_small, null)
                    val tvItemBackground = tvItem.background as GradientDrawable
                    // mutate separates this cell's drawable state, so setting its colour does not
                    // recolour other drawables loaded from the same resource.
                    tvItemBackground.mutate()
                    val selectBackgroundColor = if(CalendarHelper.helper.isNightMode(appContext)){
                        appContext.resources.getColor(R.color.colorNormalNight, null)
                    }else{
                        appContext.resources.getColor(R.color.colorNormal, null)
                    }
                    tvItemBackground.setColor(selectBackgroundColor)
                    tvItem.setTextColor(appContext.resources.getColor(R.color.colorWhite, null))
                    tvItem.setTypeface(Typeface.DEFAULT_BOLD)
                }
            }
            if(isPass){
                if((num-1) == todayDay    //今天日子
                    && shownYear == todayYear  //在当前年份下
                    && shownMonth == todayMonth){ //在当前月份下
                    // When today is also the marked day, its text stays white on the highlight.
                    // Otherwise today gets the accent colour on a plain cell.
                    val todayColor = if(todayDay == daySelected
                                        && todayYear == cdYear
                                        && todayMonth == cdMonth){
                        appContext.resources.getColor(R.color.colorWhite, null)
                    }else{
                        appContext.resources.getColor(R.color.colorNormal, null)
                    }
                    tvItem.setTextColor(todayColor)
                    tvItem.setTypeface(Typeface.DEFAULT_BOLD)
                }
            }
            // Only numbered cells receive a DateConfirmListener, so tapping a blank cell does
            // nothing.
            if(tvItem.text.length > 0){
                tvItem.setOnClickListener(DateConfirmListener(this@CdOperationActivity, tvItem, handler, dialog))
            }
            firstLine.addView(tvItem)
        }
        calendarBody.addView(firstLine)
    }

    /**
     * Rebuilds the whole colour grid. Tapping a block stores its index and calls this again, so
     * the check mark and the preview gradient follow the tap.
     */
    fun buildColorPicker(selectedIndex: Int){
        colorsLayout.removeAllViews()
        val overMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, appContext.resources.displayMetrics).toInt()
        val smallMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, appContext.resources.displayMetrics).toInt()
        val normalMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, appContext.resources.displayMetrics).toInt()
        val defaultMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80f, appContext.resources.displayMetrics).toInt()

        val point = Point()
        window.windowManager.defaultDisplay.getSize(point)
        // The full display width in pixels. The 80 dp defaultMargin below reserves the surrounding
        // padding.
        val width = point.x
        // Five blocks per row in portrait and ten in landscape.
        var tinyBlockValue = 5  //默认每行放5个
        if(point.x > point.y){ //横屏，重置了每行为10个
            tinyBlockValue = 10
        }
        // Block side = (width − 80 dp − gaps) / count. For 1080 px at density 3 in portrait: (1080
        // − 240 − 4 × 24) / 5 = 744 / 5 = 148 px.
        val tinyBlocksize = (width-defaultMargin-smallMargin*(tinyBlockValue-1))/tinyBlockValue

        val previewBlock = previewLayout

        var singleLine = LinearLayout(appContext)
        val lineParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        lineParams.setMargins(overMargin, overMargin, overMargin, normalMargin)
        singleLine.layoutParams = lineParams
        singleLine.orientation = LinearLayout.HORIZONTAL

        var lineCount = 1  //当前行内的色块序号
        val colors = CdBean.getColors(appContext)
        for((number, color) in colors.withIndex()){
            val tinyBlock = LinearLayout(appContext)
            val blockParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            // The last block of each row, where number + 1 is a multiple of the count, gets no
            // right margin, so the row's gaps total count − 1.
            val margin = if ((number + 1) % tinyBlockValue == 0) { //每行第n个的时候，取消右边边距
                overMargin
            }else{ //否则，使用正常marginEnd
                smallMargin
            }
            blockParams.setMargins(overMargin, overMargin, margin, normalMargin)
            tinyBlock.layoutParams = blockParams
            tinyBlock.orientation = LinearLayout.VERTICAL

            val tinyB = LinearLayout(appContext)
            tinyB.setBackgroundResource(R.drawable.color_block_tiny_corner)
            val tinyBBackground = tinyB.background as GradientDrawable
            tinyBBackground.mutate()
            tinyBBackground.setColor(color)
            // The selected block gets a white check icon. Its colour also drives the preview
            // card's gradient.
            if(number == selectedIndex){
                val ico = ImageView(appContext)
                val icoDrawable = appContext.resources.getDrawable(R.drawable.ico_checked, null)
                icoDrawable.setTint(appContext.resources.getColor(R.color.colorWhite, null))
                tinyB.addView(ico)
                ico.setImageDrawable(icoDrawable)
                tinyBBackground.setStroke(0, appContext.resources.getColor(R.color.colorNormal, null)) //描边尺寸 描边颜色
                //预览背景：由选中色提亮后的颜色渐变到选中色
                val selectedColor = ColorInfo(CdBean.getColors(appContext)[selectedIndex])
                // The cast needs the HSV_FLOAT_KEY entry to hold a FloatArray. Index 0 is hue, 1
                // saturation and 2 value, as the adjustments below use them.
                val hsv = selectedColor.toHsvMap()["HSV_FLOAT_KEY"] as FloatArray
                // The lighter end of the gradient is found in order. Raise value by 0.2 if that
                // stays within 1; otherwise lower saturation by 0.2 if it stays positive;
                // otherwise shift hue down or up by 20. For example, V 0.5 becomes 0.7, and V 0.9
                // with S 0.5 becomes S 0.3.
                if(hsv[2] + 0.2f > 1f){
                    if(hsv[1] - 0.2f > 0f){
                        hsv[1] -= 0.2f
                    }else if(hsv[0] - 20f > 0f){
                        hsv[0] -= 20f
                    }else{
                        hsv[0] += 20f
                    }
                }else{
                    hsv[2] += 0.2f
                }
                val highlightboxBackground = ColorInfo(hsv)
                // The background is reset from the resource and mutated before the gradient is
                // set, so other users of that drawable keep their own colours.
                previewBlock.setBackgroundResource(R.drawable.subview_corner_set_background)
                val previewBG = previewBlock.background as GradientDrawable
                previewBG.mutate()
                previewBG.orientation = GradientDrawable.Orientation.TL_BR
                // The gradient runs from the lighter colour at top left to the selected colour at
                // bottom right.
                previewBG.colors = intArrayOf(highlightboxBackground.colorInt, selectedColor.colorInt)
            }else{
                tinyBBackground.setStroke(0, color)
            }
            tinyBBackground.cornerRadius = smallMargin*1f
            val tinyParams = LinearLayout.LayoutParams(tinyBlocksize, tinyBlocksize)
            tinyParams.gravity = Gravity.CENTER
            tinyB.layoutParams = tinyParams
            tinyB.gravity = Gravity.CENTER

            //添加到母版
            tinyBlock.addView(tinyB)

            //每行第n个的时候，另起一行
            if ((number > 0)
                && (number % tinyBlockValue == 0)) {
                colorsLayout.addView(singleLine)
                singleLine = LinearLayout(appContext)
                singleLine.layoutParams = lineParams
                singleLine.orientation = LinearLayout.HORIZONTAL
                lineCount = 1
            }

            //添加监听器
            tinyBlock.setOnClickListener(){
                selectedColorIndex = number
                buildColorPicker(selectedColorIndex)
            }

            singleLine.addView(tinyBlock)
            // The last colour adds the final row, full or partial. Twelve colours at five per row
            // give rows of 5, 5 and 2.
            if((number == colors.size - 1)
                && (lineCount <= tinyBlockValue)){
                colorsLayout.addView(singleLine)
            }
            lineCount++
        }
    }

    /**
     * Pads a day or month to two digits: 7 becomes "07" and 12 stays "12". Used for the grid
     * cells, the today label and the calendar title.
     */
    fun twoDigits(theDay: Int): String{
        return if(theDay < 10){
            "0$theDay"
        }else {
            "$theDay"
        }
    }

    /**
     * Rebuilds the preview card from scratch from the bean's title, description, repeat label and
     * day-difference text. The watchers, the date handler, the repeat dialog's dismiss and the
     * edit-mode prefill all call it, so its output always reflects the current bean.
     */
    fun buildPreview(previewBlock: LinearLayout, data: CdBean) {
        previewBlock.removeAllViews()
        val overMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, appContext.resources.displayMetrics).toInt()
        val smallMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, appContext.resources.displayMetrics).toInt()
        val normalMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, appContext.resources.displayMetrics).toInt()
        val bigMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, appContext.resources.displayMetrics).toInt()

        //包进一个线性布局
        val innerContainer = LinearLayout(appContext)
        val containerParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        containerParams.setMargins(bigMargin, smallMargin, bigMargin, smallMargin)
        innerContainer.layoutParams = containerParams
        innerContainer.orientation = LinearLayout.HORIZONTAL

        //初始化内部线性布局
        val textContainer = LinearLayout(appContext)
        // The text column takes weight 0.6 and the day-difference column 0.4 of the card width.
        val textContainerParams = LinearLayout.LayoutParams(overMargin, LinearLayout.LayoutParams.MATCH_PARENT)
        textContainerParams.setMargins(overMargin, normalMargin, smallMargin, normalMargin)
        textContainerParams.weight = 0.6f
        textContainer.layoutParams = textContainerParams
        textContainer.orientation = LinearLayout.VERTICAL

        //输出标题
        val title = TextView(appContext)
        val tvTitleParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, overMargin)
        tvTitleParams.setMargins(overMargin, smallMargin, overMargin, smallMargin)
        tvTitleParams.weight = 0.2f
        title.layoutParams = tvTitleParams
        title.text = data.reConvertCharacter(data.cdTitle)
        title.typeface = Typeface.DEFAULT_BOLD
        title.textSize = 16f
        title.setTextColor(appContext.resources.getColor(R.color.colorWhite, null))
        title.setSingleLine(true)
        // A long title is cut in the middle on one line, so both its start and end stay visible.
        title.ellipsize = TextUtils.TruncateAt.MIDDLE
        title.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        textContainer.addView(title)

        //输出描述
        val subtitle = TextView(appContext)
        val tvSubtitleParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, overMargin)
        tvSubtitleParams.setMargins(overMargin, normalMargin, overMargin, normalMargin)
        tvSubtitleParams.weight = 0.6f
        tvSubtitleParams.gravity = Gravity.TOP
        subtitle.layoutParams = tvSubtitleParams
        subtitle.text = data.reConvertCharacter(data.cdDescription)
        subtitle.textSize = 13f
        subtitle.setTextColor(appContext.resources.getColor(R.color.colorWhite, null))
        // The description is limited to three lines and cut at the end.
        subtitle.maxLines = 3
        subtitle.ellipsize = TextUtils.TruncateAt.END
        subtitle.gravity = Gravity.START
        textContainer.addView(subtitle)

        //输出重复情况
        val tvRepeat = TextView(appContext)
        val tvRepeatParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, overMargin)
        tvRepeatParams.setMargins(overMargin, overMargin, overMargin, overMargin)
        tvRepeatParams.weight = 0.2f
        tvRepeatParams.gravity = Gravity.BOTTOM
        tvRepeat.layoutParams = tvRepeatParams
        // Indexes repeatStr by cdRepeat, which relies on the value staying within 0..3.
        tvRepeat.text = CdBean.repeatStr[data.cdRepeat]
        tvRepeat.textSize = 12f
        tvRepeat.setTextColor(appContext.resources.getColor(R.color.colorWhite, null))
        tvRepeat.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        textContainer.addView(tvRepeat)

        //加入到innerContainer
        innerContainer.addView(textContainer)

        //时间天数统计
        val timeStrDiff = TextView(appContext)
        val pxParams = LinearLayout.LayoutParams(overMargin, LinearLayout.LayoutParams.MATCH_PARENT)
        pxParams.setMargins(overMargin, overMargin, overMargin, overMargin)
        pxParams.weight = 0.4f
        pxParams.gravity = Gravity.TOP
        timeStrDiff.layoutParams = pxParams
        timeStrDiff.textSize = 16f
        // The day-difference text comes from the bean's dateDiffHtml with the current context.
        timeStrDiff.text = data.dateDiffHtml(appContext)
        timeStrDiff.setTextColor(appContext.resources.getColor(R.color.colorWhite, null))
        timeStrDiff.gravity = Gravity.END or Gravity.CENTER_VERTICAL
        innerContainer.addView(timeStrDiff)

        previewBlock.addView(innerContainer)
    }

    /**
     * Whenever the system font scale is not 1, this returns resources from a context built on a
     * configuration reset by setToDefaults. That keeps sp text sizes at the default scale. It also
     * stores that context in appContext, so later lookups through appContext use the default
     * configuration too.
     */
    override fun getResources(): Resources {
        val resources = super.getResources()
        val currentConfig = resources.configuration
        if (currentConfig.fontScale != 1f) {//非默认值
            val newConfig = Configuration()
            newConfig.setToDefaults() //设置默认
            val context = createConfigurationContext(newConfig)
            appContext = context
            return context.resources
        }
        return resources
    }
}
