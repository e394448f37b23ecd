/*
 * Builds the backup screen. onCreate picks a night or light theme and wires the toolbar. onResume
 * looks up every view, hides the remote block and attaches listeners for local export and import.
 * Export is handed to BackupOutputListener. Import reads the JSON file in the app's external files
 * bk folder and parses it with Gson; after a confirm dialog it inserts each signed entry whose
 * title is not already stored. Texts are read through appContext, which getResources may replace
 * with a context fixed to the default font scale. Static helpers turn the string fields of a
 * backup into numbers, with fallbacks.
 */
package mfu.loner.happyevents

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.database.sqlite.SQLiteDatabase
import android.graphics.Point
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.datepicker.db.CdDatabase
import app.dialog.ContextHolder
import app.dialog.PermissionDialog
import app.dialog.ToastHelper
import app.util.CalendarHelper
import app.util.DigestHelper
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.io.File
import java.io.FileReader
import mfu.loner.happyevents.db.beans.CdBean
import mfu.loner.happyevents.helpers.bean.BackupBean

class BackupActivity : AppCompatActivity() {

    /**
     * Set in onCreate, and replaced by getResources whenever the system font scale is not 1.0.
     * Every read uses !!, so it must be assigned before onResume and before any listener reads it;
     * HelpClickListener, BackupOutputListener and FileWriteListener all read it.
     */
    var appContext: Context? = null

    /**
     * The lateinit view fields are assigned only in onResume, and reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var helpButton: ImageView

    lateinit var webdavBlock: LinearLayout
    lateinit var webdavBlockTitle: TextView

    lateinit var webdavAddrTip: TextView
    lateinit var webdavAddr: TextView

    lateinit var webdavUsrTip: TextView
    lateinit var webdavUsr: TextView

    lateinit var webdavPwdTip: TextView
    lateinit var webdavPwd: TextView

    @SuppressLint("UseSwitchCompatOrMaterialCode")
    lateinit var wifiOnlySwitch: Switch

    lateinit var localBlock: LinearLayout
    lateinit var localBlockTitle: TextView

    lateinit var localTip: TextView

    companion object {
        fun webdavOutput(activity: BackupActivity) {}

        fun webdavInput(activity: BackupActivity, screenHeight: Int) {}

        /**
         * Returns value as an Int, or def when it is not a valid decimal integer. "12" gives 12,
         * while "", "3.5" or "3000000000" (past Int range) all give def. Import passes def 0 for
         * most fields and 999 for cd_c_int.
         */
        fun parseIntOrDefault(activity: BackupActivity, value: String, def: Int = 0): Int {
            var result = def

            result = try { // if exceptions occur, return def param value
                value.toInt()
            } catch (e: NumberFormatException) {
                result
            }
            return result
        }

