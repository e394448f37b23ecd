/*
 * Moves the month shown in a date dialog by one month or one year on each click. It does this by
 * rolling the Calendar held on nav's activity, so every listener built over that activity shares
 * one position. After each change, refreshDateView is called with the dialog, its handler, the
 * body, the line height and the label, so it works from the calendar that has already moved. Any
 * mode outside 0..3 throws on click.
 */
package mfu.loner.happyevents

import android.app.AlertDialog
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Calendar

// Modes: 0 previous year, 1 previous month, 2 next month, 3 next year.
class CalendarNavListener(private val mode: Int,
                     private val numLineHeight: Int,
                     private val nav: CdOperationActivity.DateSettingListener,
                     private val dialog: AlertDialog,
                     private val dialogHandler: CdOperationActivity.DateSettingListener.DateDialogHandler,
                     private val calendarBody: LinearLayout,
                     private val label: TextView
): View.OnClickListener {
    override fun onClick(view: View) {
        when(mode) {
            0 -> {
                // Rolling YEAR changes only the year and leaves the month where it is.
                nav.activity.globalCalendar.roll(Calendar.YEAR, -1)
                CdOperationActivity.refreshDateView(nav.activity, dialog, dialogHandler, calendarBody, numLineHeight, label)
            }
            1 -> {
                // rolling the month does not carry into the year, so the year is moved by hand
                if ((nav.activity.globalCalendar.get(Calendar.MONTH) - 1) < 0) {
                    nav.activity.globalCalendar.roll(Calendar.YEAR, -1)
                }
                nav.activity.globalCalendar.roll(Calendar.MONTH, -1)
                CdOperationActivity.refreshDateView(nav.activity, dialog, dialogHandler, calendarBody, numLineHeight, label)
            }
            2 -> {
                // Example: in December MONTH is 11, and 11 + 1 = 12 > 11, so the year moves
                // forward first. Then the month wraps from 11 to 0, giving January of the next
                // year.
                if ((nav.activity.globalCalendar.get(Calendar.MONTH) + 1) > 11) {
                    nav.activity.globalCalendar.roll(Calendar.YEAR, 1)
                }
                nav.activity.globalCalendar.roll(Calendar.MONTH, 1)
                CdOperationActivity.refreshDateView(nav.activity, dialog, dialogHandler, calendarBody, numLineHeight, label)
            }
            3 -> {
                nav.activity.globalCalendar.roll(Calendar.YEAR, 1)
                CdOperationActivity.refreshDateView(nav.activity, dialog, dialogHandler, calendarBody, numLineHeight, label)
            }
            else -> throw NullPointerException()
        }
    }
}
