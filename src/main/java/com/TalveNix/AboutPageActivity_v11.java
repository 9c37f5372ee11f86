/*
 * Hosts the about page as a PreferenceFragment inside an AppCompat activity that has an up button.
 * The nested fragment shows the version and policy entries and adds a consent-change entry. It
 * also asks for an options menu, so the home item finishes the activity. When
 * MainActivity.eu_location is true, tapping the consent entry opens a confirmation dialog if
 * consent was stored as given, and shows a restart toast otherwise. When it is false, the entry is
 * removed. Confirming the dialog sets "gdpr_consent" to false in the "pref" preferences, shows the
 * toast and closes the activity.
 */
package com.TalveNix;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class AboutPageActivity_v11 extends AppCompatActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // android.R.id.content is the activity's root content view, so the fragment fills the
        // screen without a setContentView call. The framework fragment manager is used because
        // PreferenceFragment is a framework fragment, not an androidx one.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new AboutPageFragment()).commit();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setElevation(0);
        }
    }

    public static class AboutPageFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // xmlを読み込む
            addPreferencesFromResource(R.xml.pref_aboutpage);
//        ActionBarのメニューを有効にする（これがないとメニューが表示されない）
            setHasOptionsMenu(true);

            // バージョン情報表示
            String version = "";
            PackageManager packageManager = getActivity().getPackageManager();
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(getActivity().getPackageName(), 0);
                version = packageInfo.versionName;
            } catch (Exception e) {
                e.printStackTrace();
            }
            PreferenceScreen version_screen = (PreferenceScreen) findPreference("prefkey_version");
            version_screen.setSummary(version);

            // プライバシーポリシー画面遷移
            PreferenceScreen policy_screen = (PreferenceScreen)findPreference("prefkey_policy");
            policy_screen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(getActivity(), PolicyPageActivity.class);
                    startActivity(intent);
                    return false;
                }
            });

            //GDPR対応
            PreferenceScreen gdpr_screen = (PreferenceScreen) findPreference("prefkey_gdpr_change");
            final SharedPreferences pref = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
            // The flag is read once, when the fragment is created, and the click listener captures
            // this copy. A change made while the page is open is only seen after the fragment is
            // recreated.
            final boolean gdprFlg = pref.getBoolean("gdpr_consent", false);
            gdpr_screen.setEnabled(true);

            if(MainActivity.eu_location){
                gdpr_screen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        //同意済みの場合
                        if(gdprFlg) {
                            DialogFragment newFragment = new changeDialogFragment();
                            // ダイアログへ渡す値をセット
                            Bundle args = new Bundle();
                            args.putInt("type", 0);
                            newFragment.setArguments(args);
                            FragmentTransaction ft = getFragmentManager().beginTransaction();
                            newFragment.show(ft, "dialog");
                        }else{
                            showToast(getActivity());
                        }
                        return false;
                    }
                });
            }else{
                // 規約同意不要地域の場合は、同意変更の項目を表示しない。
                PreferenceScreen preferenceScreen = this.getPreferenceScreen();
                // Removing the entry from the root screen hides it completely, rather than leaving
                // it shown and disabled.
                preferenceScreen.removePreference(gdpr_screen);
            }
        }

        /**
         * Static, so both the fragment and the dialog can call it with their own activity as the
         * context. The toast is centred and uses the long duration.
         */
        public static void showToast(Context context) {
            Toast toast = Toast.makeText(context,
                    context.getString(R.string.pref_gdpr_toast_restart), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0 ,0);
            toast.show();
        }

        // 同意取り消しの確認ダイアログ
        public static class changeDialogFragment extends DialogFragment {

            public static changeDialogFragment newInstance(String str1, String str2) {
                changeDialogFragment newFragment = new changeDialogFragment();
                Bundle args = new Bundle();
                args.putInt("type", 0);
                newFragment.setArguments(args);
                return newFragment;
            }

            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                final SharedPreferences pref = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);

                builder.setTitle(getString(R.string.pref_gdpr_dialog_title));
                // With null listeners, the negative button only dismisses the dialog; the positive
                // button gets its own handler below.
                builder.setPositiveButton(getString(R.string.pref_gdpr_dialog_yes), null);
                builder.setNegativeButton(getString(R.string.pref_gdpr_dialog_no), null);
                builder.setMessage(getString(R.string.pref_gdpr_dialog_summary));
                //ダイアログの定義
                // Local, so the dialog and its activity are not kept after the page closes.
                final AlertDialog m_dlg = builder.show();
                // The button exists only after builder.show() has built the dialog. A View
                // listener set this way replaces the default one that would dismiss, so the
                // handler dismisses the dialog itself.
                m_dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //同意を取り消す
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putBoolean("gdpr_consent", false);
                        // apply() writes to disk in the background but updates the in-memory value
                        // at once, so later reads in this process see false.
                        editor.apply();
                        showToast(getActivity());
                        m_dlg.dismiss();
                        //about画面を閉じる
                        getActivity().finish();
                    }
                });
                // The DialogFragment takes this already-shown dialog as its own and manages its
                // lifetime from here.
                return m_dlg;
            }
        }

//      ActionBarのホームボタンで処理
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Called only because onCreate set setHasOptionsMenu(true). The up arrow enabled by
            // the activity arrives here as android.R.id.home.
            switch (item.getItemId()) {
                case android.R.id.home:
                    getActivity().finish();
                    return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

}
