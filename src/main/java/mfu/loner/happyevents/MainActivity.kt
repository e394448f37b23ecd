/*
 * Hosts the app's main screen: a two-page pager with a list of stored events and a settings page,
 * switched by two bottom tabs that recolor through onPageSelected. onCreate builds both pages,
 * applies the day or night theme and shows the privacy policy dialog when needed. onResume
 * rebuilds the event list from CdDatabase, then posts a signed version check whose reply comes
 * back to a main-looper Handler and is compared with a value kept in the "data" preferences.
 * refreshEventList splits events into three collapsible sections and hands each one to
 * populateCdList, which lays the events out as colored tiles in rows. The nullable context field
 * is shared by almost every method and can be swapped by getResources.
 */
package mfu.loner.happyevents

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Paint
import android.graphics.Point
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.SimpleAdapter
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import androidx.viewpager.widget.ViewPager

import app.datepicker.db.CdDatabase
import app.dialog.DialogHelper
import app.dialog.PermissionDialog
import app.dialog.ToastHelper
import app.http.HttpPoster
import app.datepicker.pager.ViewPagerAdapter
import app.util.CalendarHelper
import app.util.ColorInfo
import app.util.DigestHelper

import java.io.ByteArrayOutputStream
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.ArrayList
import java.util.Base64
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.LinkedList

import javax.crypto.Cipher

import mfu.loner.happyevents.db.beans.CdBean
import mfu.loner.happyevents.widget.LibWidget
import mfu.loner.happyevents.widget.LibWidgetMax
import mfu.loner.happyevents.widget.LibWidgetMini

/**
 * The activity listens to its own ViewPager, so the pager's selection callbacks arrive in
 * onPageSelected. The fields below are filled in onCreate and are read with !! afterwards, so the
 * list and tab methods only work once onCreate has run.
 */
class MainActivity : AppCompatActivity(), ViewPager.OnPageChangeListener {

    companion object {

        /**
         * Static entry that rebuilds the list of the given activity. The delete action in
         * populateCdList reaches refreshEventList through it.
         */
        @JvmStatic
        fun requestRefresh(activity: MainActivity) {
            activity.refreshEventList()
        }

    }

    /**
     * Index of the page the tabs are drawn for: 0 is the event list, 1 is the settings page.
     * onPageSelected compares against it and skips recoloring when the page has not changed.
     */
    private var currentPage: Int = 0
    /**
     * Set to the application context in onCreate. getResources can replace it with a
     * default-configuration context, so later uses may read resources through either one.
     */
    private var context: Context? = null
    /**
     * Shared guard for the widget-background dialog and the event detail dialog. Each sets it
     * before showing and clears it in its dismiss listener, so only one of these dialogs can be
     * open at a time.
     */
    private var dialogOpen = false

    private var listIcon: ImageView? = null
    private var listText: TextView? = null
    private var listScrollView: ScrollView? = null
    private var listLayout: LinearLayout? = null
    private var settingIcon: ImageView? = null
    private var settingText: TextView? = null

    /**
     * Created on the first onResume and kept for the activity's lifetime, so it stays bound to the
     * Handler built on that first resume.
     */
    private var versionChecker: HttpPoster? = null

