/*
 * Runs one backup, restore or delete of the database through a loader, choosing it by the
 * launching intent's "operation" extra, then shows the outcome as a toast and closes itself.
 * onCreate hands the extra to startAsyncLoad, which bundles it and asks the loader manager for
 * loader 0. onCreateLoader shows the progress dialog and builds an AsyncTaskProgressDialog_v11
 * loader, and that loader's status string comes back to onLoadFinished. The dialog field is shared
 * between these two callbacks: it is created in one and dismissed in the other.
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

public class AsyncActivity_v11 extends FragmentActivity implements LoaderManager.LoaderCallbacks<String> {
    public ProgressDialog m_ProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String operation = getIntent().getStringExtra("operation");
        startAsyncLoad(operation);
    }

    public void startAsyncLoad(String operation) {
        Bundle args = new Bundle();
        args.putString("operation", operation);
        // initLoader with id 0 calls onCreateLoader only when no loader with that id exists yet.
        // Otherwise it reuses the existing loader and ignores these args, so no new dialog is
        // shown.
        getLoaderManager().initLoader(0, args, this);
    }

    @Override
    public Loader<String> onCreateLoader(int i, Bundle args) {
        showProgressDialog();
        String operation = args.getString("operation");
        return new AsyncTaskProgressDialog_v11(this, operation);
    }

    @Override
    public void onLoadFinished(Loader<String> loader, String data) {
        dismissProgressDialog();
        // data is the loader's numeric status, so "3", for example, selects the restore-success
        // toast. A code not listed here shows no toast, and a non-numeric string makes parseInt
        // throw.
        switch (Integer.parseInt(data)) {
            case 0:
                showToast(getString(R.string.toast_file_not_found));
                break;
            case 1:
                showToast(getString(R.string.toast_backup_ok));
                break;
            case 2:
                showToast(getString(R.string.toast_backup_false));
                break;
            case 3:
                showToast(getString(R.string.toast_restore_ok));
                break;
            case 4:
                showToast(getString(R.string.toast_restore_false));
                break;
            case 5:
                showToast(getString(R.string.toast_delete_ok));
                break;
            case 6:
                showToast(getString(R.string.toast_delete_false));
                break;
            case 99:
                showToast(getString(R.string.toast_processing_false));
                break;
        }
        // Finishes on every result, so the activity lives for a single operation.
        finish();
    }

    @Override
    public void onLoaderReset(Loader<String> loader) {
    }

    public void showProgressDialog() {
        m_ProgressDialog = new ProgressDialog(this);
        m_ProgressDialog.setMessage(getString(R.string.dialog_processing));
        m_ProgressDialog.show();
    }

    public void dismissProgressDialog() {
        // No dialog when a configuration change reused the loader and skipped onCreateLoader.
        if (m_ProgressDialog != null) {
            m_ProgressDialog.dismiss();
        }
    }

    public void showToast(String log) {
        Toast toast = Toast.makeText(this, log, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
