/*
 * Runs one database operation in the background and reports how it ended. The operation code
 * arrives as the "operation" string extra and travels in a loader argument Bundle to the loader.
 * The numeric result string that comes back picks a toast, and then the activity finishes itself.
 * A progress dialog is shown when the loader is created and dismissed when it delivers, so
 * m_ProgressDialog is state shared by those two callbacks.
 */
package com.TalveNix.DB;

import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Loader;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.TalveNix.R;

public class AsyncActivity extends FragmentActivity implements
        LoaderManager.LoaderCallbacks<String> {
    // 進捗ダイアログ
    public ProgressDialog m_ProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //　呼び出し元から渡された操作を取得
        String whichOpe = this.getIntent().getStringExtra("operation");
        // The extra is null when the launching intent lacks it, and it is passed on unchanged.
        this.startAsyncLoad(whichOpe);
    }

    // ローダーの初期化･実行メソッド
    public void startAsyncLoad(String whichOpe) {
        // 引数のセット
        Bundle args = new Bundle();
        // The loader id is fixed at 0, and initLoader reuses an existing loader with that id
        // without calling onCreateLoader again, in which case these new args are ignored.
        args.putString("operation",whichOpe);
        // ローダーの初期化
        this.getLoaderManager().initLoader(0, args, this);
    }

    @Override
    public Loader<String> onCreateLoader(int id, Bundle args) {
        // 進捗ダイアログの表示
        this.showProgressDialog();
        // 引数の取得
        String whichOpe = args.getString("operation");
        // AsyncTaskLoaderのセット
        return new AsyncTaskProgressDialog_v11(this, whichOpe);
    }

    /**
     * Integer.parseInt throws NumberFormatException when data is null or not a decimal integer.
     * Any code not listed, for example 7, shows no toast but still reaches finish().
     */
    @Override
    public void onLoadFinished(Loader<String> loader, String data) {
        // 進捗ダイアログの非表示
        this.dismissProgressDialog();

        // 処理結果コードに応じたメッセージを表示
        switch (Integer.parseInt(data)) {
            case 0:
                this.showToast(getString(R.string.toast_file_not_found));
                break;
            case 1:
                this.showToast(getString(R.string.toast_backup_ok));
                break;
            case 2:
                this.showToast(getString(R.string.toast_backup_false));
                break;
            case 3:
                this.showToast(getString(R.string.toast_restore_ok));
                break;
            case 4:
                this.showToast(getString(R.string.toast_restore_false));
                break;
            case 5:
                this.showToast(getString(R.string.toast_delete_ok));
                break;
            case 6:
                this.showToast(getString(R.string.toast_delete_false));
                break;
            case 99:
                this.showToast(getString(R.string.toast_processing_false));
                break;
        }

        // 終了
        finish();
    }

    @Override
    public void onLoaderReset(Loader<String> loader) {
    }

    // 進捗ダイアログの表示
    public void showProgressDialog() {
        // 進捗ダイアログ生成
        m_ProgressDialog = new ProgressDialog(this);
        m_ProgressDialog.setMessage(getString(R.string.dialog_processing));
        m_ProgressDialog.show();
    }

    // 進捗ダイアログの非表示
    public void dismissProgressDialog() {
        // showProgressDialog runs only in onCreateLoader, so after a configuration change that
        // reuses the loader this instance has no dialog.
        if (m_ProgressDialog != null) {
            m_ProgressDialog.dismiss();
        }
    }

    /**
     * Shows a long toast centered on screen with zero offsets, using this activity as context.
     */
    public void showToast(String mToastMessage) {
        Toast toast = Toast.makeText(this, mToastMessage, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

}
