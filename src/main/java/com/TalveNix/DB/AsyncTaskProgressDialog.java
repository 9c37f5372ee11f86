/*
 * Backs up, restores or deletes the app's SQLite database file on a background thread, with a
 * progress dialog shown over the given activity, and then shows a toast for the outcome. The
 * caller passes the operation code as the first execute parameter. doInBackground works out the
 * live database path and the external-storage backup path, then hands off to a copy or delete
 * helper. Each helper returns a numeric status string, and onPostExecute maps it to a message and
 * closes the dialog. The path fields are static, so every instance and every run overwrites the
 * same values.
 */
package com.TalveNix.DB;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.Gravity;
import android.widget.Toast;

import com.TalveNix.MyDBHelper;
import com.TalveNix.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public class AsyncTaskProgressDialog extends AsyncTask<String, Void, String> {
    private Activity m_Activity;
    public ProgressDialog m_ProgressDialog;

    /**
     * DB_NAME has a leading slash so it can be appended to a folder path. DB_NAME0 is the bare
     * name that deleteDatabase expects.
     */
    private static String DB_NAME = "/backup_data.db";
    private static String DB_NAME0 = "backup_data.db";
    private static boolean isMount;
    private static String sd_stt;
    private static String sd_dir;
    private static String db_file;
    private static String FOLDER_NAME = "/" + "MainActivity";
    private static String FOLDER_NAME_PAID = "/" + "TalveNixPlus";

    public AsyncTaskProgressDialog(Activity activity) {
        m_Activity = activity;
    }

    @Override
    protected void onPreExecute() {
        m_ProgressDialog = new ProgressDialog(m_Activity);
        m_ProgressDialog.setMessage(m_Activity.getString(R.string.dialog_processing));
        m_ProgressDialog.show();
    }

    //非同期実行
    @Override
    protected String doInBackground(String... params) {
        // params[0] must be a numeric string; for example, "2" restores from the MainActivity
        // folder. A non-numeric value makes parseInt throw before any file work starts.
        String mode = params[0];
        int operation = Integer.parseInt(mode);
        // The database is opened here only so that getPath can report the location of its file.
        SQLiteDatabase db = new MyDBHelper(m_Activity, null, 1).getReadableDatabase();
        sd_dir = Environment.getExternalStorageDirectory().getPath();
        sd_stt = Environment.getExternalStorageState();
        isMount = sd_stt.equals(Environment.MEDIA_MOUNTED);
        db_file = db.getPath();
        // Closed at once, so no connection holds the file that restore overwrites or delete removes.
        db.close();
        // Waits one second before the file work, and ignores any interruption.
        try{                   Thread.sleep(1000);                } catch(Exception e){}
        switch (operation){
            case 1:     // DBのバックアップ
                // Backup copies the live file to backup_data.db inside the MainActivity folder at
                // the external storage root, and results in "1" or "2".
                return filecopy(db_file, sd_dir + FOLDER_NAME + DB_NAME);
            case 2: // Bkup復旧
                return filecopyRev(sd_dir + FOLDER_NAME + DB_NAME, db_file);
            case 3: // Bkup復旧
                // Code 3 restores from the TalveNixPlus folder instead of MainActivity. Both
                // restore cases share filecopyRev and its "3" or "4" result.
                return filecopyRev(sd_dir + FOLDER_NAME_PAID + DB_NAME, db_file);
            case 4:
                return deleteDB();
            case 0: default:
                return "99";
        }
    }

    //非同期後処理
    @Override
    protected void onPostExecute(String result) {
        switch (Integer.parseInt(result)) {
            case 0:
                showToast(m_Activity.getString(R.string.toast_file_not_found));
                break;
            case 1:
                showToast(m_Activity.getString(R.string.toast_backup_ok));
                break;
            case 2:
                showToast(m_Activity.getString(R.string.toast_backup_false));
                break;
            case 3:
                showToast(m_Activity.getString(R.string.toast_restore_ok));
                break;
            case 4:
                showToast(m_Activity.getString(R.string.toast_restore_false));
                break;
            case 5:
                showToast(m_Activity.getString(R.string.toast_delete_ok));
                break;
            case 6:
                showToast(m_Activity.getString(R.string.toast_delete_false));
                break;
            case 99:
                showToast(m_Activity.getString(R.string.toast_processing_false));
                break;
        }
        // Dismisses only if the dialog is still showing, so a dialog already closed elsewhere is
        // not dismissed a second time.
        if(m_ProgressDialog != null && m_ProgressDialog.isShowing()) {
            m_ProgressDialog.dismiss();
        }
    }

    //非同期キャンセル時
    @Override
    protected void onCancelled() {
        super.onCancelled();
        // After a cancel, onPostExecute does not run, so the dialog is closed here instead.
        if(m_ProgressDialog != null && m_ProgressDialog.isShowing()) {
            m_ProgressDialog.dismiss();
        }
    }


    private String filecopy(String src_file, String dst_file){
        File pathIn = new File(src_file);
        File pathOut = new File(dst_file);
        // transferTo copies size() bytes starting at offset 0. Opening the output creates dst_file
        // or truncates it. Any exception, such as a missing source file or folder, gives "2", and
        // try-with-resources closes both channels.
        try(FileChannel ischannel = new FileInputStream(pathIn).getChannel();
            FileChannel oschannel = new FileOutputStream(pathOut).getChannel()){
            ischannel.transferTo(0,ischannel.size(),oschannel);
            return "1";
        }catch(Exception e){
            return "2";
        }

    }

    /**
     * The same copy as filecopy, but it reports "3" or "4" so that the toast reads as a restore.
     */
    private String filecopyRev(String src_file, String dst_file){
        File pathIn = new File(src_file);
        File pathOut = new File(dst_file);
        try(FileChannel ischannel = new FileInputStream(pathIn).getChannel();
            FileChannel oschannel = new FileOutputStream(pathOut).getChannel()){
            ischannel.transferTo(0,ischannel.size(),oschannel);
            return "3";
        }catch(Exception e){
            return "4";
        }
    }

    /**
     * Removes the app database named backup_data.db through the activity context.
     */
    public String deleteDB(){
        try{
            // "6" when the database could not be deleted.
            return m_Activity.deleteDatabase(DB_NAME0) ? "5" : "6";
        } catch (Exception e){
            return "6";
        }
    }


    public void showToast(String log) {
        Toast toast = Toast.makeText(m_Activity, log, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
