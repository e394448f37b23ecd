/*
 * Keeps records in an e_cd table of a SQLite file in the app's private "database" directory, and
 * maps each row to and from CdBean. The constructor creates the directory and the table when
 * either is missing. Every other method opens the file, runs one statement or query, then closes
 * it, so no connection lives between calls. Reads copy every column into a new bean and turn null
 * text into empty strings. loadAll, deleteById and update are synchronized on the instance;
 * insert, loadSince, loadById and loadToday are not.
 */
package app.datepicker.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;

import mfu.loner.happyevents.R;
import mfu.loner.happyevents.db.beans.CdBean;

import org.jetbrains.annotations.NotNull;

public final class CdDatabase {
    public Context context;
    /**
     * Joined to dirPath with "/" to form the full path that every method opens.
     */
    public final String dbFileName = "events_cd.db";
    /**
     * Empty only until the constructor sets it to the private directory's path.
     */
    public String dirPath = "";
    /**
     * When false, loadAll returns an empty list without opening the file; no other method reads
     * this flag.
     */
    public boolean enabled = true;

    public CdDatabase(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
        // Context.getDir returns this app-private directory and creates it if it does not exist.
        File dir = context.getDir("database", Context.MODE_PRIVATE);
        Intrinsics.checkNotNullExpressionValue(dir, "hideDir");
        String path = dir.getPath();
        Intrinsics.checkNotNullExpressionValue(path, "hideDir.path");
        this.dirPath = path;
        File file = new File(this.dirPath);
        File dbFile = new File(this.dirPath + "/" + this.dbFileName);
        // The DDL runs only when the directory or the file is missing; an existing file is opened
        // without checking its schema.
        if (!(file.exists() && dbFile.exists())) {
            file.mkdirs();
            SQLiteDatabase openOrCreateDatabase = SQLiteDatabase.openOrCreateDatabase(this.dirPath + "/" + this.dbFileName, null);
            Context ctx = this.context;
            if (ctx != null) {
                // The table's DDL is read from a string resource, so schema changes are made
                // there, not in this class.
                openOrCreateDatabase.execSQL(ctx.getResources().getString(R.string.db_table_ddl_01));
                openOrCreateDatabase.close();
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        }
    }

    public final void insert(@NotNull CdBean cdBean) {
        Intrinsics.checkNotNullParameter(cdBean, "cdBean");
        SQLiteDatabase openOrCreateDatabase = SQLiteDatabase.openOrCreateDatabase(this.dirPath + "/" + this.dbFileName, null);
        ContentValues contentValues = new ContentValues();
        contentValues.put("cd_title", cdBean.getCdTitle());
        contentValues.put("cd_description", cdBean.getCdDescription());
        contentValues.put("cd_createtime", Long.valueOf(cdBean.getCdCreatetime()));
        contentValues.put("cd_time", Long.valueOf(cdBean.getCdTime()));
        contentValues.put("cd_repeat", Integer.valueOf(cdBean.getCdRepeat()));
        contentValues.put("cd_type", Integer.valueOf(cdBean.getCdType()));
        contentValues.put("cd_color", Integer.valueOf(cdBean.getCdColor()));
        contentValues.put("cd_c_int", Integer.valueOf(cdBean.getCdCInt()));
        // SQLiteDatabase.insert returns the new row ID, or -1 on failure. The value is narrowed to
        // int and written back into the bean, so update and deleteById can find the row by it
        // later.
        cdBean.setCdId((int) openOrCreateDatabase.insert("e_cd", null, contentValues));
        openOrCreateDatabase.close();
    }

    @NotNull
    public final synchronized ArrayList<CdBean> loadAll() {
        // Stays empty when the feature is off or the table has no rows.
        ArrayList<CdBean> arrayList = new ArrayList<>(0);
        if (!this.enabled) {
            return arrayList;
        }
        Cursor query;
        SQLiteDatabase openOrCreateDatabase = SQLiteDatabase.openOrCreateDatabase(this.dirPath + "/" + this.dbFileName, null);
        CdBean cdBean = new CdBean();
        String selection = null;
        // With no selection, every row is returned, newest cd_time first.
        String orderBy = "cd_time DESC";
        query = openOrCreateDatabase.query("e_cd", null, selection, null, null, null, orderBy);
        while (query != null && query.moveToNext()) {
            cdBean.setCdId(query.getInt(query.getColumnIndex("cd_id")));
            String title = query.getString(query.getColumnIndex("cd_title"));
            if (title == null) {
                title = "";
            }
            cdBean.setCdTitle(title);
            String description = query.getString(query.getColumnIndex("cd_description"));
            if (description == null) {
                description = "";
            }
            cdBean.setCdDescription(description);
            cdBean.setCdCreatetime(query.getLong(query.getColumnIndex("cd_createtime")));
            cdBean.setCdTime(query.getLong(query.getColumnIndex("cd_time")));
            cdBean.setCdRepeat(query.getInt(query.getColumnIndex("cd_repeat")));
            cdBean.setCdType(query.getInt(query.getColumnIndex("cd_type")));
            cdBean.setCdColor(query.getInt(query.getColumnIndex("cd_color")));
            cdBean.setCdCInt(query.getInt(query.getColumnIndex("cd_c_int")));
            // A new bean is made after each add, so every list entry is a separate object.
            arrayList.add(cdBean);
            cdBean = new CdBean();
        }
        query.close();
        openOrCreateDatabase.close();
        return arrayList;
    }

    @NotNull
    public final ArrayList<CdBean> loadSince(long time) {
        Cursor query;
        ArrayList<CdBean> arrayList = new ArrayList<>(4);
        SQLiteDatabase openOrCreateDatabase = SQLiteDatabase.openOrCreateDatabase(this.dirPath + "/" + this.dbFileName, null);
        StringBuilder sb = new StringBuilder();
        // The number is appended straight into the selection, so time 5000 gives "cd_time>=5000".
        // The rows then come back in ascending cd_time order.
        sb.append("cd_time>=");
        sb.append(time);
        query = openOrCreateDatabase.query("e_cd", null, sb.toString(), null, null, null, "cd_time");
        CdBean cdBean = new CdBean();
        while (query.moveToNext()) {
            cdBean.setCdId(query.getInt(query.getColumnIndex("cd_id")));
            String title = query.getString(query.getColumnIndex("cd_title"));
            if (title == null) {
                title = "";
            }
            cdBean.setCdTitle(title);
            String description = query.getString(query.getColumnIndex("cd_description"));
            if (description == null) {
                description = "";
            }
            cdBean.setCdDescription(description);
            cdBean.setCdCreatetime(query.getLong(query.getColumnIndex("cd_createtime")));
            cdBean.setCdTime(query.getLong(query.getColumnIndex("cd_time")));
            cdBean.setCdRepeat(query.getInt(query.getColumnIndex("cd_repeat")));
            cdBean.setCdType(query.getInt(query.getColumnIndex("cd_type")));
            cdBean.setCdColor(query.getInt(query.getColumnIndex("cd_color")));
            cdBean.setCdCInt(query.getInt(query.getColumnIndex("cd_c_int")));
            arrayList.add(cdBean);
            cdBean = new CdBean();
        }
        query.close();
        openOrCreateDatabase.close();
        return arrayList;
    }

    @NotNull
    public final CdBean loadById(int id) {
        CdBean cdBean = new CdBean();
        // Ids of zero or below return the bean as constructed, without opening the file.
        if (id <= 0) {
            return cdBean;
        }
        SQLiteDatabase openOrCreateDatabase = SQLiteDatabase.openOrCreateDatabase(this.dirPath + "/" + this.dbFileName, null);
        StringBuilder sb = new StringBuilder();
        sb.append("cd_id=");
        sb.append(id);
        Cursor query = openOrCreateDatabase.query("e_cd", null, sb.toString(), null, null, null, null);
        // If no row matches, the bean keeps its constructed values. If several rows matched, the
        // last one's values would remain, because the same bean is overwritten each time.
        while (query.moveToNext()) {
            cdBean.setCdId(query.getInt(query.getColumnIndex("cd_id")));
            String title = query.getString(query.getColumnIndex("cd_title"));
            if (title == null) {
                title = "";
            }
            cdBean.setCdTitle(title);
            String description = query.getString(query.getColumnIndex("cd_description"));
            if (description == null) {
                description = "";
            }
            cdBean.setCdDescription(description);
            cdBean.setCdCreatetime(query.getLong(query.getColumnIndex("cd_createtime")));
            cdBean.setCdTime(query.getLong(query.getColumnIndex("cd_time")));
            cdBean.setCdRepeat(query.getInt(query.getColumnIndex("cd_repeat")));
            cdBean.setCdType(query.getInt(query.getColumnIndex("cd_type")));
            cdBean.setCdColor(query.getInt(query.getColumnIndex("cd_color")));
            cdBean.setCdCInt(query.getInt(query.getColumnIndex("cd_c_int")));
        }
        query.close();
        openOrCreateDatabase.close();
        return cdBean;
    }

    /**
     * 查询今天零点（东八区）之后最早的一条记录
     */
    @NotNull
    public final CdBean loadToday() {
        CdBean cdBean = new CdBean();
        SQLiteDatabase openOrCreateDatabase = SQLiteDatabase.openOrCreateDatabase(this.dirPath + "/" + this.dbFileName, null);
        StringBuilder sb = new StringBuilder();
        sb.append("cd_time>=");
        // The calendar date comes from the device's default time zone. The next line then reads
        // that date's midnight as UTC+8 through ZoneOffset.ofHours(8) to get the epoch-millisecond
        // bound.
        String format = new SimpleDateFormat("yyyy-MM-dd 00:00:00").format(new Date());
        Intrinsics.checkNotNullExpressionValue(format, "java.text.SimpleDateForm\u202600:00:00\").format(Date())");
        sb.append(LocalDateTime.parse(format, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")).toInstant(ZoneOffset.ofHours(8)).toEpochMilli());
        // The limit " 1" with ascending cd_time keeps only the earliest row at or after the bound.
        Cursor query = openOrCreateDatabase.query("e_cd", null, sb.toString(), null, null, null, "cd_time", " 1");
        // The loop runs at most once. With no match, the bean is returned as constructed.
        while (query.moveToNext()) {
            cdBean.setCdId(query.getInt(query.getColumnIndex("cd_id")));
            String title = query.getString(query.getColumnIndex("cd_title"));
            if (title == null) {
                title = "";
            }
            cdBean.setCdTitle(title);
            String description = query.getString(query.getColumnIndex("cd_description"));
            if (description == null) {
                description = "";
            }
            cdBean.setCdDescription(description);
            cdBean.setCdCreatetime(query.getLong(query.getColumnIndex("cd_createtime")));
            cdBean.setCdTime(query.getLong(query.getColumnIndex("cd_time")));
            cdBean.setCdRepeat(query.getInt(query.getColumnIndex("cd_repeat")));
            cdBean.setCdType(query.getInt(query.getColumnIndex("cd_type")));
            cdBean.setCdColor(query.getInt(query.getColumnIndex("cd_color")));
            cdBean.setCdCInt(query.getInt(query.getColumnIndex("cd_c_int")));
        }
        query.close();
        openOrCreateDatabase.close();
        return cdBean;
    }

    /**
     * 按编号删除一条记录
     */
    public final synchronized void deleteById(int id) {
        SQLiteDatabase openOrCreateDatabase = SQLiteDatabase.openOrCreateDatabase(this.dirPath + "/" + this.dbFileName, null);
        // The id is passed as a bound argument. An id with no row deletes nothing and raises no
        // error.
        openOrCreateDatabase.delete("e_cd", "cd_id=?", new String[]{String.valueOf(id)});
        openOrCreateDatabase.close();
    }

    public final synchronized void update(@NotNull CdBean cdBean) {
        Intrinsics.checkNotNullParameter(cdBean, "cdBean");
        SQLiteDatabase openOrCreateDatabase = SQLiteDatabase.openOrCreateDatabase(this.dirPath + "/" + this.dbFileName, null);
        ContentValues contentValues = new ContentValues();
        contentValues.put("cd_title", cdBean.getCdTitle());
        contentValues.put("cd_description", cdBean.getCdDescription());
        // cd_createtime is left out, so a row keeps the creation time it was inserted with.
        contentValues.put("cd_time", Long.valueOf(cdBean.getCdTime()));
        contentValues.put("cd_repeat", Integer.valueOf(cdBean.getCdRepeat()));
        contentValues.put("cd_type", Integer.valueOf(cdBean.getCdType()));
        contentValues.put("cd_color", Integer.valueOf(cdBean.getCdColor()));
        contentValues.put("cd_c_int", Integer.valueOf(cdBean.getCdCInt()));
        // The row is matched by the bean's id; a bean whose id has no row changes nothing.
        openOrCreateDatabase.update("e_cd", contentValues, "cd_id=?", new String[]{String.valueOf(cdBean.getCdId())});
        openOrCreateDatabase.close();
    }
}
