/*
 * Opens the backup_data.db SQLite file at a schema version the caller passes, creating mytable the
 * first time: auto-increment id, integer date and mark color, and a text memo, none of them
 * nullable.
 */
package com.TalveNix;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MyDBHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "backup_data.db";
    private static final String CREATE_TABLE_SQL =
            "create table mytable (_id integer primary key autoincrement, " +
                    "date integer not null," +
                    "markcolor integer not null," +
                    "memo text not null )";
    private static final String DROP_TABLE_SQL =
            "drop table if exists mytable";

    public MyDBHelper(Context context, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, DB_NAME, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_SQL);
    }

    /**
     * On any version increase the table is dropped and rebuilt empty, so every stored row is lost
     * rather than migrated.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(DROP_TABLE_SQL);
        db.execSQL(CREATE_TABLE_SQL);
    }
}
