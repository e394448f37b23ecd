/*
 * Exports every stored event with a positive cdId into JSON text built by hand and writes it to
 * the backup file under dirPath. Each event becomes an object of string-valued fields plus
 * cd_sign, an MD5 over title, description, color and time that BackupActivity's import checks. If
 * no event qualifies, it only shows a message. If the file already exists, it asks first and hands
 * the finished text to FileWriteListener; otherwise it writes at once.
 */
package mfu.loner.happyevents

import android.view.View
import app.datepicker.db.CdDatabase
import app.dialog.ContextHolder
import app.dialog.PermissionDialog
import app.dialog.ToastHelper
import app.util.DigestHelper
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date

/**
 * 备份文件写文件
 * */
class BackupOutputListener(
    val activity: BackupActivity,
    val context: ContextHolder,
    val toastHelper: ToastHelper,
    val dirPath: String,
    val permissionDialog: PermissionDialog) : View.OnClickListener {

    override fun onClick(v: View?) {
        // Local time stamp of the export, stored as events_bk_time.
        val date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
        val digest = DigestHelper()

        val cdDatabase = CdDatabase(context.context)
        val list = cdDatabase.loadAll()

        // result json string builder
        val jsonBuilder = StringBuilder()
        // The outer object holds events_bk_time and then the events_backup array. Every value,
        // numbers included, is written as a quoted string, which is why import parses them back
        // with parseIntOrDefault and parseLongOrDefault.
        jsonBuilder.append("{")
            .append("\"").append("events_bk_time").append("\":").append("\"").append(date).append("\"")
            .append(",")

        jsonBuilder.append("\"").append("events_backup").append("\":").append("[")
        // Only rows with a positive cdId are exported, so only they count.
        val moreEvents = list.any { it.cdId > 0 }
        var rawJSON = ""
        val rawTextBuilder = StringBuilder()
        for (cdBean in list) {
            if (cdBean.cdId > 0) {
                rawTextBuilder.apply {
                    rawTextBuilder.append("{")

                    // Only title and description go through convertCharacter; the numeric fields
                    // are written as they are.
                    rawTextBuilder.append("\"").append("cd_title").append("\":")
                        .append("\"").append(cdBean.convertCharacter(cdBean.cdTitle)).append("\"")
                        .append(",")

                    rawTextBuilder.append("\"").append("cd_description").append("\":")
                        .append("\"").append(cdBean.convertCharacter(cdBean.cdDescription)).append("\"")
                        .append(",")

                    rawTextBuilder.append("\"").append("cd_createtime").append("\":")
                        .append("\"").append(cdBean.cdCreatetime).append("\"")
                        .append(",")

                    rawTextBuilder.append("\"").append("cd_time").append("\":")
                        .append("\"").append(cdBean.cdTime).append("\"")
                        .append(",")

                    rawTextBuilder.append("\"").append("cd_repeat").append("\":")
                        .append("\"").append(cdBean.cdRepeat).append("\"")
                        .append(",")

                    rawTextBuilder.append("\"").append("cd_type").append("\":")
                        .append("\"").append(cdBean.cdType).append("\"")
                        .append(",")

                    rawTextBuilder.append("\"").append("cd_color").append("\":")
                        .append("\"").append(cdBean.cdColor).append("\"")
                        .append(",")

                    rawTextBuilder.append("\"").append("cd_c_int").append("\":")
                        .append("\"").append(cdBean.cdCInt).append("\"")
                        .append(",")

                    // waiting sign
                    val signedText = cdBean.cdTitle +"&"+ cdBean.cdDescription +"&"+ cdBean.cdColor +"&"+ cdBean.cdTime
                    // The digest is taken over the raw title and description, before
                    // convertCharacter.
                    rawTextBuilder.append("\"").append("cd_sign").append("\":")
                        .append("\"").append(digest.md5(signedText)).append("\"")

                    rawTextBuilder.append("}")
                    // Each object ends with a comma, and the last one is cut below.
                    rawTextBuilder.append(",")
                }
            }
        }

        rawJSON = rawTextBuilder.toString()

        if (moreEvents) {
            // Drops the last comma: two events give {..},{..}, which becomes {..},{..} with no
            // comma at the end. With no exported event the builder is empty, so the cut is skipped
            // and the array stays [].
            rawJSON = rawJSON.substring(0, rawTextBuilder.length-1)
        }

        jsonBuilder.append(rawJSON)
        jsonBuilder.append("]")

        jsonBuilder.append("}")
        val resultJSON = jsonBuilder.toString()

        // This return comes after the text is built, so with nothing to export no folder or file
        // is touched.
        if (!moreEvents) {
            toastHelper.show(activity.appContext!!.resources.getString(R.string.no_events_widget), toastHelper.okType)
            return
        }

        // write string to file
        val dir = File(dirPath)
        if (!dir.exists()) {
            // mkdirs creates bk and any missing parent folders.
            dir.mkdirs()
        }

        val output = "$dirPath/${activity.appContext!!.resources.getString(R.string.m_json_output_filename)}"
        val file = File(output)
        // An existing backup is replaced only after the user confirms in the dialog;
        // FileWriteListener carries the path and the finished text.
        if (file.exists()) {
            // dialog show warning shows
            val dialogTitle = activity.appContext!!.resources.getString(R.string.m_json_output_overwrite)
            val dialogContent = activity.appContext!!.resources.getString(R.string.m_ok)
            val dialogAction = FileWriteListener(this, output, resultJSON)
            val dialogCancel = activity.appContext!!.resources.getString(R.string.m_cancel)
            permissionDialog.show(dialogTitle, dialogContent, dialogAction, dialogCancel, true)
        } else {
            // 写到文件
            val writer = FileWriter(output)
            // FileWriter without append truncates the file. The finally closes it even if write
            // throws, and the success toast appears only after a normal write.
            try {
                writer.write(resultJSON)
            } finally {
                writer.close()
            }

            toastHelper.show(activity.appContext!!.resources.getString(R.string.m_json_output_ok), toastHelper.okType)
        }
    }

}