        /**
         * Same fallback for the Long time fields: "42" gives 42, while "" or "12a" give def.
         */
        fun parseLongOrDefault(activity: BackupActivity, value: String, def: Long = 0L): Long {
            var result = def

            result = try { // if exceptions occur, return def param value
                value.toLong()
            } catch (e: NumberFormatException) {
                result
            }
            return result
        }
    }

    @SuppressLint("CutPasteId", "SimpleDateFormat", "SetTextI18n")
    override fun onResume() {
        super.onResume()
        val pointScreenSize = Point()
        window.windowManager.defaultDisplay.getSize(pointScreenSize)
        val screenHeight = pointScreenSize.y

        val permissionDialog = PermissionDialog(this)
        val cdDatabase = CdDatabase(applicationContext)
        val digestHelper = DigestHelper()
        val toastHelper = ToastHelper(applicationContext)

        // begin webdav backup view
        webdavBlock = findViewById(R.id.webdav_block)
        // The remote block is hidden on every resume, so its controls are set up but not shown.
        webdavBlock.visibility = View.GONE
        webdavBlock.setBackgroundResource(R.drawable.subview_corner_white)
        // The background from subview_corner_white must be a GradientDrawable or this cast throws.
        // The reference is kept so its fill color can be set for night or light mode at the end.
        val drawableBlock = webdavBlock.background as GradientDrawable

        webdavBlockTitle = findViewById(R.id.webdav_block_title)
        webdavBlockTitle.text = appContext!!.resources.getString(R.string.bka_dav_title)

        // begin webdav title help button
        helpButton = findViewById(R.id.webdav_help)
        // Kind 0 makes HelpClickListener show the help dialog; kind 1 is used for the output
        // button below.
        helpButton.setOnClickListener(HelpClickListener(0, this))
        // end webdav title help button

        // begin webdav address
        webdavAddrTip = findViewById(R.id.webdav_addr_tip)
        webdavAddrTip.text = appContext!!.resources.getString(R.string.bka_info_addr)

        webdavAddr = findViewById(R.id.webdav_addr)
        webdavAddr.setTextColor(appContext!!.resources.getColor(R.color.colorGray, null))
        webdavAddr.isSingleLine = true
        webdavAddr.ellipsize = TextUtils.TruncateAt.END
        // end webdav address

        // begin webdav username
        webdavUsrTip = findViewById(R.id.webdav_usr_tip)
        webdavUsrTip.text = appContext!!.resources.getString(R.string.bka_info_usr)

        webdavUsr = findViewById(R.id.webdav_usr)
        webdavUsr.setTextColor(appContext!!.resources.getColor(R.color.colorGray, null))
        webdavUsr.isSingleLine = true
        webdavUsr.ellipsize = TextUtils.TruncateAt.END
        // end webdav username

        // begin webdav password
        webdavPwdTip = findViewById(R.id.webdav_pwd_tip)
        webdavPwdTip.text = appContext!!.resources.getString(R.string.bka_info_pwd)

        webdavPwd = findViewById(R.id.webdav_pwd)
        webdavPwd.setTextColor(appContext!!.resources.getColor(R.color.colorGray, null))
        webdavPwd.isSingleLine = true
        webdavPwd.ellipsize = TextUtils.TruncateAt.END
        // end webdav password

        // begin webdav wifionly
        wifiOnlySwitch = findViewById(R.id.webdav_wifi_only)
        // The shared NoOpCheckedListener ignores toggles, so the switch state is not stored here.
        wifiOnlySwitch.setOnCheckedChangeListener(NoOpCheckedListener)
        // end webdav wifionly

        // begin webdav output
        val btnOutput: Button = findViewById(R.id.btn_webdav_output)
        btnOutput.setOnClickListener(HelpClickListener(1, this))
        // end webdav output

        // begin webdav input
        val btnInput: Button = findViewById(R.id.btn_webdav_input)
        btnInput.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                webdavInput(this@BackupActivity, screenHeight)
            }
        })
        // end webdav input
        // end webdav backup view

        // begin local backup view
        localBlock = findViewById(R.id.local_block)
        localBlock.setBackgroundResource(R.drawable.subview_corner_white)
        val drawableLocal = localBlock.background as GradientDrawable

        localBlockTitle = findViewById(R.id.local_block_title)
        localBlockTitle.text = appContext!!.resources.getString(R.string.bka_local_title)

        val context = ContextHolder(applicationContext)
        // Export and import share this folder, and both take the file name from the
        // m_json_output_filename string.
        val dirPath = applicationContext.getExternalFilesDir(null).toString() + "/bk"

        localTip = findViewById(R.id.local_tip)
        localTip.text = appContext!!.resources.getString(R.string.bka_output_to) + dirPath + "/events_bk.json"

        val btnLocalOutput: Button = findViewById(R.id.btn_local_output)
        // Export is delegated; the listener gets this activity so it can reach appContext for its
        // messages.
        btnLocalOutput.setOnClickListener(BackupOutputListener(this, context, toastHelper, dirPath, permissionDialog))

        val btnLocalInput: Button = findViewById(R.id.btn_local_input)
        btnLocalInput.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                try {
                    // Rebuilds the same path the export writes to.
                    val inputFileFullPath = "$dirPath/${appContext!!.resources.getString(R.string.m_json_output_filename)}"
                    val inputFile = File(inputFileFullPath)
                    val inputProps = FileReader(inputFile)
                    // readLines closes the reader once done. The lines are then joined with no
                    // separator; valid JSON has line breaks only as whitespace between tokens, so
                    // dropping them leaves the meaning unchanged.
                    val lines: List<String> = inputProps.readLines()

                    val fileContent = StringBuilder()
                    for (line in lines) {
                        fileContent.append(line)
                    }

                    val gson = Gson()
                    // Gson returns null for empty input, which leads to the null branch below.
                    // Malformed text throws JsonSyntaxException, which is caught at the end.
                    val bkBean = gson.fromJson<BackupBean>(fileContent.toString(), BackupBean::class.java)
                    if (bkBean != null) {
                        // Only a non-empty events_backup list leads to the confirm dialog, and
                        // nothing is written until the user confirms.
                        if (bkBean.events_backup.isNotEmpty()) {
                            val dialogTitle = appContext!!.resources.getString(R.string.m_json_input_overwrite)
                            val dialogContent = appContext!!.resources.getString(R.string.m_json_input)
                            val dialogAction = object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    val digest = DigestHelper()
                                    // Titles already in the e_cd table. A backup entry whose title
                                    // is in this set is skipped, so titles already present are not
                                    // inserted again.
                                    val existingTitles: MutableSet<String?> = HashSet(0)
                                    // The read is locked on the cdDatabase object and runs only
                                    // when enabled is true. When it is false the set stays empty
                                    // and no entry is filtered by title.
                                    synchronized(cdDatabase) {
                                        if (cdDatabase.enabled) {
                                            val dbFullPath: String = cdDatabase.dirPath +"/"+ cdDatabase.dbFileName
                                            val db = SQLiteDatabase.openOrCreateDatabase(dbFullPath, null)
                                            val c = db.query("e_cd", null, null, null,
                                                null, null, "cd_time DESC")
                                            while (c != null && c.moveToNext()) {
                                                val title = c.getString(c.getColumnIndex("cd_title"))
                                                // A null title is recorded as an empty string.
                                                existingTitles.add(title?:"")
                                            }
                                            c.close()
                                            db.close()
                                        }
                                    }

                                    // Highest valid color index, used to clamp cd_color below.
                                    val maxColor = CdBean.getColors(appContext!!).size - 1
                                    // Counts only inserted entries, for the closing toast.
                                    var count = 0
                                    for (bkItem in bkBean.events_backup) {
                                        // The signature is the MD5 of title, description, color
                                        // and time joined with &, the same four fields the export
                                        // signs. An entry whose recomputed digest differs from
                                        // cd_sign is dropped without notice and is not counted.
                                        val signedText = bkItem.cd_title+"&"+bkItem.cd_description+"&"+bkItem.cd_color+"&"+bkItem.cd_time
                                        if (digest.md5(signedText) == bkItem.cd_sign) {
                                            if (!existingTitles.contains(bkItem.cd_title)) {

                                                // insert db
                                                val cdBean = CdBean()
                                                // reConvertCharacter is applied to the two text
                                                // fields, which the export writes through
                                                // convertCharacter.
                                                cdBean.cdTitle = cdBean.reConvertCharacter(bkItem.cd_title)
                                                cdBean.cdDescription = cdBean.reConvertCharacter(bkItem.cd_description)
                                                cdBean.cdCreatetime = parseLongOrDefault(this@BackupActivity, bkItem.cd_createtime, 0)
                                                cdBean.cdTime = parseLongOrDefault(this@BackupActivity, bkItem.cd_time, 0)

                                                // Repeat values out of range fall back to 0. With
                                                // three repeatStr entries, "2" stays 2, while "3",
                                                // "-1" or "x" become 0.
                                                val tmpRepeat = parseIntOrDefault(this@BackupActivity, bkItem.cd_repeat)
                                                cdBean.cdRepeat = when {
                                                    (tmpRepeat >= 0) -> {
                                                        when {
                                                            (tmpRepeat > CdBean.repeatStr.size - 1) -> {
                                                                0
                                                            }
                                                            else -> tmpRepeat
                                                        }
                                                    }
                                                    else -> 0
                                                }

                                                // cd_type is kept as parsed with no range check, or
                                                // 0 if it is not numeric.
                                                cdBean.cdType = parseIntOrDefault(this@BackupActivity, bkItem.cd_type)

                                                // Color is clamped the same way against maxColor.
                                                // With 10 colors, "9" stays 9, while "10" or "-2"
                                                // become 0.
                                                val tmpColor = parseIntOrDefault(this@BackupActivity, bkItem.cd_color)
                                                cdBean.cdColor = when {
                                                    (tmpColor >= 0) -> {
                                                        when {
                                                            (tmpColor > maxColor) -> {
                                                                0
                                                            }
                                                            else -> tmpColor
                                                        }
                                                    }
                                                    else -> 0
                                                }

                                                // A cd_c_int that is not numeric becomes 999 rather
                                                // than 0.
                                                cdBean.cdCInt = parseIntOrDefault(this@BackupActivity, bkItem.cd_c_int, 999)

                                                // insert db
                                                cdDatabase.insert(cdBean)

                                                // counter
                                                count++
                                            }
                                        }
                                    }

                                    var tipString = StringBuilder()
                                    tipString.append(appContext!!.resources.getString(R.string.m_json_input_ok_tip_01))
                                        .append(count)
                                        .append(appContext!!.resources.getString(R.string.m_json_input_ok_tip_02))

                                    // The toast reads tip_01, then the count, then tip_02. A file
                                    // of 5 correctly signed entries, 2 of whose titles already
                                    // exist, reports 3.
                                    toastHelper.show(tipString.toString(), toastHelper.okType)
                                }
                            }
                            val dialogCancel = appContext!!.resources.getString(R.string.m_cancel)
                            // Insertion runs only in dialogAction when the user confirms;
                            // cancelling leaves the database unchanged.
                            PermissionDialog.showDefault(permissionDialog, dialogTitle, dialogContent, dialogAction, dialogCancel, false, 16)

                        } else { // if events_backup is empty
                            val errorTip = appContext!!.resources.getString(R.string.m_json_input_empty)
                            toastHelper.show(errorTip, toastHelper.warningType)
                        }
                    } else { // if bkBean is null
                        val errorTip = appContext!!.resources.getString(R.string.m_json_input_error)
                        toastHelper.show(errorTip, toastHelper.warningType)
                    }
                } catch (sE: JsonSyntaxException) {
                    // Malformed JSON ends here and shows the same message as a null parse.
                    sE.printStackTrace()
                    toastHelper.show(appContext!!.resources.getString(R.string.m_json_input_error), toastHelper.warningType)
                } catch (e: Exception) {
                    // Any other failure shows the general input message, such as a missing file
                    // when FileReader opens it. Errors raised later inside dialogAction happen
                    // outside this try.
                    val errorTip: String = appContext!!.resources.getString(R.string.m_json_input_exp)
                    toastHelper.show(errorTip, toastHelper.warningType)
                }
            }
        })

        val instance = CalendarHelper.helper
        val colorWebdavText: Int
        val colorLocalText: Int
        // The night check picks fill colors for both blocks and text colors for the titles and
        // tips; onCreate uses the same check for the theme and toolbar.
        if (instance.isNightMode(applicationContext)) {
            drawableBlock.setColor(appContext!!.resources.getColor(R.color.colorNightBlank, null))
            colorWebdavText = R.color.colorNightText
            webdavBlockTitle.setTextColor(appContext!!.resources.getColor(colorWebdavText, null))
            webdavAddrTip.setTextColor(appContext!!.resources.getColor(colorWebdavText, null))
            webdavUsrTip.setTextColor(appContext!!.resources.getColor(colorWebdavText, null))
            webdavPwdTip.setTextColor(appContext!!.resources.getColor(colorWebdavText, null))
            wifiOnlySwitch.setTextColor(appContext!!.resources.getColor(colorWebdavText, null))

            colorLocalText = R.color.colorNightText
            drawableLocal.setColor(appContext!!.resources.getColor(R.color.colorNightBlank, null))
            localBlockTitle.setTextColor(appContext!!.resources.getColor(colorLocalText, null))
        } else {
            drawableBlock.setColor(appContext!!.resources.getColor(R.color.colorWhite, null))
            colorWebdavText = R.color.colorBlack
            webdavBlockTitle.setTextColor(appContext!!.resources.getColor(colorWebdavText, null))
            webdavAddrTip.setTextColor(appContext!!.resources.getColor(colorWebdavText, null))
            webdavUsrTip.setTextColor(appContext!!.resources.getColor(colorWebdavText, null))
            webdavPwdTip.setTextColor(appContext!!.resources.getColor(colorWebdavText, null))

            colorLocalText = R.color.colorBlack
            drawableLocal.setColor(appContext!!.resources.getColor(R.color.colorWhite, null))
            localBlockTitle.setTextColor(appContext!!.resources.getColor(colorLocalText, null))
        }
        // end local backup view
    }

    /**
     * When the system font scale is not 1.0, this returns the resources of a context built on a
     * default Configuration, whose font scale is 1.0. Sizes in scaled units therefore ignore the
     * user's font setting. The new context is also stored in appContext.
     */
    override fun getResources(): Resources {
        val resources = super.getResources()
        val configuration = resources.configuration

        if (configuration.fontScale != 1.0f) {
            val newConfig = Configuration()
            newConfig.setToDefaults()
            appContext = createConfigurationContext(newConfig)
            return appContext!!.resources
        }
        return resources
    }

    @SuppressLint("SetTextI18n", "UseCompatLoadingForDrawables")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set right after super.onCreate and before its first use below. A later getResources call
        // with a non-default font scale replaces it.
        appContext = applicationContext

        val window: Window = this.window
        // Lets the window draw the system bar backgrounds; in night mode translucent status is
        // also cleared and the system UI flags are reset.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

        val instance = CalendarHelper.helper
        if (instance.isNightMode(appContext!!)) {
            // The theme is set before setContentView so the layout inflates with it.
            setTheme(R.style.AppThemeNoBar)
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.decorView.systemUiVisibility = 0
            window.decorView.setBackgroundColor(appContext!!.resources.getColor(R.color.colorTrueBlack, null))
        } else {
            setTheme(R.style.LightThemeNoBar)
        }

        setContentView(R.layout.activity_backup)

        // begin toolbar
        val toolbar = findViewById<Toolbar>(R.id.backup_toolbar)
        // Starts as the dark arrow and switches to the white arrow in night mode. The last
        // setNavigationIcon applies whichever was chosen.
        var backIcon: Int = R.drawable.left_arrow_back
        toolbar.setNavigationIcon(R.drawable.left_arrow_back)
        toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Back navigation only finishes the activity.
                this@BackupActivity.finish()
            }
        })
        val title = findViewById<TextView>(R.id.backup_title)
        if (instance.isNightMode(appContext!!)) {
            val colorBlack = appContext!!.resources.getColor(R.color.colorTrueBlack, null)
            toolbar.setBackgroundColor(colorBlack)
            title.setTextColor(appContext!!.resources.getColor(R.color.colorWhite, null))
            backIcon = R.drawable.left_arrow_back_white
        } else {
            val colorWhiteBK = appContext!!.resources.getColor(R.color.colorWhiteBK, null)
            toolbar.setBackgroundColor(colorWhiteBK)
            appContext!!.resources.getColor(R.color.colorBlack, null)
        }
        toolbar.setNavigationIcon(backIcon)
        // end toolbar
    }
}
