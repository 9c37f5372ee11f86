/*
 * Runs a settings screen for restoring and deleting a backed-up database on external storage.
 * Tapping the load or delete entry opens DBdialogFragment, and the integer "operation" in its
 * arguments picks the dialog's title, message and confirm action. On OK the dialog starts
 * AsyncActivity_v11 with a string "operation" extra, offset by one from the dialog's code (0
 * becomes "1", up to 3 becoming "4"). The outer and nested classes share the static sd_dir and
 * isMount. sd_dir is set only in onCreateDialog, so the action methods depend on a dialog having
 * been built first.
 */
package com.TalveNix.DB;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.Toast;

import com.TalveNix.R;

import java.io.File;
import java.util.Locale;

public class DBprefFragment_v11 extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener{

    /**
     * Both names start with a slash so they append straight onto the storage root, e.g. sd_dir
     * "/sdcard" gives "/sdcard/MainActivity/backup_data.db".
     */
    private static String DB_NAME = "/backup_data.db";
    private static String FOLDER_NAME_PAID = "/TalveNixPlus";
    /**
     * Null until some DBdialogFragment runs onCreateDialog.
     */
    private static String sd_dir;
    /**
     * Written both here in onCreate and in every onCreateDialog, so the load click sees whichever
     * check ran last.
     */
    private static boolean isMount = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.db_pref);

        isMount = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

        // The key must exist in db_pref as a PreferenceScreen, or the cast or the listener call
        // fails.
        PreferenceScreen db_load = (PreferenceScreen)findPreference("prefkey_dbload");
        db_load.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                // Restore needs mounted storage; when it is not mounted only a toast is shown and
                // no dialog opens.
                if(!isMount){
                    showToast_mount();
                }else {
                        DialogFragment dialog_load = new DBdialogFragment();
                        Bundle args_load = new Bundle();
                        // Operation 1 selects the restore branch in onCreateDialog and
                        // loadDBfromSD on OK.
                        args_load.putInt("operation", 1);
                        dialog_load.setArguments(args_load);
                        dialog_load.show(getFragmentManager().beginTransaction(), "dialog");
                }
                return false;
            }
        });

        // Unlike load, delete does no mount check before opening its dialog.
        PreferenceScreen db_delete = (PreferenceScreen)findPreference("prefkey_dbdelete");
        db_delete.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference){
                    DialogFragment dialog_delete = new DBdialogFragment();
                    Bundle args_delete = new Bundle();
                    // Operation 3 selects the delete branch, whose message contains no file path.
                    args_delete.putInt("operation", 3);
                    dialog_delete.setArguments(args_delete);
                    dialog_delete.show(getFragmentManager().beginTransaction(), "dialog");
                return false;
            }
        });
    }

    /**
     * Shown centred for a long duration so the storage error stays visible.
     */
    public void showToast_mount(){
        String str = getString(R.string.toast_sdcard_nomount);
        Toast toast = Toast.makeText(getActivity(), str, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Static nested class, because the framework recreates DialogFragments through a no-argument
     * constructor and restores their arguments Bundle.
     */
    public static class DBdialogFragment extends DialogFragment{

        private String packageName;
        private String message;

        /**
         * Always produces a dialog for operation 0, the save confirmation.
         */
        public static DBdialogFragment newInstance(String str_operation, String str_package){
            DBdialogFragment fragment = new DBdialogFragment();
            Bundle args = new Bundle();
            args.putInt("operation", 0);
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState){
            String dialog_title = "";
            // Needs arguments to be set; each creator shown here sets them before show.
            final int operation = getArguments().getInt("operation");

            // Captured here so saveDBtoSD and the load methods can build paths when OK is pressed.
            sd_dir = Environment.getExternalStorageDirectory().getPath();

            isMount = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

            // A fixed folder name under the storage root, not read from the app's actual package.
            packageName = "/MainActivity";
            switch (operation){
                case 0://save button
                    dialog_title = getString(R.string.pref_dbsave_title);
                        String to_file_data = sd_dir + packageName + DB_NAME;
                    // In a Japanese locale the path comes before the localized text, otherwise
                    // after it. English restore thus reads restore text, then path, then the
                    // overwrite warning.
                    if(Locale.JAPAN.equals(Locale.getDefault())) {
                        message = to_file_data + getString(R.string.dialog_backup_message);
                    }else{
                        message = getString(R.string.dialog_backup_message) + to_file_data;
                    }
                    message += getString(R.string.dialog_overwrite_buckup_message);
                    break;
                case 1://load button
                    dialog_title = getString(R.string.pref_dbload_title);
                    String from_file_data = sd_dir + packageName + DB_NAME;
                    if(Locale.JAPAN.equals(Locale.getDefault())) {
                        message = from_file_data + getString(R.string.dialog_restore_message);
                    }else{
                        message = getString(R.string.dialog_restore_message) + from_file_data;
                    }
                    message += getString(R.string.dialog_overwrite_currentnote_message);
                    break;
                case 2://load button for paid version
                    dialog_title = getString(R.string.pref_dbload_frompaid_title);
                    // Same layout as case 1, but reads from the FOLDER_NAME_PAID folder instead of
                    // packageName.
                    String from_file_data_paid = sd_dir + FOLDER_NAME_PAID + DB_NAME;
                    if(Locale.JAPAN.equals(Locale.getDefault())) {
                        message = from_file_data_paid + getString(R.string.dialog_restore_message);
                    }else{
                        message = getString(R.string.dialog_restore_message) + from_file_data_paid;
                    }
                    message += getString(R.string.dialog_overwrite_currentnote_message);
                    break;
                case 3://delete button
                    dialog_title = getString(R.string.pref_dbdelete_title);
                    message = getString(R.string.pref_dbdelete_summary);
                    // Any other operation leaves the title empty and the message unchanged, and OK
                    // then does nothing but dismiss.
                    break;
            }

            return new AlertDialog.Builder(getActivity())
                    .setTitle(dialog_title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // operation is final in the enclosing method so this listener can read
                            // it after onCreateDialog returns.
                            switch (operation){
                                case 0:
                                    saveDBtoSD();
                                    break;
                                case 1:
                                    loadDBfromSD();
                                    break;
                                case 2:
                                    loadDBfromSD_paid();
                                    break;
                                case 3:
                                    deleteDB();
                                    break;
                            }
                            // Runs after whichever action was chosen, so the dialog closes even
                            // when a load only showed a file-not-found toast.
                            dismiss();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismiss();
                        }
                    })
                    .create();
        }

        //backup data to SD card
        public void saveDBtoSD(){
            // mkdir creates only the last path level, so sd_dir itself must already exist.
            File mkdir = new File(sd_dir + packageName);

            if (!mkdir.exists()) {
                // The result is only logged, and the save activity is started whether or not the
                // folder was created.
                boolean result = mkdir.mkdir();
                Log.v("test","mkdir:" + result);
            }

            Intent intent = new Intent(getActivity(), AsyncActivity_v11. class);
            // Code "1" is the save request; the dialog used 0 for it.
            intent.putExtra("operation", "1");
            startActivity(intent);
        }

        //restore data from SD card
        public void loadDBfromSD(){
            // The backup must already exist. Otherwise a toast is shown and no activity starts.
            File rd = new File(sd_dir + packageName + DB_NAME);

            if (rd.exists()) {
                Intent intent = new Intent(getActivity(), AsyncActivity_v11.class);
                intent.putExtra("operation", "2");
                startActivity(intent);
            } else {
                showToast(getString(R.string.toast_file_not_found));
            }
        }

        public void loadDBfromSD_paid(){
            // Checks the same file name under the FOLDER_NAME_PAID folder and sends code "3" when
            // it exists.
            File rd = new File(sd_dir + FOLDER_NAME_PAID + DB_NAME);

            if (rd.exists()) {
                Intent intent = new Intent(getActivity(), AsyncActivity_v11.class);
                intent.putExtra("operation", "3");
                startActivity(intent);
            } else {
                showToast(getString(R.string.toast_file_not_found));
            }
        }

        //delete data
        public void deleteDB(){
            // If startActivity throws, the delete-failed toast is shown instead of leaving the
            // exception uncaught.
            try {
                Intent intent = new Intent(getActivity(), AsyncActivity_v11.class);
                intent.putExtra("operation", "4");
                startActivity(intent);
            }catch (Exception e){
                showToast(getString(R.string.toast_delete_false));
            }
        }

        /**
         * Same centred, long toast as the outer showToast_mount, but with a caller-supplied
         * message.
         */
        public void showToast(String toast_message){
            Toast toast = Toast.makeText(getActivity(), toast_message, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * The Up/Home action finishes the whole host activity rather than popping this fragment. Other
     * items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Required by OnSharedPreferenceChangeListener, but no preference change leads to any work
     * here.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }
}
