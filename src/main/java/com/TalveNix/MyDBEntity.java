/*
 * Holds one record's row id, mark color, integer date and text value through plain getters and
 * setters, with no checks on any value; callers decide what each field means and fill them before
 * use.
 */
package com.TalveNix;

public class MyDBEntity {
    private int    _id;
    private int    markColor;
    private int    date;
    private String value;

    public void setRowId(int value) {
        this._id= value;
    }

    public int getRowId() {
        return this._id;
    }

    public void setMarkColor(int value) {
        this.markColor= value;
    }

    public int getMarkColor() {
        return this.markColor;
    }

    public void setDate(int value) {
        this.date = value;
    }

    public int getDate() {
        return this.date;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
