/*
 * Holds one backup: a backup-time string and an array of BkBean records, each made of nine cd_
 * string fields. Every field is public and also has a plain getter and setter. All fields start
 * non-null, strings as "" and the array empty, so a fresh instance can be read without null
 * checks.
 */
package mfu.loner.happyevents.helpers.bean;

import org.jetbrains.annotations.NotNull;

public final class BackupBean {

    @NotNull
    public String events_bk_time = "";

    @NotNull
    public BkBean[] events_backup = new BkBean[0];

    @NotNull
    public final String getEvents_bk_time() {
        return this.events_bk_time;
    }

    /**
     * Stores the string unchanged; no format is enforced here, so the value is whatever the caller
     * supplies.
     */
    public final void setEvents_bk_time(@NotNull final String events_bk_time) {
        this.events_bk_time = events_bk_time;
    }

    @NotNull
    public final BkBean[] getEvents_backup() {
        return this.events_backup;
    }

    public final void setEvents_backup(@NotNull final BkBean[] events_backup) {
        this.events_backup = events_backup;
    }

    /**
     * A non-static inner class, so each BkBean must be created from an enclosing BackupBean
     * instance (outer.new BkBean()) and keeps a reference to that instance.
     */
    public final class BkBean {
        @NotNull
        public String cd_title = "";

        @NotNull
        public String cd_description = "";

        @NotNull
        public String cd_createtime = "";

        /**
         * cd_time and cd_createtime are plain strings like the rest; no date parsing or validation
         * happens in this class.
         */
        @NotNull
        public String cd_time = "";

        @NotNull
        public String cd_repeat = "";

        @NotNull
        public String cd_type = "";

        @NotNull
        public String cd_color = "";

        /**
         * cd_c_int is kept as a String like every other field, with "" as its empty value.
         */
        @NotNull
        public String cd_c_int = "";

        @NotNull
        public String cd_sign = "";

        /**
         * The getters and setters below mirror the public fields one to one with no extra logic,
         * so reading or writing a field directly has the same effect.
         */
        @NotNull
        public final String getCd_title() {
            return this.cd_title;
        }

        public final void setCd_title(@NotNull final String cd_title) {
            this.cd_title = cd_title;
        }

        @NotNull
        public final String getCd_description() {
            return this.cd_description;
        }

        public final void setCd_description(@NotNull final String cd_description) {
            this.cd_description = cd_description;
        }

        @NotNull
        public final String getCd_createtime() {
            return this.cd_createtime;
        }

        public final void setCd_createtime(@NotNull final String cd_createtime) {
            this.cd_createtime = cd_createtime;
        }

        @NotNull
        public final String getCd_time() {
            return this.cd_time;
        }

        public final void setCd_time(@NotNull final String cd_time) {
            this.cd_time = cd_time;
        }

        @NotNull
        public final String getCd_repeat() {
            return this.cd_repeat;
        }

        public final void setCd_repeat(@NotNull final String cd_repeat) {
            this.cd_repeat = cd_repeat;
        }

        @NotNull
        public final String getCd_type() {
            return this.cd_type;
        }

        public final void setCd_type(@NotNull final String cd_type) {
            this.cd_type = cd_type;
        }

        @NotNull
        public final String getCd_color() {
            return this.cd_color;
        }

        public final void setCd_color(@NotNull final String cd_color) {
            this.cd_color = cd_color;
        }

        @NotNull
        public final String getCd_c_int() {
            return this.cd_c_int;
        }

        public final void setCd_c_int(@NotNull final String cd_c_int) {
            this.cd_c_int = cd_c_int;
        }

        @NotNull
        public final String getCd_sign() {
            return this.cd_sign;
        }

        public final void setCd_sign(@NotNull final String cd_sign) {
            this.cd_sign = cd_sign;
        }
    }

}
