/*
 * Stores user-defined TV sources in table_custom_tv_source, each a name with a newline-separated
 * list of URLs. getInstance reopens a writable database on every call, and each operation closes
 * it when done, so callers must get the instance again before each operation. importSources merges
 * names into existing rows and reports a count to native code. The read methods expose row ids
 * shifted by 5000.
 */
package cn.tellarel.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.tellarel.cloudbox.Cloudbox;
import cn.tellarel.core.util.Logger;
import cn.tellarel.core.util.SignUtils;

import java.util.ArrayList;

public final class SourceDatabase {
    private static SourceDatabase instance = null;
    private Context context;
    private SQLiteDatabase database;

    private SourceDatabase(Context context) {
        this.context = context;
    }

    /**
     * The context from the first call is kept, and later calls only replace database.
     */
    public static synchronized SourceDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new SourceDatabase(context);
        }
        instance.database = new DatabaseHelper(instance, instance.context).getWritableDatabase();
        return instance;
    }

    public final void close() {
        if (this.database != null && this.database.isOpen()) {
            this.database.close();
        }
    }

    public final int deleteAll() {
        // The where clause "1" matches every row; the result is the number of rows deleted.
        int deleted = this.database.delete("table_custom_tv_source", "1", null);
        close();
        return deleted;
    }

    /**
     * Returns one row per source as [id+5000, name, urls].
     */
    public final String[][] getAllSources() {
        String[][] strArr = null;
        Cursor query = this.database.query("table_custom_tv_source", null, null, null, null, null, null);
        // A null or empty result returns null, not an empty array.
        if (query == null || query.getCount() == 0) {
            if (query != null) {
                query.close();
            }
            close();
        } else {
            strArr = new String[query.getCount()][3];
            int i = 0;
            while (query.moveToNext()) {
                // custom source ids are exposed with an offset of 5000
                strArr[i][0] = String.valueOf(Integer.parseInt(query.getString(query.getColumnIndex("_id"))) + 5000);
                strArr[i][1] = query.getString(query.getColumnIndex("source_name"));
                strArr[i][2] = query.getString(query.getColumnIndex("source_url"));
                i++;
            }
            query.close();
            close();
        }
        return strArr;
    }

    /**
     * Each entry is [name, url]. The url is trimmed and given a trailing newline, so one name's
     * urls accumulate as lines of one column.
     */
    public final void importSources(ArrayList<String[]> arrayList) {
        if (arrayList == null || arrayList.size() <= 0) {
            // -1 tells native code nothing was imported. Otherwise it gets the input size, which
            // also counts entries that changed nothing.
            Cloudbox.nativeImportLiveStationDone(-1);
        } else {
            int size = arrayList.size();
            for (int i = 0; i < size; i++) {
                String name = arrayList.get(i)[0].trim();
                String url = arrayList.get(i)[1].trim() + "\n";
                Cursor query = this.database.query("table_custom_tv_source", new String[]{"source_url"}, "source_name = ? ", new String[]{name}, null, null, null);
                if (query == null || query.getCount() == 0) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("source_name", name);
                    contentValues.put("source_url", url);
                    this.database.insert("table_custom_tv_source", null, contentValues);
                    if (query != null) {
                        query.close();
                    }
                    Logger.debug("source_db", "插入数据库   name==" + name + "    url==" + url);
                } else {
                    if (query.moveToFirst()) {
                        String storedUrls = query.getString(query.getColumnIndex("source_url"));
                        // append the url to the stored list unless it is already there
                        if (SignUtils.isNotEmpty(storedUrls) && !storedUrls.contains(url)) {
                            // Example: stored "a\n" plus new "b\n" gives "a\nb\n"; importing "a"
                            // again leaves the row unchanged.
                            url = storedUrls + url;
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("source_url", url);
                            this.database.update("table_custom_tv_source", contentValues, "source_name = ? ", new String[]{name});
                            Logger.debug("source_db", "更新数据库   name==" + name + "    url==" + url);
                        }
                    }
                    query.close();
                }
            }
            Cloudbox.nativeImportLiveStationDone(size);
        }
        close();
    }

    public final int getCount() {
        // Reads the single count(*) row, giving 0 if the cursor is empty.
        Cursor rawQuery = this.database.rawQuery("select count(*) from table_custom_tv_source", null);
        int i = 0;
        if (rawQuery == null || rawQuery.getCount() == 0) {
            close();
        } else {
            while (rawQuery.moveToNext()) {
                i = rawQuery.getInt(0);
            }
            rawQuery.close();
            close();
        }
        return i;
    }

    public final String[] getSourcePage(int i) {
        String[] strArr = null;
        // Pages hold 100 rows, so page 2 is LIMIT 200, 100: rows 201 to 300 in table order.
        Cursor rawQuery = this.database.rawQuery("select * from table_custom_tv_source limit " + (i * 100) + " , 100", null);
        if (rawQuery == null || rawQuery.getCount() == 0) {
            if (rawQuery != null) {
                rawQuery.close();
            }
            close();
        } else {
            strArr = new String[rawQuery.getCount()];
            int i2 = 0;
            while (rawQuery.moveToNext()) {
                // Each entry is id+5000, the literal [seprator], then the name; row id 7 named
                // News gives 5007[seprator]News.
                strArr[i2] = (Integer.parseInt(rawQuery.getString(rawQuery.getColumnIndex("_id"))) + 5000) + "[seprator]" + rawQuery.getString(rawQuery.getColumnIndex("source_name"));
                i2++;
            }
            rawQuery.close();
            close();
        }
        return strArr;
    }
}
