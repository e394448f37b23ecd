/*
 * Turns the day typed into a text view into the day of the activity's shared calendar when a
 * dialog button is clicked. It copies the resulting time into activity.newCd and, when one is set,
 * activity.editingCd. When a handler is given, it posts a what=1 message whose data holds the
 * formatted year, month and day under "SELECTED_DATE". The dialog is dismissed last in every case.
 */
package app.datepicker;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import kotlin.text.StringsKt;

import java.util.Calendar;

import mfu.loner.happyevents.CdOperationActivity;

public final class DateConfirmListener implements View.OnClickListener {

    public final CdOperationActivity activity;
    public final TextView dateView;
    public final Handler handler;
    public final AlertDialog dialog;

    public DateConfirmListener(CdOperationActivity cdOperationActivity, TextView dateView, Handler handler, AlertDialog dialog) {
        this.activity = cdOperationActivity;
        this.dateView = dateView;
        this.handler = handler;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        // 日期文本为空或无法解析时按 0 处理
        String dayText = dateView.getText().toString();
        int day;
        if (!StringsKt.isBlank(dayText)) {
            try {
                day = Integer.valueOf(dayText);
            } catch (Exception e) {
                day = 0;
            }
        } else {
            day = 0;
        }
        // Only the day field changes; year and month stay as the calendar held them. With
        // Calendar's default lenient mode, 0 moves to the last day of the previous month, and 31
        // in a 30-day month moves to the 1st of the next month.
        activity.globalCalendar.set(Calendar.DATE, day);
        activity.newCd.setCdTime(activity.globalCalendar.getTimeInMillis());
        if (activity.editingCd != null) {
            activity.editingCd.setCdTime(activity.globalCalendar.getTimeInMillis());
        }
        if (handler != null) {
            Message message = new Message();
            message.what = 1;
            Bundle data = message.getData();
            StringBuilder sb = new StringBuilder();
            sb.append(activity.globalCalendar.get(Calendar.YEAR));
            sb.append('\u5e74');
            // Calendar.MONTH counts from zero, so adding 1 turns January's 0 into the displayed
            // month 1.
            sb.append(activity.twoDigits(activity.globalCalendar.get(Calendar.MONTH) + 1));
            sb.append('\u6708');
            // The day comes from the calendar, like the month, so a day that rolled over shows the
            // date that was stored.
            sb.append(activity.twoDigits(activity.globalCalendar.get(Calendar.DATE)));
            sb.append('\u65e5');
            data.putString("SELECTED_DATE", sb.toString());
            handler.sendMessage(message);
        }
        dialog.dismiss();
    }
}
