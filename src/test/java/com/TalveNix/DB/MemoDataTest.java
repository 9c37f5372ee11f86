/*
 * Robolectric tests of memo backup, restore and delete, started from the database settings page.
 * Each operation is confirmed in a dialog, and confirming either only shows a toast or starts
 * AsyncActivity_v11 with a string operation code. runStarted builds that activity and polls until
 * it finishes, then returns the toast it left. Memos are rows of "mytable" in the app's
 * backup_data.db, opened through MyDBHelper, and backup files go under the emulated external
 * storage, which setUp marks as mounted. The last tests call
 * AsyncTaskProgressDialog.doInBackground directly and recreate the async activities mid-run,
 * checking that the memos change as expected and no connection is left open.
 */
package com.TalveNix.DB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.TalveNix.MyDBHelper;
import com.TalveNix.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MemoDataTest {

    private Context app;
    private File sd;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The operations check that external storage is mounted and refuse with a toast when it
        // isn't, as restoreWithoutBackupFileOrStorage shows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        sd = Environment.getExternalStorageDirectory();
        // The directory may not exist yet, so it is made for backup folders and files to land in.
        sd.mkdirs();
    }

    private long memos() {
        // A fresh connection per count, closed at once, so the test holds no connection of its own
        // while the operations run.
        SQLiteDatabase db = new MyDBHelper(app, null, 1).getReadableDatabase();
        long n = DatabaseUtils.queryNumEntries(db, "mytable");
        db.close();
        return n;
    }

    private void addMemo(int date) {
        SQLiteDatabase db = new MyDBHelper(app, null, 1).getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("date", date);
        v.put("markcolor", 0);
        v.put("memo", "memo " + date);
        db.insert("mytable", null, v);
        db.close();
    }

    private DBprefActivity_v11 openPrefs() {
        return Robolectric.buildActivity(DBprefActivity_v11.class).setup().get();
    }

    private static void click(DBprefActivity_v11 a, String key) {
        // Finds the preference in the content fragment and calls its click listener directly, then
        // idles so any dialog or toast it posts is showing.
        Preference p = ((PreferenceFragment) a.getFragmentManager().findFragmentById(android.R.id.content)).findPreference(key);
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Shows DBdialogFragment with an "operation" argument directly. The tests use 0 for backup and
     * 2 for restore from the TalveNixPlus folder.
     */
    private static void dialog(DBprefActivity_v11 a, int operation) {
        DialogFragment d = new DBprefFragment_v11.DBdialogFragment();
        Bundle args = new Bundle();
        args.putInt("operation", operation);
        d.setArguments(args);
        d.show(a.getFragmentManager(), "dialog");
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the operation that the dialog started and returns its toast. */
    private static String runStarted(DBprefActivity_v11 a, String operation) throws InterruptedException {
        // Confirming the dialog does not do the work itself; it starts AsyncActivity_v11. Per the
        // tests, the codes are "1" backup, "2" restore, "3" restore from TalveNixPlus and "4"
        // delete.
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(AsyncActivity_v11.class.getName(), started.getComponent().getClassName());
        assertEquals(operation, started.getStringExtra("operation"));
        return waitForToast(Robolectric.buildActivity(AsyncActivity_v11.class, started).setup().get());
    }

    private static String waitForToast(Activity run) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about ten seconds. Each round sleeps so the background
        // work can progress, then idles the main looper so results posted back are delivered.
        for (int i = 0; i < 200 && !run.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(run.isFinishing());
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void backupThenRestoreFromTheBackupFile() throws Exception {
        addMemo(20261216);
        DBprefActivity_v11 a = openPrefs();
        dialog(a, 0);
        // The message starts with the target path, which begins at the storage root.
        assertTrue(message().startsWith("Memos are saved to /"));
        ok();
        assertEquals(app.getString(R.string.toast_backup_ok), runStarted(a, "1"));
        // The backup lands as backup_data.db in a folder named MainActivity under external
        // storage.
        assertTrue(new File(sd, "MainActivity/backup_data.db").isFile());

        // A second memo is added after the backup, so a restore that really replaces the database
        // brings the count from 2 back to 1.
        addMemo(20261217);
        assertEquals(2, memos());
        click(a, "prefkey_dbload");
        assertTrue(message().startsWith("Memos are restored from /"));
        ok();
        assertEquals(app.getString(R.string.toast_restore_ok), runStarted(a, "2"));
        // No connection to the database file may stay open after the restore.
        assertFalse(connectionOpen());
        assertEquals(1, memos());
    }

    @Test
    public void restoreWithoutBackupFileOrStorage() {
        DBprefActivity_v11 a = openPrefs();
        click(a, "prefkey_dbload");
        // With storage mounted but no backup file, OK only shows a toast and starts nothing.
        ok();
        assertEquals(app.getString(R.string.toast_file_not_found), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        a = openPrefs();
        // With storage unmounted, the toast comes straight from the preference click, before any
        // dialog.
        click(a, "prefkey_dbload");
        assertEquals(app.getString(R.string.toast_sdcard_nomount), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void restoreFromPlusCopiesItsFile() throws Exception {
        addMemo(1);
        addMemo(2);
        // The TalveNixPlus backup is made by copying the app's own database file; that file is
        // then deleted so the count starts at 0, and any memos afterwards must come from the copy.
        File plus = new File(sd, "TalveNixPlus/backup_data.db");
        plus.getParentFile().mkdirs();
        Files.copy(app.getDatabasePath("backup_data.db").toPath(), plus.toPath(), StandardCopyOption.REPLACE_EXISTING);
        app.deleteDatabase("backup_data.db");
        assertEquals(0, memos());

        DBprefActivity_v11 a = openPrefs();
        dialog(a, 2);
        ok();
        assertEquals(app.getString(R.string.toast_restore_ok), runStarted(a, "3"));
        assertEquals(2, memos());
    }

    @Test
    public void deleteAllMemos() throws Exception {
        addMemo(3);
        DBprefActivity_v11 a = openPrefs();
        click(a, "prefkey_dbdelete");
        ok();
        assertEquals(app.getString(R.string.toast_delete_ok), runStarted(a, "4"));
        assertEquals(0, memos());
    }

    @Test
    public void backupFailsWhenTheFolderCannotBeMade() throws Exception {
        // a file where the backup folder should be
        assertTrue(new File(sd, "MainActivity").createNewFile());
        DBprefActivity_v11 a = openPrefs();
        dialog(a, 0);
        ok();
        // A plain file already holds the folder's name, so making the folder fails; the backup
        // reports toast_backup_false and leaves the file as it was.
        assertEquals(app.getString(R.string.toast_backup_false), runStarted(a, "1"));
        assertFalse(new File(sd, "MainActivity").isDirectory());
    }

    /**
     * Reads every open SQLiteDatabase through the framework's static getActiveDatabases by
     * reflection, and looks for one still open on the database file's path.
     */
    private boolean connectionOpen() {
        String path = app.getDatabasePath("backup_data.db").getPath();
        List<SQLiteDatabase> open = ReflectionHelpers.callStaticMethod(SQLiteDatabase.class, "getActiveDatabases");
        for (SQLiteDatabase db : open) {
            if (db.isOpen() && db.getPath().equals(path)) return true;
        }
        return false;
    }

    @Test
    public void asyncTaskFormLeavesNoConnectionOpen() throws Exception {
        addMemo(1);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(new File(sd, "MainActivity").mkdir());
        // doInBackground runs on the test thread. Backup "1" returns "1", restore "2" returns "3"
        // and delete "4" returns "5".
        assertEquals("1", new AsyncTaskProgressDialog(host).doInBackground("1"));
        addMemo(2);
        assertEquals("3", new AsyncTaskProgressDialog(host).doInBackground("2"));
        assertFalse(connectionOpen());
        // The restore brought back the one-memo backup and closed its connection.
        assertEquals(1, memos());
        assertEquals("5", new AsyncTaskProgressDialog(host).doInBackground("4"));
        assertEquals(0, memos());
    }

    @Test
    public void operationEndsAfterARotation() throws Exception {
        // Both activity forms run a delete; recreate() destroys and rebuilds the activity mid-run,
        // and the rebuilt one must still finish with the delete toast.
        for (Class<? extends Activity> type : List.of(AsyncActivity.class, AsyncActivity_v11.class)) {
            // A memo is added on each pass so the delete always has a row to remove.
            addMemo(3);
            ActivityController<? extends Activity> run = Robolectric.buildActivity(type,
                    new Intent(app, type).putExtra("operation", "4")).setup();
            run.recreate();
            assertEquals(app.getString(R.string.toast_delete_ok), waitForToast(run.get()));
            assertEquals(0, memos());
        }
    }
}
