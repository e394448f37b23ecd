/*
 * Holds one event's fields and turns them into display text: a signed day count against today, a
 * formatted date, a widget-length title, and JSON-string escaping with its reverse. compareTo
 * orders beans by cdTime, so a sort puts the earliest event first. dateDiffHtml finds today's
 * midnight the same +08:00 way that cdTime is kept, so their difference is a whole number of days.
 * getStringLimit runs reConvertCharacter before it measures, so escaped titles are counted and
 * shown as plain text. The static label arrays are indexed by cdRepeat.
 */
package mfu.loner.happyevents.db.beans;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import mfu.loner.happyevents.R;

import org.jetbrains.annotations.NotNull;

/**
 * One event, as stored in table e_cd. cdTime is the event day's midnight read at +08:00, in epoch
 * milliseconds.
 */
public final class CdBean implements Comparable<CdBean> {

    /**
     * Labels indexed by cdRepeat: 0 none, 1 weekly, 2 monthly, 3 yearly.
     */
    @NotNull
    public static String[] repeatStr = new String[] {"不重复", "每周重复", "每月重复", "每年重复"};

    /**
     * Shorter labels with the same cdRepeat indexing as repeatStr; index 0 is the same text in
     * both arrays.
     */
    @NotNull
    public static String[] repeatSubStr = new String[] {"不重复", "每周", "每月", "每年"};

    /**
     * 86,400,000 ms, which turns the gap between two midnights into whole days.
     */
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * Titles longer than this are shortened on the widgets.
     */
    private static final int WIDGET_TITLE_LIMIT = 10;

    /**
     * LibWidget treats an id of 0 or less as "no event loaded".
     */
    private int cdId;
    /**
     * Kept in the escaped form that convertCharacter makes, which the tests read back from saved
     * rows; getStringLimit decodes it for display.
     */
    @NotNull
    private String cdTitle = "";
    /**
     * Kept escaped, like cdTitle.
     */
    @NotNull
    private String cdDescription = "";
    private long cdCreatetime;
    private long cdTime;
    /**
     * Index into repeatStr and repeatSubStr; the backup import tests expect values outside 0..3 to
     * be stored as 0.
     */
    private int cdRepeat;
    private int cdType;
    /**
     * Index into the array that getColors returns.
     */
    private int cdColor;
    private int cdCInt;

