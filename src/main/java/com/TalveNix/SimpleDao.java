/*
 * Reads and writes rows of mytable keyed by an int date, where each row holds a mark color and a
 * memo text. Every selection and where clause is built by appending the date to "date=". The
 * getters assume a matching row exists, which isDate can confirm.
 */
package com.TalveNix;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

class SimpleDao{

    private static final String TABLE_NAME = "mytable";
    private static final String COLUMN_DATA = "memo";
    private static final String COLUMN_DATE = "date";
    private static final String COLUMN_MARK = "markcolor";
    private static final String[] COLUMNS = { COLUMN_DATE, COLUMN_MARK };
    private static final String[] COLUMNS2 = { COLUMN_DATE, COLUMN_DATA };
    private static final String[] COLUMNS3 = { COLUMN_DATE, COLUMN_MARK, COLUMN_DATA };
    private SQLiteDatabase db;

    SimpleDao(SQLiteDatabase db){
        this.db = db;
    }

    //カラムの結果取り出しメソッド
    MyDBEntity getMarkColor(int date){
        String selection = COLUMN_DATE + "=" + date;
        Cursor c = db.query(TABLE_NAME, COLUMNS, selection, null, null, null, null);
        // moveToNext on a fresh cursor moves to the first row. If no row matches, getInt throws,
        // so the date must exist. Index 1 is markcolor, following COLUMNS.
        c.moveToNext();
        MyDBEntity entity = new MyDBEntity();
        entity.setMarkColor(c.getInt(1));
        c.close();
        return entity;
    }
    MyDBEntity getMemo(int date){
        String selection = COLUMN_DATE + "=" + date;
        Cursor c = db.query(TABLE_NAME, COLUMNS3, selection, null, null, null, null);
        c.moveToNext();
        MyDBEntity entity = new MyDBEntity();
        // Indexes follow COLUMNS3: index 2 is memo and index 1 is markcolor.
        entity.setValue(c.getString(2));
        entity.setMarkColor(c.getInt(1));
        c.close();
        return entity;
    }

    //カラムの存在チェックメソッド
    boolean isDate(int date){
        String selection = COLUMN_DATE + "=" + date;
        Cursor c = db.query(TABLE_NAME, COLUMNS2, selection, null, null, null, null);
        boolean found = c.moveToFirst();
        c.close();
        return found;
    }

    //新しいカラムの挿入メソッド put
    long insert(int date, int markcolor, String data){

        ContentValues values = new ContentValues();
        values.put(COLUMN_DATE, date);
        values.put(COLUMN_MARK, markcolor);
        values.put(COLUMN_DATA, data);
        // Returns the new row id, or -1 when the insert fails, for example on a constraint
        // violation.
        return db.insert(TABLE_NAME, null, values);
    }



    //更新メソッド
    long update(int date, int color, String value) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_MARK, color);
        values.put(COLUMN_DATA, value);
        String where = COLUMN_DATE + "=" + date;
        // Returns the number of rows changed, which is 0 when no row has this date; the int is
        // widened to long.
        return db.update(TABLE_NAME, values, where, null);
    }

    //updateMarkColor
    long updateMarkColor(int date, int color) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_MARK, color);
        String where = COLUMN_DATE + "=" + date;
        return db.update(TABLE_NAME, values, where, null);
    }


    // カラムの削除メソッド
    int delete(int date){
        String where = COLUMN_DATE + "=" + date;
        // Returns how many rows were removed, which is 0 when the date is absent.
        return db.delete(TABLE_NAME, where, null);
    }



}