    // dp -> px
    private fun Resources.dp(value: Int): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), displayMetrics)

    /**
     * Order matters here: the theme is chosen before setContentView so that the inflated views
     * pick it up. The event list itself is not filled here; onResume does that.
     */
    @SuppressLint("InflateParams", "SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The application context is used for resources and preferences throughout, while `this`
        // is used where a dialog or an activity start needs the activity.
        context = applicationContext
        val window = window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // In night mode the dark AppTheme is used and the translucent-status flag is cleared.
        // Otherwise LightTheme is used with a white status bar color, and drawing the bar
        // background depends on the flag added just above.
        if (CalendarHelper.helper.isNightMode(context!!)) {
            setTheme(R.style.AppTheme)
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.decorView.systemUiVisibility = 0
        } else {
            setTheme(R.style.LightTheme)
            window.statusBarColor = resources.getColor(R.color.colorWhiteBK, null)
        }
        setContentView(R.layout.activity_main)

        val permissionDialog = PermissionDialog(this)
        val dialogHelper = DialogHelper(this)

        // All settings in this class live in the private "data" preferences file.
        val preferences = getSharedPreferences("data", Context.MODE_PRIVATE)
        preferences.getLong("last_version_code", 0L)
        val appContext = applicationContext
        var currentVersionCode = 0L
        // Reads the installed versionCode and stores it under last_version_code. If the lookup
        // throws, the stored value is 0.
        try {
            val packageInfo = appContext?.packageManager?.getPackageInfo(appContext.packageName, 0)
            if (null != packageInfo) {
                currentVersionCode = packageInfo.longVersionCode
            }
        } catch (ignored: Throwable) {}
        val editor = preferences.edit()
        editor.putLong("last_version_code", currentVersionCode)
        editor.apply()

        // The policy dialog is skipped only when the stored CD_EVENTS_POLICY equals the current
        // m_pp_version string. A missing, blank or older value shows it again.
        val ppVersion = context!!.getSharedPreferences("data", Context.MODE_PRIVATE)
            .getString("CD_EVENTS_POLICY", "")
        var ppNeedShow = true
        if (ppVersion != null && !ppVersion.isBlank()) {
            if (ppVersion == context!!.resources.getString(R.string.m_pp_version)) {
                ppNeedShow = false  // 读取到版本，若版本正确则可能不用重复弹出
                try {
                    val appInfo = context!!.applicationInfo
                    // Debuggable builds show the policy dialog on every launch, even when the
                    // stored version matches.
                    val isDebug = appInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
                    if (isDebug) ppNeedShow = true
                } catch (ignored: Exception) {} // 避免在判断过程因任何原因导致崩溃
            }
        }
        // Agreeing stores the current m_pp_version, which suppresses the dialog on later launches.
        // The disagree listener does nothing, so nothing is stored and the dialog comes back next
        // launch.
        if (ppNeedShow) dialogHelper.showPolicyDialog(
            context!!.resources.getString(R.string.app_name) +
                    context!!.resources.getString(R.string.m_pp_update),
            context!!.resources.getString(R.string.pp_text),
            context!!.resources.getString(R.string.m_pp_agree), View.OnClickListener {
                this@MainActivity.getSharedPreferences("data", Context.MODE_PRIVATE)
                    .edit { putString("CD_EVENTS_POLICY", this@MainActivity.resources
                        .getString(R.string.m_pp_version)) }
            },
            context!!.resources.getString(R.string.m_pp_disagree), View.OnClickListener { },
            false, ViewGroup.LayoutParams.WRAP_CONTENT
        )

        // Both pages are inflated with no parent and handed to ViewPagerAdapter. Their order in
        // viewList sets the page indices the tabs and onPageSelected rely on: list first, settings
        // second.
        val vpMain = findViewById<ViewPager>(R.id.vp)
        val inflater = layoutInflater
        val listLayoutInflate = inflater.inflate(R.layout.layout_navi_list, null)
        listScrollView = listLayoutInflate.findViewById(R.id.sv_main)
        listLayout = listLayoutInflate.findViewById(R.id.list_main)

        val settingsLayoutInflate = inflater.inflate(R.layout.layout_navi_setting, null)
        // 创建
        val btnFinish = findViewById<LinearLayout>(R.id.ll_btn_add)
        // The add button's background must be a GradientDrawable, or this cast throws. Only its
        // fill color is changed.
        val btnsGD = btnFinish.background as GradientDrawable
        btnsGD.setColor(context!!.resources.getColor(R.color.colorNormal, null))
        // Creating an event is delegated to CdOperationActivity with this activity as the caller.
        btnFinish.setOnClickListener(View.OnClickListener {
            CdOperationActivity.requestCreateNewCd(this@MainActivity) })

        val viewList = ArrayList<View>()
        viewList.add(listLayoutInflate)
        viewList.add(settingsLayoutInflate)

        val pagerAdapter = ViewPagerAdapter(viewList)   // 底下导航 / 滚动页面 相关-------------------
        vpMain.adapter = pagerAdapter
        vpMain.addOnPageChangeListener(this)
        // Initial tab state: the list tab is highlighted and the settings tab is drawn normal,
        // matching page 0 and currentPage = 0.
        listIcon = findViewById(R.id.iv_list)
        listIcon!!.setImageDrawable(context!!.resources.getDrawable(R.drawable.ic_list_selected, null))
        listText = findViewById(R.id.tv_list)
        listText!!.setTextColor(context!!.resources.getColor(R.color.selected, null))

        settingIcon = findViewById(R.id.iv_setting)
        settingIcon!!.setImageDrawable(context!!.resources.getDrawable(R.drawable.ic_setting, null))
        settingText = findViewById(R.id.tv_setting)
        settingText!!.setTextColor(context!!.resources.getColor(R.color.normal, null))

        val listNavi = findViewById<LinearLayout>(R.id.nav_list)
        // Each tab moves the pager and records the index; onPageSelected then recolors the icons
        // and labels.
        listNavi.setOnClickListener(View.OnClickListener {
            vpMain.currentItem = 0; currentPage = 0 })

        val settingNavi = findViewById<LinearLayout>(R.id.nav_setting)
        settingNavi.setOnClickListener(View.OnClickListener {
            vpMain.currentItem = 1; currentPage = 1 })

        // Night mode paints both pages and the pager true black, because the inflated layouts
        // carry their own backgrounds.
        if (CalendarHelper.helper.isNightMode(context!!)) {
            listLayoutInflate.setBackgroundColor(context!!.resources.getColor(
                R.color.colorTrueBlack, null)
            )
            settingsLayoutInflate.setBackgroundColor(context!!.resources.getColor(
                R.color.colorTrueBlack, null)
            )
            vpMain.setBackgroundColor(context!!.resources.getColor(
                R.color.colorTrueBlack, null)
            )
        }

        val settingsBlock = settingsLayoutInflate.findViewById<LinearLayout>(R.id.navi_setting_block)
        val settingsGD = settingsBlock.background as GradientDrawable
        val settingsTitle = settingsLayoutInflate.findViewById<TextView>(R.id.navi_setting_title)
        val autoNightSwitch = settingsLayoutInflate.findViewById<Switch>(R.id.setting_switch_auto_night)
        // The switch stores "1" or "0" under auto_night when tapped. The value is only written to
        // preferences here.
        autoNightSwitch.setOnClickListener(View.OnClickListener {
            getSharedPreferences("data", Context.MODE_PRIVATE).edit {
                putString("auto_night", if (autoNightSwitch.isChecked) "1" else "0") }
        })
        // Assigning isChecked from code does not fire the click listener above, so restoring the
        // stored state writes nothing back. A missing key reads as "" and leaves the switch off.
        autoNightSwitch.isChecked = (
            context!!.getSharedPreferences("data", Context.MODE_PRIVATE)
                .getString("auto_night", "") == "1"
        )
        val backupTip = settingsLayoutInflate.findViewById<TextView>(R.id.setting_backup_tip)
        val backupOpe = settingsLayoutInflate.findViewById<TextView>(R.id.setting_backup_ope)
        backupOpe.setOnClickListener(View.OnClickListener {
            startActivity(Intent(this@MainActivity, BackupActivity::class.java))
        })
        val widgetBackGroundTitle = settingsLayoutInflate.findViewById<TextView>(R.id.setting_widget_bk)
        val widgetBackGrandChoose = settingsLayoutInflate.findViewById<TextView>(R.id.setting_widget_bk_ope)
        // Opens a dialog for choosing the widget background. Its three radio buttons write
        // widget_bk as "0" (white label), "-2" (black label) or "1" (none label), and any of them
        // closes the dialog.
        widgetBackGrandChoose.setOnClickListener(View.OnClickListener {
            if (dialogOpen) return@OnClickListener
            else dialogOpen = true
            // Set by whichever choice is tapped and read in the dismiss listener to decide whether
            // the widgets need redrawing.
            var isBkChanged = false
            val dialogView = LayoutInflater
                .from(this@MainActivity.context)
                .inflate(R.layout.setting_widget_bk_subview, null)
            dialogView.setBackgroundResource(R.drawable.subview_corner_white)
            val alertBuilder = AlertDialog.Builder(this@MainActivity)
            alertBuilder.setView(dialogView)
            val alertDialog = alertBuilder.create()
            // A transparent window background lets the rounded corner drawable of dialogView show.
            // The 60 px side padding insets the dialog from the screen edges.
            alertDialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
            alertDialog.window!!.decorView.setPadding(60, 0, 60, 0)

            val title = dialogView.findViewById<LinearLayout>(R.id.setting_widget_bk)
            val titleGD = title.background as GradientDrawable
            titleGD.setColor(this@MainActivity.context!!.resources.getColor(R.color.colorWhiteTitle, null))

            val titleText = dialogView.findViewById<TextView>(R.id.setting_widget_bk_title)
            val closeText = dialogView.findViewById<TextView>(R.id.setting_widget_bk_close)
            closeText.setOnClickListener(View.OnClickListener {
                alertDialog.cancel()
            })
            val group = dialogView.findViewById<RadioGroup>(R.id.setting_widget_bk_group)
            val layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
            // Converts 5 dp and 20 dp to pixels, rounded to nearest. At density 2.75, 5 dp gives
            // 14.25 + 0.5 = 14 px and 20 dp gives 55.5 + 0.5 = 55 px.
            val radioMargin = (5 * this@MainActivity.context!!.resources.displayMetrics.density + 0.5f).toInt()
            val radioMarginL = (20 * this@MainActivity.context!!.resources.displayMetrics.density + 0.5f).toInt()
            layoutParams.setMargins(radioMarginL, radioMargin, radioMarginL, radioMargin)
            // Unselected buttons are tinted colorBlack by day and colorNightText by night. The
            // selected button gets colorNormal, and each click handler re-tints all three so that
            // exactly one is highlighted.
            var colorWhiteStateList: ColorStateList = this@MainActivity.context!!.resources.getColorStateList(R.color.colorBlack, this@MainActivity.context!!.theme)
            if (CalendarHelper.helper.isNightMode(this@MainActivity.context!!)) {
                colorWhiteStateList = this@MainActivity.context!!.resources.getColorStateList(R.color.colorNightText, this@MainActivity.context!!.theme) }
            val colorNormalStateList = this@MainActivity.context!!.resources.getColorStateList(R.color.colorNormal, this@MainActivity.context!!.theme)

            val choice0 = RadioButton(this@MainActivity.context)
            val choice1 = RadioButton(this@MainActivity.context)
            val choice2 = RadioButton(this@MainActivity.context)
            choice0.text = this@MainActivity.context!!.resources.getString(R.string.m_widget_type_white)
            choice0.layoutParams = layoutParams
            choice0.buttonTintList = colorWhiteStateList
            choice0.setOnClickListener(View.OnClickListener {
                choice0.buttonTintList = colorNormalStateList
                choice1.buttonTintList = colorWhiteStateList
                choice2.buttonTintList = colorWhiteStateList
                this@MainActivity.getSharedPreferences("data", Context.MODE_PRIVATE)
                    .edit { putString("widget_bk", "0") }
                isBkChanged = true
                alertDialog.cancel()
            })
            group.addView(choice0)

            choice1.text = this@MainActivity.context!!.resources.getString(R.string.m_widget_type_black)
            choice1.layoutParams = layoutParams
            choice1.buttonTintList = colorWhiteStateList
            choice1.setOnClickListener(View.OnClickListener {
                choice0.buttonTintList = colorWhiteStateList
                choice1.buttonTintList = colorNormalStateList
                choice2.buttonTintList = colorWhiteStateList
                this@MainActivity.getSharedPreferences("data", Context.MODE_PRIVATE)
                    .edit { putString("widget_bk", "-2") }
                isBkChanged = true
                alertDialog.cancel()
            })
            group.addView(choice1)

            choice2.text = this@MainActivity.context!!.resources.getString(R.string.m_widget_type_none)
            choice2.layoutParams = layoutParams
            choice2.buttonTintList = colorWhiteStateList
            choice2.setOnClickListener(View.OnClickListener {
                choice0.buttonTintList = colorWhiteStateList
                choice1.buttonTintList = colorWhiteStateList
                choice2.buttonTintList = colorNormalStateList
                this@MainActivity.getSharedPreferences("data", Context.MODE_PRIVATE)
                    .edit { putString("widget_bk", "1") }
                isBkChanged = true
                alertDialog.cancel()
            })
            group.addView(choice2)

            // Pre-checks the button for the stored value. With no stored value the default "0"
            // selects the first choice. A value outside "0", "-2" and "1" leaves every button
            // unchecked with the unselected tint.
            val nowWidgetBK = this@MainActivity.context!!.getSharedPreferences("data", Context.MODE_PRIVATE)
                .getString("widget_bk", "0")
            if (!nowWidgetBK.isNullOrBlank()) when(nowWidgetBK) {
                "0" -> {
                    choice0.isChecked = true
                    choice0.buttonTintList = colorNormalStateList
                    choice1.buttonTintList = colorWhiteStateList
                    choice2.buttonTintList = colorWhiteStateList
                }
                "-2" -> {
                    choice1.isChecked = true
                    choice1.buttonTintList = colorNormalStateList
                    choice0.buttonTintList = colorWhiteStateList
                    choice2.buttonTintList = colorWhiteStateList
                }
                "1" -> {
                    choice2.isChecked = true
                    choice2.buttonTintList = colorNormalStateList
                    choice0.buttonTintList = colorWhiteStateList
                    choice1.buttonTintList = colorWhiteStateList
                }
            }

            // Closing by a choice, by the close text or by back all end here. The guard flag is
            // cleared, and LibWidget is redrawn only if a choice was tapped, even when the same
            // value was picked again.
            alertDialog.setOnDismissListener(DialogInterface.OnDismissListener {
                dialogOpen = false
                if (isBkChanged) LibWidget().flushWidget(this@MainActivity.context!!, "Main.settingWidgetBkOpe.setOnClickListener")
            })
            // Night mode swaps the dialog to the black corner drawable and recolors the title bar
            // and all texts. It runs before show(), so the dialog first appears already recolored.
            if (CalendarHelper.helper.isNightMode(this@MainActivity.context!!)) {
                dialogView.setBackgroundResource(R.drawable.subview_corner_black)
                titleGD.setColor(this@MainActivity.context!!.resources.getColor(R.color.colorSubviewTitleBKNight, null))
                titleText.setTextColor(this@MainActivity.context!!.getColor(R.color.colorNightText))
                closeText.setTextColor(this@MainActivity.context!!.getColor(R.color.colorNightText))
                choice0.setTextColor(this@MainActivity.context!!.getColor(R.color.colorNightText))
                choice1.setTextColor(this@MainActivity.context!!.getColor(R.color.colorNightText))
                choice2.setTextColor(this@MainActivity.context!!.getColor(R.color.colorNightText))
            }
            alertDialog.show()
        })
        // The settings label shows the stored background choice. A missing key falls back to "0",
        // which is the white label. An unknown value keeps the layout's own text.
        val nowWidgetBK = context!!.getSharedPreferences("data", Context.MODE_PRIVATE)
            .getString("widget_bk", "0")
        if (nowWidgetBK != null) when(nowWidgetBK) {
            "0" -> {
                widgetBackGrandChoose.text = context!!.resources.getString(R.string.m_widget_type_white)
            }
            "1" -> {
                widgetBackGrandChoose.text = context!!.resources.getString(R.string.m_widget_type_none)
            }
            "-2" -> {
                widgetBackGrandChoose.text = context!!.resources.getString(R.string.m_widget_type_black)
            }
        }

        val helpBlock = settingsLayoutInflate.findViewById<LinearLayout>(R.id.navi_help_block)
        val helpGD = helpBlock.background as GradientDrawable
        val helpTitle = settingsLayoutInflate.findViewById<TextView>(R.id.navi_help_title)
        val helpWidget = settingsLayoutInflate.findViewById<TextView>(R.id.navi_help_widget)
        val helpWidgetOpe = settingsLayoutInflate.findViewById<TextView>(R.id.navi_help_widget_ope)
        helpWidgetOpe.setOnClickListener(View.OnClickListener {
            startActivity(Intent(this@MainActivity, WidgetHelpActivity::class.java)) })
        val helpPrivacyPolicy = settingsLayoutInflate.findViewById<TextView>(R.id.navi_help_pp)
        val helpPrivacyPolicyOpe = settingsLayoutInflate.findViewById<TextView>(R.id.navi_help_pp_ope)
        helpPrivacyPolicyOpe.setOnClickListener(View.OnClickListener {
            // Shows the policy text again with no first button text; the listener only shows the
            // m_pp_agreed toast and stores nothing.
            dialogHelper.showPolicyDialog(
                this@MainActivity.resources.getString(R.string.app_name) +
                        this@MainActivity.resources.getString(R.string.m_pp_detail),
                this@MainActivity.resources.getString(R.string.pp_text), null, View.OnClickListener {
                    Toast.makeText(this@MainActivity, this@MainActivity.resources.getString(R.string.m_pp_agreed),
                        Toast.LENGTH_SHORT).show()
                },
                this@MainActivity.resources.getString(R.string.set_help_pp_btn_ok))
        })
        val helpTuCao = settingsLayoutInflate.findViewById<TextView>(R.id.navi_help_tucao)
        val helpTuCaoOpe = settingsLayoutInflate.findViewById<TextView>(R.id.navi_help_tucao_ope)
        helpTuCaoOpe.setOnClickListener(View.OnClickListener {
            // Asks for confirmation first, then opens the set_help_tucao_address string as a URI
            // with ACTION_VIEW. The trailing false and 16 are passed straight to PermissionDialog.
            PermissionDialog.showDefault(permissionDialog,
                this@MainActivity.context!!.resources.getString(R.string.set_help_tucao_ope_tip),
                this@MainActivity.context!!.resources.getString(R.string.set_help_tucao_btn_ok),
                View.OnClickListener {
                    val uri = Uri.parse(this@MainActivity.context!!.resources
                                .getString(R.string.set_help_tucao_address))
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                },
                this@MainActivity.context!!.resources.getString(R.string.set_help_tucao_btn_cannel), false, 16
            )
        })
        val helpEmail = settingsLayoutInflate.findViewById<TextView>(R.id.navi_help_email)
        val helpEmailOpe = settingsLayoutInflate.findViewById<TextView>(R.id.navi_help_email_ope)
        helpEmailOpe.setOnClickListener(View.OnClickListener {
            // Assembles a mailto URI from string resources, with address, an empty cc, subject and
            // body. ACTION_SENDTO with a mailto URI is routed to mail apps.
            val mailTo = StringBuilder("mailto:")
                .append(resources.getString(R.string.set_help_email_address))
                .append("?cc=&subject=")
                .append(resources.getString(R.string.set_help_email_subject))
                .append("&body=")
                .append(resources.getString(R.string.set_help_email_content))
                .toString()
            val mailToUri = Uri.parse(mailTo)
            startActivity(Intent(Intent.ACTION_SENDTO, mailToUri))
        })
        val me = settingsLayoutInflate.findViewById<TextView>(R.id.me)
        // Footer text built as "-- <app name> <app_version> --".
        val versionMe = StringBuilder("-- ")
            .append(context!!.resources.getString(R.string.app_name))
            .append(' ')
            .append(context!!.resources.getString(R.string.app_version))
            .append(" --")
            .toString()
        me.text = versionMe

        // Redraws every home-screen widget each time the activity is created.
        flushAllWidgets()

        // Night recoloring of the settings page. The two section headers change their
        // GradientDrawable fill, and every label and action text switches to colorNightText.
        if (CalendarHelper.helper.isNightMode(context!!)) {
            settingsGD.setColor(context!!.resources.getColor(R.color.colorSubviewTitleBKNight, null))
            settingsTitle.setTextColor(context!!.getColor(R.color.colorNightText))
            autoNightSwitch.setTextColor(context!!.getColor(R.color.colorNightText))
            backupTip.setTextColor(context!!.getColor(R.color.colorNightText))
            backupOpe.setTextColor(context!!.getColor(R.color.colorNightText))
            widgetBackGroundTitle.setTextColor(context!!.getColor(R.color.colorNightText))
            widgetBackGrandChoose.setTextColor(context!!.getColor(R.color.colorNightText))

            helpGD.setColor(context!!.resources.getColor(R.color.colorSubviewTitleBKNight, null))
            helpTitle.setTextColor(context!!.getColor(R.color.colorNightText))
            helpWidget.setTextColor(context!!.getColor(R.color.colorNightText))
            helpWidgetOpe.setTextColor(context!!.getColor(R.color.colorNightText))
            helpPrivacyPolicy.setTextColor(context!!.getColor(R.color.colorNightText))
            helpPrivacyPolicyOpe.setTextColor(context!!.getColor(R.color.colorNightText))
            helpTuCao.setTextColor(context!!.getColor(R.color.colorNightText))
            helpTuCaoOpe.setTextColor(context!!.getColor(R.color.colorNightText))
            helpEmail.setTextColor(context!!.getColor(R.color.colorNightText))
            helpEmailOpe.setTextColor(context!!.getColor(R.color.colorNightText))
        }
    }

    /**
     * Rebuilds the event list on every resume, so edits made in other activities show up on
     * return. It then starts a version check when any network is active.
     */
    override fun onResume() {
        super.onResume()

        refreshEventList()

        val cmManager = applicationContext.getSystemService(
                Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // networkStatus is 0 for a cellular transport, 1 for any other transport and 2 when there
        // is no active network. Only 2 changes the flow: it returns before any request is made.
        val cmNetwork = cmManager.getNetworkCapabilities(cmManager.activeNetwork)
        val networkStatus =
            if (cmNetwork != null) {
                if (cmNetwork.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) 0 else 1
            } else 2
        if (networkStatus == 2) return

        val context = applicationContext
        val toastHelper = ToastHelper(applicationContext)
        val mainLooper = Looper.getMainLooper()

        // Handler on the main looper, so the replies from HttpPoster can show toasts. A what of 1
        // carries the server version in SNR_RESULT; any other what is treated as an error message.
        val msgHandler = object : Handler(mainLooper) {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                val what = msg.what
                val bundle = msg.data
                if (what == 1) {
                    val serverVersion = bundle.getString("SNR_RESULT", "ERR")
                    val versionInSP = applicationContext.getSharedPreferences("data", Context.MODE_PRIVATE)
                        .getString("CHECK_VERSION_KEY", "")
                    // First result: with no stored baseline, any nonblank reply is stored as the
                    // baseline without a toast. That includes the default "ERR" used when
                    // SNR_RESULT is missing.
                    if (versionInSP == null || versionInSP.isBlank()) {
                        if (serverVersion.isBlank()) return
                        val editor = applicationContext
                            .getSharedPreferences("data", Context.MODE_PRIVATE)
                            .edit()
                        editor.putString("CHECK_VERSION_KEY", serverVersion)
                        editor.apply()
                    } else {
                        // After the first check, a new value is announced and stored only when it
                        // is neither "ERR" nor blank. That keeps the stored baseline at the last
                        // real server version.
                        if (versionInSP == serverVersion) return
                        if ("ERR" == serverVersion) return
                        if (serverVersion.isBlank()) return
                        toastHelper.show(applicationContext.resources.getString(R.string.a_new_version), 0)
                        val editor = applicationContext
                            .getSharedPreferences("data", Context.MODE_PRIVATE)
                            .edit()
                        editor.putString("CHECK_VERSION_KEY", serverVersion)
                        editor.apply()
                    }
                } else {
                    val errMsg = bundle.getString("SNR_RESULT", "error")
                    toastHelper.show(errMsg, toastHelper.warningType)
                }
            }
        }
        if (versionChecker == null) {
            versionChecker = HttpPoster(applicationContext, msgHandler)
        }
        // The signed message is the current time in milliseconds and the fixed text "happyevents",
        // joined by "&". A 13-digit timestamp gives "<13 digits>&happyevents", which is 25 bytes.
        val paraList = LinkedList<String>()
        paraList.add(System.currentTimeMillis().toString())
        paraList.add("happyevents")

        val digestHelper = DigestHelper()
        // The public key is a Base64 X.509 string formed from the literal prefix and the
        // app_data_pub string resource. It is decoded through DigestHelper's keyFactory. A blank
        // string leaves publicKey null, and the sign is then sent empty.
        digestHelper.publicKeyStr = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAsxpjUWgVXMCFIXF/qBu8CfKLSo3Av599axtdUxaj9y3v7rEsMChJO8wW7Q" +
                applicationContext.resources.getString(R.string.app_data_pub)
        val publicKey: PublicKey? =
            if (!digestHelper.publicKeyStr.isBlank())
                digestHelper.keyFactory.generatePublic(
                    X509EncodedKeySpec(Base64.getDecoder().decode(digestHelper.publicKeyStr)))
            else null
        var rsaSign = ""
        // Joins the entries with a trailing "&" and then drops that last character before
        // encrypting.
        if (paraList.size != 0) {
            val buffer = StringBuilder()
            for (para in paraList) buffer.append(para).append("&")
            if (null != publicKey) {
                val rsaMsg = buffer.substring(0, buffer.length - 1).toByteArray()
                val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
                cipher.init(Cipher.ENCRYPT_MODE, publicKey)
                val ros = ByteArrayOutputStream()
                // Encrypts the message in blocks of at most 117 bytes and concatenates the cipher
                // outputs. For a 130-byte message, i = 0 encrypts bytes 0..116, i = 117 encrypts
                // the remaining 13 bytes, and i = 234 leaves nothing, so the loop breaks. The
                // 25-byte message above fits in one block.
                for (i in 0 until Int.MAX_VALUE step 117) {
                    if (rsaMsg.size - i > 0) ros.write(when(rsaMsg.size - i >= 117) {
                        true -> cipher.doFinal(rsaMsg, i, 117)
                        else -> cipher.doFinal(rsaMsg, i, rsaMsg.size - i)
                    })
                    else break
                }
                ros.close()
                // The concatenated ciphertext goes out as standard Base64 under the "sign" form
                // key.
                rsaSign = Base64
                    .getEncoder()
                    .encodeToString(ros.toByteArray())
            }
        }

        val sign: HashMap<String, String> = HashMap()
        sign["sign"] = rsaSign
        // The debuggable flag is read in a try block that leaves isDebug false if anything throws.
        var isDebug = false
        try {
            val appInfo = context.applicationInfo
            isDebug = appInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        } catch (ignored: Exception) { /* 避免在判断过程因任何原因导致崩溃 */ }
        val checker = if (isDebug) versionChecker!! else versionChecker!!
        // Posts the sign map to the URL held in the version_check string resource. The result
        // arrives later through msgHandler.
        checker.post(applicationContext.resources.getString(R.string.version_check), sign)
    }

    /**
     * Redraws the three widget kinds in turn. Only LibWidget receives a caller tag string.
     */
    fun flushAllWidgets() {
        val flusher = LibWidget()
        flusher.flushWidget(this@MainActivity.context!!, "Main.flushAllWidget")

        val flusherMax = LibWidgetMax()
        flusherMax.flushWidget(this@MainActivity.context!!)

        val flusherMini = LibWidgetMini()
        flusherMini.flushWidget(this@MainActivity.context!!)
    }

    /**
     * Clears and rebuilds the list page from CdDatabase on every call. With no events it shows an
     * empty-state message. Otherwise it shows three collapsible sections: events exactly at
     * today's midnight, upcoming events including advanced repeats, and past one-time events.
     */
    @SuppressLint("SetTextI18n", "SimpleDateFormat")
    fun refreshEventList() {
        // Resources.dp converts dp to pixels and toInt truncates. At density 2.75, dp(10) is 27.5,
        // which becomes 27 px, and dp(60) is 165 px.
        val padding0 = context!!.resources.dp(0).toInt()
        val padding3 = context!!.resources.dp(3).toInt()
        val padding10 = context!!.resources.dp(10).toInt()
        val padding20 = context!!.resources.dp(20).toInt()
        val padding60 = context!!.resources.dp(60).toInt()
        val scrollLayoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        scrollLayoutParams.gravity = Gravity.TOP
        // The filled list reserves 60 dp below the scroll view. The empty branch resets this to
        // zero and centers the scroll view instead.
        scrollLayoutParams.setMargins(padding0, padding0, padding0, padding60)
        listScrollView!!.layoutParams = scrollLayoutParams

        // Everything from an earlier call is removed first, so repeated calls from onResume or
        // after a delete do not duplicate sections.
        listLayout!!.removeAllViews()
        val cdDatabase = CdDatabase(context!!)
        val allCd = cdDatabase.loadAll()
        // Empty state: a centered icon, two gray hint lines, and an underlined colorNormal link
        // that opens WidgetHelpActivity.
        if (allCd.isEmpty()) {
            scrollLayoutParams.gravity = Gravity.CENTER
            scrollLayoutParams.setMargins(padding0, padding0, padding0, padding0)
            listScrollView!!.layoutParams = scrollLayoutParams
            val ico = ImageView(context)
            val layoutParam = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            layoutParam.gravity = Gravity.CENTER
            ico.setImageDrawable(context!!.resources.getDrawable(R.drawable.ico_for_empty, null))
            layoutParam.setMargins(padding60, padding0, padding60, padding20)
            ico.layoutParams = layoutParam
            listLayout!!.addView(ico)
            val showEmptyTitle = TextView(context)
            val emptyTitleLayoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            emptyTitleLayoutParams.gravity = Gravity.CENTER_HORIZONTAL
            emptyTitleLayoutParams.setMargins(padding20, padding0, padding20, padding10)
            showEmptyTitle.layoutParams = emptyTitleLayoutParams
            showEmptyTitle.text = context!!.resources.getString(R.string.empty_tip)
            showEmptyTitle.gravity = Gravity.CENTER_HORIZONTAL
            showEmptyTitle.setTextColor(context!!.resources.getColor(R.color.colorGray, null))
            listLayout!!.addView(showEmptyTitle)
            val showEmptyTitle2 = TextView(context)
            val emptyTitle2LayoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            emptyTitle2LayoutParams.gravity = Gravity.CENTER_HORIZONTAL
            emptyTitle2LayoutParams.setMargins(padding20, padding10, padding20, padding10)
            showEmptyTitle2.layoutParams = emptyTitle2LayoutParams
            showEmptyTitle2.text = context!!.resources.getString(R.string.empty_widget_tip)
            showEmptyTitle2.gravity = Gravity.CENTER_HORIZONTAL
            showEmptyTitle2.setTextColor(context!!.resources.getColor(R.color.colorGray, null))
            listLayout!!.addView(showEmptyTitle2)
            val showEmptyTitle3 = TextView(context)
            val emptyTitle3LayoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            emptyTitle3LayoutParams.gravity = Gravity.CENTER_HORIZONTAL
            emptyTitle3LayoutParams.setMargins(padding20, padding0, padding20, padding20)
            showEmptyTitle3.layoutParams = emptyTitle3LayoutParams
            showEmptyTitle3.text = context!!.resources.getString(R.string.empty_text_button_widget)
            // Assigning the flags replaces all other paint flags with UNDERLINE_TEXT_FLAG alone.
            showEmptyTitle3.paint.flags = Paint.UNDERLINE_TEXT_FLAG
            showEmptyTitle3.gravity = Gravity.CENTER_HORIZONTAL
            showEmptyTitle3.setTextColor(context!!.resources.getColor(R.color.colorNormal, null))
            showEmptyTitle3.setOnClickListener(View.OnClickListener {
                startActivity(Intent(this@MainActivity.context!!, WidgetHelpActivity::class.java))
            })
            listLayout!!.addView(showEmptyTitle3)
        } else {
            // Builds today's midnight as wall-clock text in the device zone, then reads that text
            // as a UTC+8 time. todayMidnight is therefore that calendar date's midnight at +08:00, in
            // epoch milliseconds. Stored event times must use the same convention for the equality
            // test below to match.
            val sdf = SimpleDateFormat("yyyy-MM-dd 00:00:00")
            val curDateStr = sdf.format(Date())
            val df = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            val todayMidnight = LocalDateTime
                .parse(curDateStr, df)
                .toInstant(ZoneOffset.ofHours(8))
                .toEpochMilli()

            // Sorts each event into one bucket. An event exactly at todayMidnight goes to
            // featureToday. An earlier event with cdRepeat <= 0 goes to passAndNoticed. An earlier
            // repeating event is first passed to advanceRepeat, which receives the database, and
            // then joins notPassed like any later event.
            val notPassed = ArrayList<CdBean>(0)
            val featureToday = ArrayList<CdBean>(0)
            val passAndNoticed = ArrayList<CdBean>(0)
            val calConvHelp = Calendar.getInstance()
            for (cdBean in allCd) {
                if (cdBean.cdTime <= todayMidnight) {
                    if (cdBean.cdTime == todayMidnight) {
                        featureToday.add(cdBean)
                        continue
                    }
                    if (cdBean.cdRepeat <= 0) {
                        passAndNoticed.add(cdBean)
                        continue
                    }
                    CalendarHelper.helper.advanceRepeat(cdDatabase, cdBean, calConvHelp)
                }
                notPassed.add(cdBean)
            }
            // notPassed is ordered by CdBean's own comparison; the other two lists keep loading
            // order.
            if (notPassed.size > 1) notPassed.sort()

            // Section titles use colorBlack by day and colorNightText by night; the tiles keep
            // white text in both.
            var textColor = context!!.resources.getColor(R.color.colorBlack, null)
            if (CalendarHelper.helper.isNightMode(context!!)) {
                textColor = context!!.resources.getColor(R.color.colorNightText, null)
            }

            // Each section is a header row with an 0.8-weight title and an 0.2-weight down arrow,
            // followed by a vertical container filled by populateCdList. The first section holds
            // featureToday under the R.string.now title.
            val subtitlePassed = LinearLayout(context)
            val subtitlePassedParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            subtitlePassedParams.setMargins(padding20, padding10, padding20, padding0)
            subtitlePassed.layoutParams = subtitlePassedParams
            subtitlePassed.orientation = LinearLayout.HORIZONTAL
            val showTitle = TextView(context)
            val layoutParamsTitle = LinearLayout.LayoutParams(
                padding0,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            layoutParamsTitle.setMargins(padding0, padding0, padding0, padding0)
            layoutParamsTitle.weight = 0.8f
            showTitle.layoutParams = layoutParamsTitle
            showTitle.text = context!!.resources.getString(R.string.now)
            showTitle.textSize = 20f
            showTitle.setTextColor(textColor)
            showTitle.setCompoundDrawablesWithIntrinsicBounds(
                context!!.resources.getDrawable(R.drawable.list_timer, null),
                null,
                null,
                null
            )
            showTitle.compoundDrawablePadding = padding3
            subtitlePassed.addView(showTitle)
            val arrowPassed = ImageView(context)
            val arrowPassedParams = LinearLayout.LayoutParams(
                padding0,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            arrowPassedParams.weight = 0.2f
            arrowPassed.layoutParams = arrowPassedParams
            arrowPassed.setImageDrawable(context!!.resources.getDrawable(R.drawable.ic_material_down, null))
            arrowPassed.scaleType = ImageView.ScaleType.FIT_END
            subtitlePassed.addView(arrowPassed)
            listLayout!!.addView(subtitlePassed)
            val layoutedNoticed = LinearLayout(context)
            val layoutedNoticedParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            layoutedNoticedParams.setMargins(padding20, padding10, padding20, padding20)
            layoutedNoticed.layoutParams = layoutedNoticedParams
            layoutedNoticed.orientation = LinearLayout.VERTICAL
            populateCdList(cdDatabase, layoutedNoticed, featureToday)
            listLayout!!.addView(layoutedNoticed)
            // Tapping a header toggles its container between VISIBLE and GONE. The arrow sits at 0
            // degrees while the section is shown and at 180 while it is hidden.
            subtitlePassed.setOnClickListener(View.OnClickListener {
                layoutedNoticed.visibility = when(layoutedNoticed.visibility) {
                    View.VISIBLE -> View.GONE else -> View.VISIBLE
                }
                arrowPassed.rotation = when(layoutedNoticed.visibility) {
                    View.VISIBLE -> 0F else -> 180F
                }
            })

            // The second section holds notPassed, already sorted, under the R.string.feature
            // title.
            val subtitleFeature = LinearLayout(context)
            val subtitleFeatureParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            subtitleFeatureParams.setMargins(padding20, padding10, padding20, padding0)
            subtitleFeature.layoutParams = subtitleFeatureParams
            subtitleFeature.orientation = LinearLayout.HORIZONTAL
            val showTitle2 = TextView(context)
            val layoutParamsTitle2 = LinearLayout.LayoutParams(
                padding0,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            layoutParamsTitle2.setMargins(padding0, padding0, padding0, padding0)
            layoutParamsTitle2.weight = 0.8f
            showTitle2.layoutParams = layoutParamsTitle2
            showTitle2.text = context!!.resources.getString(R.string.feature)
            showTitle2.textSize = 20f
            showTitle2.setTextColor(textColor)
            showTitle2.setCompoundDrawablesWithIntrinsicBounds(
                context!!.resources.getDrawable(R.drawable.list_timer, null),
                null,
                null,
                null
            )
            showTitle2.compoundDrawablePadding = padding3
            subtitleFeature.addView(showTitle2)
            val arrowFeature = ImageView(context)
            val arrowFeatureParams = LinearLayout.LayoutParams(
                padding0,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            arrowFeatureParams.weight = 0.2f
            arrowFeature.layoutParams = arrowFeatureParams
            arrowFeature.setImageDrawable(context!!.resources.getDrawable(R.drawable.ic_material_down, null))
            arrowFeature.scaleType = ImageView.ScaleType.FIT_END
            subtitleFeature.addView(arrowFeature)
            listLayout!!.addView(subtitleFeature)
            val layoutedFeature = LinearLayout(context)
            val layoutedFeatureParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            layoutedFeatureParams.setMargins(padding20, padding10, padding20, padding20)
            layoutedFeature.layoutParams = layoutedFeatureParams
            layoutedFeature.orientation = LinearLayout.VERTICAL
            populateCdList(cdDatabase, layoutedFeature, notPassed)
            listLayout!!.addView(layoutedFeature)
            subtitleFeature.setOnClickListener(View.OnClickListener {
                layoutedFeature.visibility = when(layoutedFeature.visibility) {
                    View.VISIBLE -> View.GONE else -> View.VISIBLE
                }
                arrowFeature.rotation = when(layoutedFeature.visibility) {
                    View.VISIBLE -> 0F else -> 180F
                }
            })

            // The third section holds passAndNoticed under the R.string.pass title.
            val subtitlePast = LinearLayout(context)
            val subtitlePastParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            subtitlePastParams.setMargins(padding20, padding10, padding20, padding0)
            subtitlePast.layoutParams = subtitlePastParams
            subtitlePast.orientation = LinearLayout.HORIZONTAL
            val showTitle3 = TextView(context)
            val layoutParamsTitle3 = LinearLayout.LayoutParams(
                padding0,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            layoutParamsTitle3.setMargins(padding0, padding0, padding0, padding0)
            layoutParamsTitle3.weight = 0.8f
            showTitle3.layoutParams = layoutParamsTitle3
            showTitle3.text = context!!.resources.getString(R.string.pass)
            showTitle3.textSize = 20f
            showTitle3.setTextColor(textColor)
            showTitle3.setCompoundDrawablesWithIntrinsicBounds(
                context!!.resources.getDrawable(R.drawable.list_timer, null),
                null,
                null,
                null
            )
            showTitle3.compoundDrawablePadding = padding3
            subtitlePast.addView(showTitle3)
            val arrowPast = ImageView(context)
            val arrowPastParams = LinearLayout.LayoutParams(
                padding0,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            arrowPastParams.weight = 0.2f
            arrowPast.layoutParams = arrowPastParams
            arrowPast.setImageDrawable(context!!.resources.getDrawable(R.drawable.ic_material_down, null))
            arrowPast.scaleType = ImageView.ScaleType.FIT_END
            subtitlePast.addView(arrowPast)
            listLayout!!.addView(subtitlePast)
            val layoutedPasts = LinearLayout(context)
            val layoutedPastsParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            layoutedPastsParams.setMargins(padding20, padding10, padding20, padding20)
            layoutedPasts.layoutParams = layoutedPastsParams
            layoutedPasts.orientation = LinearLayout.VERTICAL
            populateCdList(cdDatabase, layoutedPasts, passAndNoticed)
            listLayout!!.addView(layoutedPasts)
            subtitlePast.setOnClickListener(View.OnClickListener {
                layoutedPasts.visibility = when(layoutedPasts.visibility) {
                    View.VISIBLE -> View.GONE else -> View.VISIBLE
                }
                arrowPast.rotation = when(layoutedPasts.visibility) {
                    View.VISIBLE -> 0F else -> 180F
                }
            })

            // A small gray centered footer closes the list.
            val tvTail = TextView(context)
            val tvTailLayout = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            tvTailLayout.setMargins(padding20, padding20, padding20, padding20)
            tvTail.layoutParams = tvTailLayout
            tvTail.text = context!!.resources.getString(R.string.list_feet)
            tvTail.textSize = 13f
            tvTail.setTextColor(context!!.resources.getColor(R.color.colorGray, null))
            tvTail.gravity = Gravity.CENTER
            listLayout!!.addView(tvTail)
        }
    }

    /**
     * Adds the events of targetList to targetInThisDate as gradient tiles, in rows of `columns`
     * tiles, and returns the same container. If the color palette is empty it returns the
     * container unchanged. If the list is empty it adds one gray placeholder line instead.
     */
    @SuppressLint("SetTextI18n", "SimpleDateFormat", "InflateParams")
    fun populateCdList(cdDatabase: CdDatabase,
                       targetInThisDate: LinearLayout,
                       targetList: ArrayList<CdBean>): LinearLayout {
        // Every tile and detail dialog indexes this palette with cdColor, so each event's cdColor
        // must be a valid index into it.
        val colorPlates = CdBean.getColors(context!!)
        if (colorPlates.isEmpty()) return targetInThisDate

        val padding0 = context!!.resources.dp(0).toInt()
        val padding10 = context!!.resources.dp(10).toInt()
        val padding20 = context!!.resources.dp(20).toInt()
        val padding40 = context!!.resources.dp(40).toInt()
        val colorWhite = context!!.resources.getColor(R.color.colorWhite, null)

        if (targetList.isEmpty()) {
            val noPast = TextView(context!!)
            val subItemNoPastParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            subItemNoPastParams.setMargins(padding20, padding20, padding20, padding20)
            noPast.layoutParams = subItemNoPastParams
            noPast.text = context!!.resources.getString(R.string.no_events_list)
            noPast.textSize = 13f
            noPast.setTextColor(context!!.resources.getColor(R.color.colorGray, null))
            noPast.gravity = Gravity.CENTER
            targetInThisDate.addView(noPast)

            return targetInThisDate
        }
        val size = Point()
        // The display size is read on every call, so the column count follows the current
        // orientation whenever the list is rebuilt.
        window!!.windowManager.defaultDisplay.getSize(size)
        // landscape shows 5 items per row, portrait 2
        val columns = if (size.x > size.y) 5 else 2
        val sideMargins = (40 * context!!.resources.displayMetrics.density + 0.5f).toInt()
        // The result is in pixels. The 40 dp matches the 20 dp left and right margins that the
        // callers give the section container. Example: 1080 px wide, portrait, density 2.75:
        // sideMargins = 110 and padding10 = 27, so each tile is (1080 - 110 - 27) / 2 = 471 px.
        val tileWidth = (size.x - sideMargins - (columns - 1) * padding10) / columns

        var tmpLayout = LinearLayout(context!!)
        val rawLayoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        rawLayoutParams.setMargins(padding0, padding0, padding0, padding10)
        tmpLayout.layoutParams = rawLayoutParams
        tmpLayout.orientation = LinearLayout.HORIZONTAL
        var n = 1
        for (i in targetList.indices) {
            val subItem = targetList[i]
            val subItemLayout = LinearLayout(context!!)
            val layoutParams = LinearLayout.LayoutParams(
                tileWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // The last tile of each row gets no right margin and the others get padding10. This
            // matches the (columns - 1) gaps in tileWidth: in portrait, i = 0 has a 10 dp right
            // margin and i = 1 has none.
            layoutParams.setMargins(padding0, padding10,
                if ((i + 1) % columns == 0) padding0 else padding10, padding10)
            subItemLayout.layoutParams = layoutParams
            subItemLayout.orientation = LinearLayout.VERTICAL
            subItemLayout.setBackgroundResource(R.drawable.color_tab_corner)
            // Derives a second gradient color from the palette color in HSV. If value + 0.2
            // exceeds 1, saturation drops by 0.2 when it stays above 0. Failing that, hue drops by
            // 20 degrees when it stays above 0, and otherwise rises by 20. Examples: V 0.9, S 0.5
            // gives S 0.3; V 0.5 gives V 0.7.
            val originColor = ColorInfo(colorPlates[subItem.cdColor])
            val hsvF = originColor.toHsvMap()["HSV_FLOAT_KEY"] as FloatArray
            if (hsvF[2] + 0.2f > 1f) {
                if (hsvF[1] - 0.2f > 0f) {
                    hsvF[1] = hsvF[1] - 0.2f
                } else if (hsvF[0] - 20f > 0f) {
                    hsvF[0] = hsvF[0] - 20f
                } else {
                    hsvF[0] = hsvF[0] + 20f
                }
            } else {
                hsvF[2] = hsvF[2] + 0.2f
            }
            val colorGradual = ColorInfo(hsvF)

            val gd = subItemLayout.background as GradientDrawable
            // mutate gives this tile its own drawable state, so setting colors does not repaint
            // other views that use color_tab_corner.
            gd.mutate()
            gd.orientation = GradientDrawable.Orientation.TL_BR
            // The gradient runs from the derived color at top-left to the palette color at
            // bottom-right.
            gd.colors = intArrayOf(colorGradual.colorInt, originColor.colorInt)
            val itemTitle = TextView(context!!)
            val subItemTitleParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            subItemTitleParams.setMargins(padding20, padding20, padding20, padding20)
            itemTitle.layoutParams = subItemTitleParams
            // reConvertCharacter is applied to the stored title before display; the same
            // conversion is used for the title and description in the detail dialog.
            itemTitle.text = subItem.reConvertCharacter(subItem.cdTitle)
            itemTitle.textSize = 18f
            itemTitle.setTextColor(colorWhite)
            itemTitle.isSingleLine = true
            itemTitle.ellipsize = TextUtils.TruncateAt.MIDDLE
            itemTitle.gravity = Gravity.START or Gravity.CENTER_VERTICAL
            subItemLayout.addView(itemTitle)
            val itemSubTitle = TextView(context!!)
            val subItemSubTitleParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            subItemSubTitleParams.setMargins(padding20, padding20, padding20, padding20)
            itemSubTitle.layoutParams = subItemSubTitleParams
            // The subtitle is the HTML date-difference text from CdBean, built with a factor of
            // 1.8.
            itemSubTitle.text = subItem.dateDiffHtml(context!!, 1.8f)
            itemSubTitle.textSize = 13f
            itemSubTitle.setTextColor(colorWhite)
            itemSubTitle.gravity = Gravity.START or Gravity.CENTER_VERTICAL
            subItemLayout.addView(itemSubTitle)

            // Tap opens a detail dialog unless another guarded dialog is open. It shows the title,
            // the date, the repeat label and a scrollable description on the event's palette
            // color.
            subItemLayout.setOnClickListener {
                if (dialogOpen) return@setOnClickListener
                else dialogOpen = true
                val dialogView = LayoutInflater
                    .from(this@MainActivity.context)
                    .inflate(R.layout.cd_detail_subview, null)
                dialogView.setBackgroundResource(R.drawable.subview_corner_white)
                val dialogGD = dialogView.background as GradientDrawable
                dialogGD.mutate()
                dialogGD.setColor(colorPlates[subItem.cdColor])
                val alertBuilder = AlertDialog.Builder(this@MainActivity)
                alertBuilder.setView(dialogView)
                val alertDialog = alertBuilder.create()
                alertDialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
                alertDialog.window!!.decorView.setPadding(60, 0, 60, 0)
                val dialogTitle = dialogView.findViewById<TextView>(R.id.detail_title)
                dialogTitle.text = subItem.reConvertCharacter(subItem.cdTitle)
                val dialogDate = dialogView.findViewById<TextView>(R.id.detail_date)
                // A cdTime of 0 or less shows a fixed text instead of formatting the timestamp.
                // Other values are formatted in the device time zone.
                val dialogDateStr =
                    if (subItem.cdTime <= 0L) "1970年01月01日"
                    else SimpleDateFormat("yyyy年MM月dd日").format(Date(subItem.cdTime))
                dialogDate.text = dialogDateStr
                val dialogRepeat = dialogView.findViewById<TextView>(R.id.detail_repeat)
                // cdRepeat indexes CdBean.repeatStr, so it must lie inside that array.
                dialogRepeat.text =
                    CdBean.repeatStr[subItem.cdRepeat]
                val dialogSV = dialogView.findViewById<ScrollView>(R.id.detail_description_scrollview)
                // The description area is a third of the screen height minus 40 dp. On a 2400 px
                // tall screen at density 2.75: 800 - 110 = 690 px.
                val maxDialogHeight = size.y / 3
                val contentViewParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, maxDialogHeight - padding40
                )
                contentViewParams.setMargins(padding20, padding0, padding20, padding0)
                dialogSV.layoutParams = contentViewParams
                val dialogDescription = dialogView.findViewById<TextView>(R.id.detail_description)
                val dialogDescriptionStr =
                    if (subItem.cdDescription.isBlank())
                        this@MainActivity.context!!.resources.getString(R.string.m_no_description)
                    else subItem.reConvertCharacter(subItem.cdDescription)
                dialogDescription.text = dialogDescriptionStr
                val dialogToAdd = dialogView.findViewById<Button>(R.id.btn_to_ope)
                // Dismissing first clears dialogOpen through the listener below.
                // CdOperationActivity then receives the event id under CD_TO_MODIFY.
                dialogToAdd.setOnClickListener {
                    alertDialog.dismiss()
                    val modifyActivityIntent = Intent(this@MainActivity.context!!, CdOperationActivity::class.java)
                    modifyActivityIntent.putExtra("CD_TO_MODIFY", subItem.cdId)
                    startActivity(modifyActivityIntent)
                }
                alertDialog.setOnDismissListener {
                    dialogOpen = false
                }
                alertDialog.show()
            }

            // Long press offers two actions. Index 0 only shows a toast with the same
            // m_id_forbidden text. Any other index deletes the event by id, rebuilds the whole
            // list through requestRefresh and redraws the widgets.
            subItemLayout.setOnLongClickListener {
                val LIST_ITEM_AUTO_KEY = "AUTO"
                val list = ArrayList<HashMap<String, Any>>()
                val map1: HashMap<String, Any> = HashMap()
                map1[LIST_ITEM_AUTO_KEY] = context!!.resources.getString(R.string.m_id_forbidden)
                list.add(map1)
                val map2: HashMap<String, Any> = HashMap()
                map2[LIST_ITEM_AUTO_KEY] = context!!.resources.getString(R.string.m_tail_delete)
                list.add(map2)
                val actions = arrayOf(LIST_ITEM_AUTO_KEY)
                val views = intArrayOf(R.id.sub_item_text)
                // SimpleAdapter maps the single "AUTO" key of each row to the sub_item_text view
                // of cd_item_popup.
                val items = SimpleAdapter(context, list, R.layout.cd_item_popup, actions, views)
                val dialogLongPress = AlertDialog.Builder(this@MainActivity)
                dialogLongPress.setAdapter(items) { _, which ->
                    when (which) {
                        0 -> {
                            Toast.makeText(this@MainActivity.context!!, this@MainActivity.resources.getString(R.string.m_id_forbidden), Toast.LENGTH_SHORT).show()
                        }
                        else -> {
                            cdDatabase.deleteById(subItem.cdId)
                            requestRefresh(this@MainActivity)
                            flushAllWidgets()
                            Toast.makeText(
                                this@MainActivity.context,
                                this@MainActivity.context!!.resources.getString(R.string.m_delete_event),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
                dialogLongPress.show()
                // Returning true consumes the long press, so the tap handler does not also run.
                true
            }

            // A full row is attached just before the tile that starts the next one. With 5 tiles
            // in portrait, rows are attached at i = 2 and i = 4, and the last row, holding tile 4
            // alone, is attached by the check below.
            if (i > 0 && i % columns == 0) {
                targetInThisDate.addView(tmpLayout)
                tmpLayout = LinearLayout(context!!)
                tmpLayout.layoutParams = rawLayoutParams
                tmpLayout.orientation = LinearLayout.HORIZONTAL
                n = 1
            }
            tmpLayout.addView(subItemLayout)
            // The row holding the last tile is attached here, since no later tile would attach it.
            // n counts tiles in the current row and is reset to 1 whenever a new row starts.
            if (i == targetList.size - 1 && n <= columns) {
                targetInThisDate.addView(tmpLayout)
            }
            n++
        }

        return targetInThisDate
    }

    override fun onPageScrollStateChanged(state: Int) {}

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    /**
     * Recolors the two tabs only when the page actually changes. Position 0 highlights the list
     * tab; any other position highlights settings.
     */
    override fun onPageSelected(position: Int) {
        if (currentPage != position) {
            currentPage = position
            when(position) {
                0 -> {
                    listIcon!!.setImageDrawable(
                        context!!.resources.getDrawable(R.drawable.ic_list_selected, null))
                    listText!!.setTextColor(
                        context!!.resources.getColor(R.color.selected, null))
                    settingIcon!!.setImageDrawable(
                        context!!.resources.getDrawable(R.drawable.ic_setting, null))
                    settingText!!.setTextColor(
                        context!!.resources.getColor(R.color.normal, null))
                }
                else -> {
                    listIcon!!.setImageDrawable(
                        context!!.resources.getDrawable(R.drawable.ic_list, null))
                    listText!!.setTextColor(
                        context!!.resources.getColor(R.color.normal, null))
                    settingIcon!!.setImageDrawable(
                        context!!.resources.getDrawable(R.drawable.ic_setting_selected, null))
                    settingText!!.setTextColor(
                        context!!.resources.getColor(R.color.selected, null))
                }
            }
        }
    }

    /**
     * When the system font scale is not 1, resources come from a context built with a default
     * configuration, whose font scale is 1. Sizes given in sp, such as the 20f section titles,
     * then ignore the user's font scale. Each such call builds a new context and stores it in the
     * shared context field.
     */
    override fun getResources(): Resources {
        val resources = super.getResources()
        val configuration = resources.configuration
        if (configuration.fontScale != 1f) {
            val config = Configuration()
            config.setToDefaults()
            val context = createConfigurationContext(config)
            this.context = context
            return context.resources
        }
        return resources
    }

}
