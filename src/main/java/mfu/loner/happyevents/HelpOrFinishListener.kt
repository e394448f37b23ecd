/*
 * Handles the close and help buttons. Mode 0 finishes the activity. Modes 1 and 2 each build a
 * DialogHelper over the activity and show a long-text dialog whose title, body and button text
 * come from string resources of the activity's appContext. Any other mode throws on click.
 */
package mfu.loner.happyevents

import android.util.TypedValue
import android.view.View
import app.datepicker.BlankClickListener
import app.datepicker.IdleClickListener
import app.dialog.DialogHelper

// Modes: 0 closes the activity, 1 shows the repeat help, 2 shows the widget help.
class HelpOrFinishListener(private val mode: Int,
                      private val activity: CdOperationActivity
): View.OnClickListener {
    override fun onClick(view: View) {
        when (mode) {
            0 -> {
                activity.finish()
            }
            1 -> {
                // The dialog height is given in dp and turned into pixels with the screen density,
                // so at density 2.0 these 160 dp become 320 px, and toInt drops any fraction.
                // appContext must be non-null here, or the !! throws.
                val height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    160.0f,
                    activity.appContext!!.resources.displayMetrics).toInt()
                val dialogHelper = DialogHelper(activity)
                dialogHelper.showLongTextDialog(
                    activity.appContext!!.resources.getString(R.string.cdb_repeat_help_title),
                    activity.appContext!!.resources.getString(R.string.cdb_repeat_help_description),
                    activity.appContext!!.resources.getString(R.string.cdb_widget_help_btn),
                    BlankClickListener(),
                    true, height
                )
            }
            2 -> {
                // Same conversion with 100 dp, giving for example 300 px at density 3.0.
                val height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    100.0f,
                    activity.appContext!!.resources.displayMetrics).toInt()
                val dialogHelper = DialogHelper(activity)
                dialogHelper.showLongTextDialog(
                    activity.appContext!!.resources.getString(R.string.cdb_widget_help_title),
                    activity.appContext!!.resources.getString(R.string.cdb_widget_help_description),
                    activity.appContext!!.resources.getString(R.string.cdb_widget_help_btn),
                    IdleClickListener(),
                    true, height
                )
            }
            else -> throw NullPointerException()
        }
    }
}
