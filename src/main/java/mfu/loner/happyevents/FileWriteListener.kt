/*
 * Writes the finished backup text to path when the overwrite dialog is confirmed, replacing
 * earlier content, and closes the writer even on failure.
 */
package mfu.loner.happyevents

import android.view.View
import java.io.FileWriter

/**
 * 文件写事件监听器
 * */
class FileWriteListener(
    private val outer: BackupOutputListener,
    private val path: String,
    private val contents: String) : View.OnClickListener {

    override fun onClick(v: View?) {
        val writer = FileWriter(path)
        try {
            writer.write(contents)
        } finally {
            writer.close()
        }

        // The success toast shows only after a completed write.
        outer.toastHelper.show(outer.activity.appContext!!.resources.getString(R.string.m_json_output_ok), outer.toastHelper.okType)
    }
}
