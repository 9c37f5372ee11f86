/*
 * Performs the same backup, restore and delete work as a loader. It keeps the operation code given
 * at construction, starts loading as soon as the loader manager starts it, and returns a numeric
 * status string from loadInBackground to the loader callbacks. It never creates a dialog or toast
 * itself; the hosting activity does both. The static path fields are shared by every instance.
 */
package com.TalveNix.DB;

import android.app.ProgressDialog;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.TalveNix.MyDBHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public class AsyncTaskProgressDialog_v11 extends AsyncTaskLoader<String> {
    private Context m_Activity = null;
    private String operation = "";
    public ProgressDialog m_ProgressDialog;

    private static String DB_NAME = "/backup_data.db";
    private static String DB_NAME0 = "backup_data.db";
    private static boolean isMount;
    private static String sd_stt;
    private static String sd_dir;
    private static String db_file;
    private static String FOLDER_NAME = "/" + "MainActivity";
    private static String FOLDER_NAME_PAID = "/" + "TalveNixPlus";

    public AsyncTaskProgressDialog_v11(Context activity, String ope) {
        super(activity);
        operation=ope;
        m_Activity = activity;
    }

    //非同期実行
    @Override
    protected void onStartLoading() {
        // forceLoad runs loadInBackground each time the loader starts. No earlier result is kept
        // to deliver in its place.
        forceLoad();
    }
    @Override
    public String loadInBackground() {
        String mode = operation;
        // The local int shadows the operation field once it is parsed. For example, "4" selects
        // deleteDB, while 0 or any unlisted value gives "99".
        int operation = Integer.parseInt(mode);
        SQLiteDatabase db = new MyDBHelper(m_Activity, null, 1).getReadableDatabase();
        sd_dir = Environment.getExternalStorageDirectory().getPath();
        sd_stt = Environment.getExternalStorageState();
        isMount = sd_stt.equals(Environment.MEDIA_MOUNTED);
        db_file = db.getPath();
        // Closed at once, so no connection holds the file that restore overwrites or delete removes.
        db.close();
        // Waits 800 ms before the file work, and ignores any interruption.
        try{                   Thread.sleep(800);                } catch(Exception e){}
        switch (operation){
            case 1:     // DBのバックアップ
                return filecopy(db_file, sd_dir + FOLDER_NAME + DB_NAME);
            case 2: // Bkup復旧
                return filecopyRev(sd_dir + FOLDER_NAME + DB_NAME, db_file);
            case 3: // Bkup復旧
                return filecopyRev(sd_dir + FOLDER_NAME_PAID + DB_NAME, db_file);
            case 4:
                return deleteDB();
            case 0: default:
                return "99";
        }
    }


    private String filecopy(String src_file, String dst_file){
        File pathIn = new File(src_file);
        File pathOut = new File(dst_file);
        // Copies the whole source from offset 0 into a target that is created or truncated. Any
        // exception gives "2", and try-with-resources closes both channels.
        try(FileChannel ischannel = new FileInputStream(pathIn).getChannel();
            FileChannel oschannel = new FileOutputStream(pathOut).getChannel()){
            ischannel.transferTo(0,ischannel.size(),oschannel);
            return "1";
        }catch(Exception e){
            return "2";
        }

    }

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
     * Deletes backup_data.db through the context's deleteDatabase and returns "5" when that
     * reports success.
     */
    public String deleteDB(){
        try{
            // "6" when the database could not be deleted.
            return m_Activity.deleteDatabase(DB_NAME0) ? "5" : "6";
        } catch (Exception e){
            return "6";
        }
    }


}
