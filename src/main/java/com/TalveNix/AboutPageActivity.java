/*
 * Builds the about page as a preference fragment. It loads the entries from an XML resource and
 * shows the installed app's version name as a summary. Tapping the policy entry opens
 * PolicyPageActivity, and the action bar home item finishes the host activity.
 */
package com.TalveNix;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.MenuItem;

public class AboutPageActivity extends PreferenceFragment
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
        // xmlを読み込む
        addPreferencesFromResource(R.xml.pref_aboutpage);

        // バージョン情報表示
        String version = "";
        PackageManager packageManager = getActivity().getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(getActivity().getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If the package lookup throws, version stays empty, so the summary is set blank and the
        // screen still opens.
        PreferenceScreen version_screen = (PreferenceScreen) findPreference("prefkey_version");
        version_screen.setSummary(version);

        // プライバシーポリシー画面遷移
        PreferenceScreen policy_screen = (PreferenceScreen) findPreference("prefkey_policy");
        policy_screen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), PolicyPageActivity.class);
                startActivity(intent);
                // Returning false leaves the click unconsumed, so the preference's own default
                // click handling still runs.
                return false;
            }
        });
	  }

    @Override
     public boolean onOptionsItemSelected(MenuItem item) {
         switch (item.getItemId()) {
             case android.R.id.home:
                 getActivity().finish();
                 return true;
         }
         return super.onOptionsItemSelected(item);
     }
}
