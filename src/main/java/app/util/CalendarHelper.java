/*
 * Holds app-wide calendar helpers behind one static Helper instance: a night-mode check driven by
 * a stored preference and the system UI mode, a routine that moves a repeating event forward one
 * period and saves it, and a preference reader. The night-mode result is cached in the static
 * nightMode field, which isNightMode writes only when auto night is enabled.
 */
package app.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import app.datepicker.db.CdDatabase;

import java.util.Calendar;

import mfu.loner.happyevents.db.beans.CdBean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CalendarHelper
{
    /**
     * Index 0 is an empty placeholder, so day numbers 1 to 7 index the array directly.
     */
    @NotNull
    public static String[] weekNames = new String[] {"", "一", "二", "三", "四", "五", "六", "日"};

    public static final class Helper
    {
        public final boolean isNightMode( @NotNull Context context)
        {
            String enable = getPref(context, "auto_night", "");
            // When auto_night is "1", the current system UI mode is read and stored; otherwise the
            // last stored nightMode is returned unchanged, which is 0 if nothing has set it.
            if ("1".equals(enable)) {
                Resources resources = context.getResources();
                int uiMode = resources.getConfiguration().uiMode;
                boolean night = (uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;            // 当前是夜间模式

                nightMode = night ? 1 : 0;
            }
            return nightMode == 1;
        }

        /**
         * Sets the calendar to the bean's time, adds one period, writes the new time back into the
         * same bean and saves it; both the bean and the calendar passed in are modified.
         * Synchronized on the shared Helper instance.
         */
        @NotNull
        public final synchronized CdBean advanceRepeat( @NotNull CdDatabase db, @NotNull CdBean cdBean, @NotNull Calendar calendar)
        {
            calendar.setTimeInMillis( cdBean.getCdTime());
            // 3 = yearly, 2 = monthly, 1 = weekly
            switch (cdBean.getCdRepeat()) {
                case 3:
                    calendar.add(Calendar.YEAR, 1);
                    break;
                case 2:
                    // Calendar clamps the day, so a monthly event on 31 January moves to the last
                    // day of February.
                    calendar.add(Calendar.MONTH, 1);
                    break;
                case 1:
                    calendar.add(Calendar.DATE, 7);
                    break;
            }
            // Any other repeat value leaves the time as it was, yet the bean is still written to
            // the database.
            cdBean.setCdTime(calendar.getTimeInMillis());
            db.update(cdBean);

            return cdBean;
        }

        public Helper()
        {
            super();
        }

        @Nullable
        public final String getPref( @NotNull Context context, @NotNull String key, @NotNull String def)
        {
            // Reads from the private preferences file named data; def is returned when the key is
            // absent.
            return context.getSharedPreferences("data", Context.MODE_PRIVATE).getString(key, def);
        }
    }

    /**
     * Shared cache of the last night-mode result: 1 for night, 0 otherwise.
     */
    public static int nightMode;

    public CalendarHelper(){
        super();
    }
    @NotNull
    public static final CalendarHelper.Helper helper = new CalendarHelper.Helper();
}