    /**
     * The palette as colour ints; cdColor indexes it.
     */
    @NotNull
    public static int[] getColors(@NotNull Context context) {
        // The TypedArray has to be recycled once it has been read, as done below. getColor gives 0
        // for an entry that holds no colour.
        TypedArray array = context.getResources().obtainTypedArray(R.array.cd_colors);
        int[] colors = new int[array.length()];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = array.getColor(i, 0);
        }
        array.recycle();
        return colors;
    }

    /**
     * The soonest event comes first.
     */
    @Override
    public int compareTo(@NotNull CdBean other) {
        // Long.compare gives the sign directly, so the int overflow that subtracting and casting
        // two far-apart millisecond times could cause does not arise. Events on the same day
        // compare as 0.
        return Long.compare(cdTime, other.cdTime);
    }

    @NotNull
    public Spanned dateDiffHtml(@NotNull Context context) {
        // Unscaled number, placed on its own line.
        return dateDiffHtml(context, 1.0F);
    }

    @NotNull
    public Spanned dateDiffHtml(@NotNull Context context, float scale) {
        return dateDiffHtml(context, scale, true);
    }

    /**
     * Days between today and cdTime, the number in bold and scaled by scale: "还有 3 天", "今天",
     * "已过 3 天". newLine puts the number on a line of its own; the widgets keep one line.
     */
    @NotNull
    public Spanned dateDiffHtml(@NotNull Context context, float scale, boolean newLine) {
        // Formats the current date in the default zone as a midnight string, then reads that wall
        // time at +08:00. For a local date of 2026-04-10 the result is 2026-04-10T00:00+08:00, the
        // same form cdTime uses.
        long today = LocalDateTime.parse(new SimpleDateFormat("yyyy-MM-dd 00:00:00").format(new Date()),
                DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")).toInstant(ZoneOffset.ofHours(8)).toEpochMilli();
        // Both values are midnights, so the division is exact. For example, cdTime = today + 3·DAY
        // gives 3, and today − 5·DAY gives −5. floorDiv rounds toward negative infinity, so any
        // leftover would count toward the past.
        long days = Math.floorDiv(cdTime - today, DAY_MILLIS);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        String number;
        // On the day itself the bold word stands alone, with no prefix and no unit.
        if (days == 0) {
            number = "今天";
        } else {
            // The prefix carries the sign, so only the absolute value is printed: −5 becomes the
            // past prefix followed by "5".
            builder.append(days > 0 ? "还有" : "已过").append(newLine ? "\n" : " ");
            number = String.valueOf(Math.abs(days));
        }
        // The start is taken after the prefix, so the size and bold spans cover only the number.
        int start = builder.length();
        builder.append(number);
        // EXCLUSIVE_EXCLUSIVE keeps the " 天" appended afterwards from taking on the size or the
        // bold.
        builder.setSpan(new RelativeSizeSpan(scale), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new StyleSpan(Typeface.BOLD), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (days != 0) {
            builder.append(" 天");
        }
        return builder;
    }

    @NotNull
    public String getTimeStr(@NotNull Context context) {
        return getTimeStr(context, false);
    }

    /**
     * The day of cdTime as "yyyy年MM月dd日", or as "yyyy-MM-dd" when dashed.
     */
    @NotNull
    public String getTimeStr(@NotNull Context context, boolean dashed) {
        // Uses the default time zone; the dashed form is what the tests pass to LocalDate.parse.
        return new SimpleDateFormat(dashed ? "yyyy-MM-dd" : "yyyy年MM月dd日").format(new Date(cdTime));
    }

    /**
     * The title as shown, shortened for the widgets.
     */
    @NotNull
    public String getStringLimit() {
        // Decoding first means an escaped quote counts as one character. A 12-character title
        // gives its first 10 characters plus "…".
        String title = reConvertCharacter(cdTitle);
        return title.length() > WIDGET_TITLE_LIMIT ? title.substring(0, WIDGET_TITLE_LIMIT) + "…" : title;
    }

    /**
     * Escapes text for a JSON string: quotes, backslashes and control characters.
     */
    @NotNull
    public String convertCharacter(@NotNull String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                // Each character is written once. For example, 说"你好" becomes 说\"你好\", and a
                // newline becomes the two characters \n.
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    /**
     * Undoes convertCharacter. A backslash that starts no known escape stays as it is.
     */
    @NotNull
    public String reConvertCharacter(@NotNull String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A trailing backslash, with nothing after it, is copied unchanged.
            if (c != '\\' || i + 1 >= text.length()) {
                sb.append(c);
                continue;
            }
            char next = text.charAt(i + 1);
            switch (next) {
                // i++ consumes the escaped character, so the loop's own increment moves past both
                // characters.
                case '"': case '\\': sb.append(next); i++; break;
                case 'n': sb.append('\n'); i++; break;
                case 'r': sb.append('\r'); i++; break;
                case 't': sb.append('\t'); i++; break;
                case 'u':
                    // Needs exactly four hex digits at i+2..i+5; i+5 < length checks that they
                    // exist. Then i += 5, together with the loop's increment, lands just after the
                    // sequence.
                    if (i + 5 < text.length() && text.substring(i + 2, i + 6).matches("[0-9a-fA-F]{4}")) {
                        sb.append((char) Integer.parseInt(text.substring(i + 2, i + 6), 16));
                        i += 5;
                    } else {
                        // Only the backslash is written here; the 'u' and whatever follows it are
                        // copied on the next iterations.
                        sb.append(c);
                    }
                    break;
                // The backslash is kept, and the next character is processed in the next iteration
                // as if it were ordinary text.
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public int getCdId() {
        return cdId;
    }

    public void setCdId(int cdId) {
        this.cdId = cdId;
    }

    @NotNull
    public String getCdTitle() {
        return cdTitle;
    }

    public void setCdTitle(@NotNull String cdTitle) {
        this.cdTitle = cdTitle;
    }

    @NotNull
    public String getCdDescription() {
        return cdDescription;
    }

    public void setCdDescription(@NotNull String cdDescription) {
        this.cdDescription = cdDescription;
    }

    public long getCdCreatetime() {
        return cdCreatetime;
    }

    public void setCdCreatetime(long cdCreatetime) {
        this.cdCreatetime = cdCreatetime;
    }

    public long getCdTime() {
        return cdTime;
    }

    public void setCdTime(long cdTime) {
        this.cdTime = cdTime;
    }

    public int getCdRepeat() {
        return cdRepeat;
    }

    public void setCdRepeat(int cdRepeat) {
        this.cdRepeat = cdRepeat;
    }

    public int getCdType() {
        return cdType;
    }

    public void setCdType(int cdType) {
        this.cdType = cdType;
    }

    public int getCdColor() {
        return cdColor;
    }

    public void setCdColor(int cdColor) {
        this.cdColor = cdColor;
    }

    public int getCdCInt() {
        return cdCInt;
    }

    public void setCdCInt(int cdCInt) {
        this.cdCInt = cdCInt;
    }
}
