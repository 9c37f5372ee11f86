/*
 * Drives the database settings screen, where preference clicks open a confirmation dialog. Its int
 * "operation" argument (0 save, 1 restore, 2 restore from FOLDER_NAME_PAID, 3 delete) picks the
 * title, message and OK action. Confirming launches AsyncActivity with a string code one higher,
 * so 0..3 become "1".."4". The static isMount and sd_dir are shared by the outer fragment and the
 * nested dialog, which refreshes both in onCreateDialog before its actions read sd_dir. The
 * restore actions check that the file exists before launching, while save and delete launch
 * without that check.
 */
package com.TalveNix.DB;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.TalveNix.R;

import java.io.File;
import java.util.Locale;
import java.util.Objects;

@SuppressWarnings("deprecation")
public class DBprefFragment extends PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Written in onCreate and again in each dialog's onCreateDialog; it is static so the nested
     * static dialog class can read it.
     */
    private static boolean isMount;
    /**
     * External storage root path, null until a dialog has been created, so the action methods rely
     * on onCreateDialog having run first.
     */
    private static String sd_dir;
    /**
     * Both constants begin with a slash so they join directly after sd_dir, as in sd_dir +
     * FOLDER_NAME_PAID + DB_NAME.
     */
    private final static String FOLDER_NAME_PAID = "/TalveNixPlus";
    private final static String DB_NAME = "/backup_data.db";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Mount state is captured once here, so the restore click below sees it as it was when the
        // fragment was created, not at click time.
        isMount = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);

        // DBの復元
        final PreferenceScreen prefdb_loading = findPreference("prefkey_dbload");
        // findPreference works here because super.onCreate has already called onCreatePreferences
        // to inflate the XML, and requireNonNull throws if the key is missing from that resource.
        Objects.requireNonNull(prefdb_loading).setOnPreferenceClickListener(
                preference -> {
                    if (!isMount) {
                        showToast_mount();
                    } else {
                        DBdialogFragment dialogFragment = new DBdialogFragment();
                        Bundle args = new Bundle();
                        // Operation 1 makes the dialog confirm a restore from the
                        // sd_dir/MainActivity backup file.
                        args.putInt("operation", 1);
                        dialogFragment.setArguments(args);
                        dialogFragment.show(requireActivity().getSupportFragmentManager()
                                .beginTransaction(), "dialog");
                    }
                    // Returning false tells the preference framework the click was not consumed.
                    return false;
                });

        // DBの削除
        final PreferenceScreen prefdb_deleting = findPreference("prefkey_dbdelete");
        // Delete opens its confirmation with operation 3 and, unlike restore, does not check the
        // mount state first.
        Objects.requireNonNull(prefdb_deleting).setOnPreferenceClickListener(
                preference -> {
                    DBdialogFragment dialogFragment = new DBdialogFragment();
                    Bundle args = new Bundle();
                    args.putInt("operation", 3);
                    dialogFragment.setArguments(args);
                    dialogFragment.show(requireActivity().getSupportFragmentManager()
                            .beginTransaction(), "dialog");
                    return false;
                });
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.db_pref);
    }

    /**
     * Confirmation dialog whose behavior is keyed by the int "operation" argument, which must be
     * set before it is shown because requireArguments throws otherwise.
     */
    public static class DBdialogFragment extends DialogFragment {
        private String message;
        /**
         * Backup folder segment, assigned in onCreateDialog and read by the save and restore
         * actions.
         */
        private String packageName;

        /**
         * Builds a dialog set up for operation 0, the save confirmation.
         */
        public static DBdialogFragment newInstance(String title, String message) {
            DBdialogFragment dialogFragment = new DBdialogFragment();
            Bundle args = new Bundle();
            args.putInt("operation", 0);
            dialogFragment.setArguments(args);
            return dialogFragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String title = "";
            String filePath;

            // 呼び出しもとの画面から、どの操作を行うかを取得
            int WhichOpe = requireArguments().getInt("operation");
            // SDカードのパスとマウント状態の取得
            sd_dir = Environment.getExternalStorageDirectory().getPath();
            // Refreshed on each dialog creation, so sd_dir holds the current storage path before
            // any action joins it into a file path.
            isMount = (Environment.getExternalStorageState()
                    .equals(Environment.MEDIA_MOUNTED));
            // バックアップ先フォルダ名
            packageName = "/MainActivity";

            switch (WhichOpe) {
                case 0:
                    title = getString(R.string.pref_dbsave_title);
                    filePath = sd_dir + packageName + DB_NAME;
                    // Only an exact ja_JP default locale matches, and there the path comes before
                    // the message text; in any other locale it comes after. With sd_dir /sdcard
                    // the path is /sdcard/MainActivity/backup_data.db.
                    if (Locale.JAPAN.equals(Locale.getDefault())) {
                        this.message = filePath
                                + getString(R.string.dialog_backup_message);
                    } else {
                        this.message = getString(R.string.dialog_backup_message)
                                + filePath;
                    }
                    // The overwrite warning is appended after either ordering.
                    this.message = this.message
                            + getString(R.string.dialog_overwrite_buckup_message);
                    break;
                case 1:
                    title = getString(R.string.pref_dbload_title);
                    filePath = sd_dir + packageName + DB_NAME;
                    if (Locale.JAPAN.equals(Locale.getDefault())) {
                        this.message = filePath
                                + getString(R.string.dialog_restore_message);
                    } else {
                        this.message = getString(R.string.dialog_restore_message)
                                + filePath;
                    }
                    this.message = this.message
                            + getString(R.string.dialog_overwrite_currentnote_message);
                    break;
                case 2:
                    title = getString(R.string.pref_dbload_frompaid_title);
                    filePath = sd_dir + FOLDER_NAME_PAID + DB_NAME;
                    if (Locale.JAPAN.equals(Locale.getDefault())) {
                        this.message = filePath
                                + getString(R.string.dialog_restore_message);
                    } else {
                        this.message = getString(R.string.dialog_restore_message)
                                + filePath;
                    }
                    this.message = this.message
                            + getString(R.string.dialog_overwrite_currentnote_message);
                    break;
                case 3:
                    title = getString(R.string.pref_dbdelete_title);
                    this.message = getString(R.string.pref_dbdelete_summary);
                    break;
                // Any other code leaves the title empty and the message unset, and the OK button
                // then only dismisses.
                default:
                    break;
            }

            return new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(this.message)
                    .setPositiveButton(
                            android.R.string.ok,
                            (dialog, which) -> {
                                // The lambda captures WhichOpe, so the button acts on the
                                // operation read when the dialog was built.
                                switch (WhichOpe) {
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
                                // Dismissal comes after the action so that getActivity is still
                                // attached while the intent or toast is created.
                                dismiss();// ダイアログを閉じる。
                            })
                    .setNegativeButton(android.R.string.cancel,
                            (dialog, which) -> dismiss())
                    .create();
        }

        public void saveDBtoSD() {
            // ディレクトリの作成
            File newfile = new File(sd_dir + packageName);
            if (!newfile.exists()) {
                // mkdir creates only the last path segment; its result is only logged, and the
                // activity is launched in either case.
                boolean result = newfile.mkdir();
                Log.v("test", "mkdir:" + result);
            }

            // 非同期処理を行うための画面を呼び出す。
            Intent asyncIntent = new Intent(getActivity(), AsyncActivity.class);
            // 操作種別
            asyncIntent.putExtra("operation", "1");
            // Save maps to AsyncActivity code "1", with no existence or mount check here.
            startActivity(asyncIntent);
        }

        public void loadDBfromSD() {
            // The file's existence is checked before launching; if it is missing, a toast appears
            // and no activity starts. Restore maps to code "2".
            if (new File(sd_dir + packageName + DB_NAME).exists()) {
                // 非同期処理を行うための画面を呼び出す。
                Intent asyncIntent = new Intent(getActivity(),
                        AsyncActivity.class);
                // 操作種別
                asyncIntent.putExtra("operation", "2");
                startActivity(asyncIntent);
            } else {
                showToast(getString(R.string.toast_file_not_found));
            }
        }

        public void loadDBfromSD_paid() {
            // Same steps as loadDBfromSD, but for the FOLDER_NAME_PAID path and code "3".
            if (new File(sd_dir + FOLDER_NAME_PAID + DB_NAME).exists()) {
                // 非同期処理を行うための画面を呼び出す。
                Intent asyncIntent = new Intent(getActivity(),
                        AsyncActivity.class);
                // 操作種別
                asyncIntent.putExtra("operation", "3");
                startActivity(asyncIntent);
            } else {
                showToast(getString(R.string.toast_file_not_found));
            }
        }

        public void deleteDB() {
            // DB削除
            try {
                // 非同期処理を行うための画面を呼び出す。
                Intent asyncIntent = new Intent(getActivity(),
                        AsyncActivity.class);
                // 操作種別
                asyncIntent.putExtra("operation", "4");
                // The catch covers failures of startActivity itself; the deletion runs later, and
                // its result comes back through AsyncActivity's toast.
                startActivity(asyncIntent);
            } catch (Exception e) {
                showToast(getString(R.string.toast_delete_false));
            }
        }

        /**
         * Uses the host activity as context, so it must run while the dialog is still attached.
         */
        public void showToast(String mToastMessage) {
            Toast toast = Toast.makeText(getActivity(), mToastMessage,
                    Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }

    }

    /**
     * Shown instead of the restore dialog when isMount was false in onCreate.
     */
    public void showToast_mount() {
        String mToastMessage = getString(R.string.toast_sdcard_nomount);
        Toast toast = Toast.makeText(getActivity(), mToastMessage,
                Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {

    }

    /**
     * The action bar home button closes the whole host activity instead of popping only this
     * fragment.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            requireActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
