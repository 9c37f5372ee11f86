/*
 * Drives MemoEdit for one fixed date and checks what it stores through SimpleDao. open() starts
 * the editor with the date extra, and dao() opens a new helper on the same application, so each
 * check reads what the activity committed. Several assertions expect no memo for DATE at the
 * start, which holds because Robolectric gives each test method a fresh application. The tests
 * cover the 300-character counter, saving and updating on enter, the delete confirmation, the
 * palette mark, and whether lookups close their cursors.
 */
package com.TalveNix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MemoTest {

    /**
     * The same int is both the "date" extra and the DAO key, so what the activity writes is what
     * dao() looks up.
     */
    private static final int DATE = 20261216;

    private static MemoEdit open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MemoEdit.class).putExtra("date", DATE);
        return Robolectric.buildActivity(MemoEdit.class, intent).setup().get();
    }

    private static SimpleDao dao() {
        SQLiteDatabase db = new MyDBHelper(RuntimeEnvironment.getApplication(), null, 1).getReadableDatabase();
        return new SimpleDao(db);
    }

    private static String repeat(int n) {
        // new char[n] is filled with '\0', and every one becomes 'a', so repeat(3) gives "aaa".
        return new String(new char[n]).replace('\0', 'a');
    }

    @Test
    public void enterSavesThenUpdatesTheMemo() {
        MemoEdit a = open();
        TextView count = a.findViewById(R.id.textCount);
        // The counter shows the characters left out of 300; "Full moon walk" is 14 characters, so
        // 300 - 14 = 286.
        assertEquals("300", count.getText().toString());
        ((EditText) a.findViewById(R.id.editText)).setText("Full moon walk");
        assertEquals("286", count.getText().toString());
        // The item is passed to onOptionsItemSelected directly, so no menu has to be inflated or
        // shown.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_enter));
        assertTrue(a.isFinishing());
        assertEquals("Full moon walk", dao().getMemo(DATE).getValue());

        // A second editor for the same date is expected to show the stored text and, on enter, to
        // replace it rather than add another memo.
        a = open();
        EditText edit = a.findViewById(R.id.editText);
        assertEquals("Full moon walk", edit.getText().toString());
        edit.setText("Changed");
        a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_enter));
        assertEquals("Changed", dao().getMemo(DATE).getValue());
    }

    @Test
    public void counterTurnsRedAndEnterIsRefusedOverTheLimit() {
        MemoEdit a = open();
        TextView count = a.findViewById(R.id.textCount);
        EditText edit = a.findViewById(R.id.editText);
        edit.setText(repeat(300));
        assertEquals("0", count.getText().toString());
        // At exactly 0 left, the counter keeps its grey; only 301 characters, giving -1, turn it
        // red.
        assertEquals(0xFFAAAAAA, count.getCurrentTextColor());
        edit.setText(repeat(301));
        assertEquals("-1", count.getText().toString());
        assertEquals(Color.RED, count.getCurrentTextColor());
        // Over the limit, enter must neither close the editor nor store anything.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_enter));
        assertFalse(a.isFinishing());
        assertFalse(dao().isDate(DATE));
    }

    @Test
    public void lookupsCloseTheirCursors() {
        List<Cursor> cursors = new ArrayList<>();
        // The cursor factory records every cursor the database creates; the count of 3 expects one
        // per lookup and none from insert, and each must be closed.
        SQLiteDatabase db = new MyDBHelper(RuntimeEnvironment.getApplication(), (d, driver, table, query) -> {
            Cursor c = new SQLiteCursor(driver, table, query);
            cursors.add(c);
            return c;
        }, 1).getWritableDatabase();
        SimpleDao dao = new SimpleDao(db);
        dao.insert(DATE, 2, "memo");
        assertTrue(dao.isDate(DATE));
        assertEquals("memo", dao.getMemo(DATE).getValue());
        assertEquals(2, dao.getMarkColor(DATE).getMarkColor());
        assertEquals(3, cursors.size());
        for (Cursor c : cursors) {
            assertTrue(c.isClosed());
        }
    }

    @Test
    public void trashDeletesAfterOk() {
        dao().insert(DATE, 0, "to delete");
        MemoEdit a = open();
        a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_trash));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button must leave the memo in place; idling runs any callback the dialog
        // posted.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dao().isDate(DATE));
        a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_trash));
        // Only the positive button deletes the memo and closes the editor.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dao().isDate(DATE));
        assertTrue(a.isFinishing());
    }

    @Test
    public void paletteSetsAndStoresTheMark() {
        dao().insert(DATE, 0, "marked");
        MemoEdit a = open();
        a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_palette));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog palette = ShadowDialog.getLatestDialog();
        // all eight buttons show whole on the default 320dp wide screen
        View orange = palette.findViewById(R.id.button8);
        android.graphics.Rect seen = new android.graphics.Rect();
        // A true result with a width equal to the view's own width means the last button is not
        // clipped.
        assertTrue(orange.getGlobalVisibleRect(seen));
        assertEquals(orange.getWidth(), seen.width());
        // The test expects button4 to store mark color 3, close the palette and set the moon_blue
        // drawable at once.
        palette.findViewById(R.id.button4).performClick();
        assertFalse(palette.isShowing());
        assertEquals(3, dao().getMarkColor(DATE).getMarkColor());
        ImageView mark = a.findViewById(R.id.markImg);
        assertEquals(R.drawable.moon_blue, shadowOf(mark.getDrawable()).getCreatedFromResId());

        // the mark is loaded with the memo
        mark = open().findViewById(R.id.markImg);
        assertEquals(R.drawable.moon_blue, shadowOf(mark.getDrawable()).getCreatedFromResId());
    }
}
