/*
 * Handles clicks on the backup screen by the kind given at construction. Kind 0 joins bka_help_01
 * to bka_help_03, each followed by a newline, and shows them in a long-text dialog titled
 * bka_dav_title. Kind 1 calls BackupActivity.webdavOutput.
 */
package mfu.loner.happyevents

import android.view.View
import app.datepicker.NoOpClickListener
import app.dialog.DialogHelper

class HelpClickListener(private val kind: Int, private val activity: BackupActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        // BackupActivity uses only 0 and 1; any other kind throws on click.
        when (kind) {
            0 -> {
                val helpMsgBuilder = StringBuilder()
                helpMsgBuilder.append(activity.appContext!!.resources.getString(R.string.bka_help_01))
                    .append("\n")
                    .append(activity.appContext!!.resources.getString(R.string.bka_help_02))
                    .append("\n")
                    .append(activity.appContext!!.resources.getString(R.string.bka_help_03))
                    .append("\n")

                val dialogHelper = DialogHelper(activity)
                dialogHelper.showLongTextDialog(
                    activity.appContext!!.resources.getString(R.string.bka_dav_title),
                    helpMsgBuilder.toString(),
                    activity.appContext!!.resources.getString(R.string.bka_btn_ok),
                    NoOpClickListener.INSTANCE, true, 800
                )
            }
            1 -> BackupActivity.webdavOutput(activity)
            else -> throw NullPointerException()
        }
    }
}
