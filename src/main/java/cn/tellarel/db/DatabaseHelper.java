/*
 * Opens the custom TV source SQLite database at schema version 1, and creates its single table of
 * source names and URLs on first open.
 */
package cn.tellarel.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class DatabaseHelper extends SQLiteOpenHelper {
    final SourceDatabase owner;

    DatabaseHelper(SourceDatabase owner, Context context) {
        // A null cursor factory means the default cursors are used.
        super(context, "custom_tv_source.db", null, 1);
        this.owner = owner;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table table_custom_tv_source (_id integer primary key autoincrement, source_name text, source_url text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
