/*
 * Builds a settings screen from the pref XML resource and connects its entries. Some entries open
 * other activities or a market details page, two open multi-choice dialogs, and two open custom
 * dialogs for latitude and longitude. Values from those dialogs go to the SharedPreferences file
 * named "pref", while list and checkbox values are read from the default shared preferences.
 * onResume fills every list summary and registers the fragment as change listener, onPause
 * unregisters it, and onSharedPreferenceChanged refreshes summaries in between. Under the ja_JP
 * locale the prefecture list gets an extra summary line and is enabled only while the
 * moonrise/moonset checkbox is unchecked.
 */
package com.TalveNix;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.TalveNix.DB.DBprefActivity_v11;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Serves as its own change listener, and every handler here looks preferences up through
 * getPreferenceScreen(), so all of them assume addPreferencesFromResource in onCreate has already
 * run.
 */
public class PrefFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    @SuppressLint("InflateParams")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Click listeners are attached once here, and the latitude and longitude summaries are
        // computed here from stored values; after that only the OK handlers of their dialogs
        // change those summaries.
        super.onCreate(savedInstanceState);

        // Must come first, since each findPreference below returns null for a key missing from the
        // loaded XML and the following setOnPreferenceClickListener call would then throw.
        addPreferencesFromResource(R.xml.pref);

        // 日本語(ja)に設定されている場合、都道府県を表示
        if (Locale.JAPAN.equals(Locale.getDefault())) {
            // Locale.JAPAN is ja_JP, so a plain ja locale or ja with another region skips this
            // step.
            changeCheckbox_prefecture();
        }

        // "アプリの情報"が選択されたとき
        PreferenceScreen prefscreen = (PreferenceScreen) findPreference("prefkey_about");
        prefscreen.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), AboutPageActivity_v11.class);
                startActivity(intent);
                // Returning false leaves the click unconsumed, so the framework's own click
                // handling still runs after the activity is started; every click listener in this
                // method returns false the same way.
                return false;
            }
        });

        //「パターン色」が選択されたとき
        PreferenceScreen prefscreen_colorpicker = (PreferenceScreen) findPreference("prefkey_colorpicker");
        prefscreen_colorpicker.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), ColorPicker.class);
                startActivity(intent);
                return false;
            }
        });

        //「メモ設定」が選択されたとき
        PreferenceScreen prefscreen_memopref = (PreferenceScreen) findPreference("prefkey_memopref");
        prefscreen_memopref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), DBprefActivity_v11.class);
                startActivity(intent);
                return false;
            }
        });

        //「選択アラート」が選択されたとき
        PreferenceScreen prefscreen_notify = (PreferenceScreen) findPreference("prefkey_notify");
        prefscreen_notify.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // Item order fixes the key suffix: index 0 to 3 is stored as notify_on0 to
                // notify_on3, so reordering this array would remap choices already saved.
                final CharSequence[] items = {
                        getString(R.string.newmoon2),
                        getString(R.string.firstquarter2),
                        getString(R.string.fullmoon2),
                        getString(R.string.lastquarter2)
                };
                SharedPreferences pref = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
                // Starting states come from the "pref" file, each false when never saved; the same
                // array is handed to the dialog and then edited by the listener below as the
                // working copy.
                final boolean checkedItems[] = {
                        pref.getBoolean("notify_on0", false),
                        pref.getBoolean("notify_on1", false),
                        pref.getBoolean("notify_on2", false),
                        pref.getBoolean("notify_on3", false)
                };
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.pref_notify_title))
                        .setMultiChoiceItems(items, checkedItems,
                                new DialogInterface.OnMultiChoiceClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                        // Only the local array changes here; nothing is stored
                                        // until OK, so closing the dialog any other way keeps the
                                        // saved flags.
                                        checkedItems[which] = isChecked;
                                    }
                                })
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Every flag is rewritten, checked or not, so the stored
                                        // set matches the dialog; e.g. checked
                                        // {true,false,true,false} writes notify_on0=true,
                                        // notify_on1=false, notify_on2=true, notify_on3=false.
                                        for (int i = 0; i < items.length; i++) {
                                            if (checkedItems[i]) {
                                                SharedPreferences pref = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
                                                SharedPreferences.Editor editor = pref.edit();
                                                editor.putBoolean("notify_on" + i, true);
                                                editor.apply();
                                            } else {
                                                SharedPreferences pref = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
                                                SharedPreferences.Editor editor = pref.edit();
                                                editor.putBoolean("notify_on" + i, false);
                                                editor.apply();
                                            }
                                        }

                                        // apply updates the in-memory values at once and writes to
                                        // disk in the background, so readers see the new flags as
                                        // soon as this dialog closes.
                                        dialog.cancel();
                                    }
                                }
                        )
                        .show();

                return false;
            }
        });

        //「表示項目」が選択されたとき
        PreferenceScreen prefscreen_dispitem = (PreferenceScreen) findPreference("prefkey_dispitem");
        prefscreen_dispitem.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // Same scheme as the alert dialog, with three items stored under disp_item0 to
                // disp_item2.
                final CharSequence[] items = {
                        getString(R.string.disp_age),
                        getString(R.string.disp_phasename),
                        getString(R.string.disp_fullmoontime)
                };
                SharedPreferences pref = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
                // Unlike the alert flags, each display item counts as checked when it was never
                // saved.
                final boolean checkedItems[] = {
                        pref.getBoolean("disp_item0", true),
                        pref.getBoolean("disp_item1", true),
                        pref.getBoolean("disp_item2", true)
                };
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.pref_dispitem_title))
                        .setMultiChoiceItems(items, checkedItems,
                                new DialogInterface.OnMultiChoiceClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                        checkedItems[which] = isChecked;
                                    }
                                })
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Writes all three flags back; e.g. unchecking only the
                                        // phase name leaves disp_item0=true, disp_item1=false,
                                        // disp_item2=true.
                                        for (int i = 0; i < items.length; i++) {
                                            if (checkedItems[i]) {
                                                SharedPreferences pref = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
                                                SharedPreferences.Editor editor = pref.edit();
                                                editor.putBoolean("disp_item" + i, true);
                                                editor.apply();
                                            } else {
                                                SharedPreferences pref = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
                                                SharedPreferences.Editor editor = pref.edit();
                                                editor.putBoolean("disp_item" + i, false);
                                                editor.apply();
                                            }
                                        }

                                        dialog.cancel();
                                    }
                                }
                        )
                        .show();
                return false;
            }
        });

        //「新しいアプリ」が選択されたとき
        PreferenceScreen prefscreen_newapp = (PreferenceScreen) findPreference("prefkey_newapp");
        prefscreen_newapp.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens a store details page for the given application id through a market: URI;
                // startActivity throws ActivityNotFoundException when no installed app handles
                // that scheme.
                Uri uri = Uri.parse("market://details?id=com.example.simplemoonphasecalendar");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);

                return false;
            }
        });

        //「関連アプリ」が選択されたとき
        PreferenceScreen prefscreen_relationapp = (PreferenceScreen) findPreference("prefkey_relationapp");
        prefscreen_relationapp.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Same pattern as the entry above, for a different application id.
                Uri uri = Uri.parse("market://details?id=com.example.simplevocmooncalendar2");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                return false;
            }
        });

        // "緯度を選択"が選択されたとき
        final PreferenceScreen prefscreen_lat = (PreferenceScreen) findPreference("prefkey_lat");
        // The same "pref" file the latitude and longitude dialogs write to, read once here to
        // build the initial summaries.
        final SharedPreferences pref_send_app = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
        // lat_North defaults to true, so a direction that was never set shows as N.
        final boolean bln_south_north = pref_send_app.getBoolean("lat_North", true);
        final String lat_isNorth;
        lat_isNorth = (bln_south_north) ? "N" : "S";
        String lat_value = pref_send_app.getString("lat_value", "");
        // The summary is replaced only when a latitude was saved before, otherwise the XML summary
        // stays; e.g. lat_value "35.6" with lat_North true gives "35.6 N".
        if (lat_value != null && !(lat_value.equals("")))
            prefscreen_lat.setSummary(lat_value + " " + lat_isNorth);

        prefscreen_lat.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // ダイアログを生成
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                // カスタムビュー
                LayoutInflater factory = LayoutInflater.from(getActivity());
                View view = factory.inflate(R.layout.customdialog_lat,
                        getActivity().findViewById(R.id.layout_root_lat));
                final Button button_lat = view.findViewById(R.id.button_lat);
                final EditText edit_lat = view.findViewById(R.id.editText_lat);

                // 値を挿入
                SharedPreferences pref_lat = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
                // The field shows the saved text exactly as stored, empty when nothing was saved.
                edit_lat.setText(pref_lat.getString("lat_value", ""));

                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // hemisphere comes from the default shared preferences, not the "pref" file, and
                // is "1" when unset.
                String str_hemisphere = pref.getString("hemisphere", "1");
                boolean bln_hemisphere = false;
                // The hemisphere only picks the default for lat_North; a stored lat_North always
                // wins. Example: nothing stored and hemisphere "2" gives false and the button
                // shows S, while hemisphere "1" gives true and N.
                if (str_hemisphere != null) {
                    if (str_hemisphere.equals("1")) {
                        bln_hemisphere = pref_lat.getBoolean("lat_North", true);
                    } else {
                        bln_hemisphere = pref_lat.getBoolean("lat_North", false);
                    }
                }
                SharedPreferences.Editor editor = pref_lat.edit();
                // Writing the value back makes lat_North exist from now on, so later openings take
                // it from storage rather than from the hemisphere setting, and the toggle below
                // can rely on the key being present.
                editor.putBoolean("lat_North", bln_hemisphere);
                editor.apply();
                button_lat.setText((bln_hemisphere) ? "N" : "S");
                button_lat.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        SharedPreferences pref_lat = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);

                        // Each tap flips lat_North in storage at once, so the new direction
                        // persists even when the dialog is then cancelled; the true default only
                        // matters if the key were missing.
                        boolean bln_south_north = pref_lat.getBoolean("lat_North", true);

                        SharedPreferences.Editor editor = pref_lat.edit();
                        if (bln_south_north) {
                            editor.putBoolean("lat_North", false);
                            editor.apply();
                            button_lat.setText("S");
                        } else {
                            editor.putBoolean("lat_North", true);
                            editor.apply();
                            button_lat.setText("N");
                        }
                    }
                });

                // OKボタンを表示
                builder.setTitle(getString(R.string.pref_lat_title));
                // A null listener is given here because a builder listener would close the dialog
                // on every tap; the real handler is attached after show(), since getButton returns
                // a button only once the dialog is shown, so an out-of-range value can keep the
                // dialog open.
                builder.setPositiveButton("OK", null);
                builder.setNegativeButton(getString(R.string.cancel), null);
                // メッセージ
                builder.setMessage(getString(R.string.pref_latlong_alert, 90)
                        + "                    \u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000");
                builder.setView(view);

                // ダイアログ表示
                final AlertDialog m_dlg = builder.show();

                // OKボタンクリック時の処理
                m_dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new OnClickListener() {

                    // Three outcomes: empty text closes without saving; text whose parsed value
                    // exceeds 90, or that is not a number, shows a centred toast and keeps the
                    // dialog open; anything else is saved. Example: "95" gives 95 > 90 and the
                    // toast, while "45.5" is saved.
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onClick(View v) {

                        if (edit_lat.getText().toString().equals("")) {        // フィールドが空欄ならダイアログを抜ける
                            m_dlg.dismiss();
                        } else if (parseLatLong(edit_lat.getText().toString()) > 90) {
                            Toast toast = Toast.makeText(
                                    getActivity(),
                                    getString(R.string.pref_latlong_alert, 90),
                                    Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        } else {
                            SharedPreferences pref_lat = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = pref_lat.edit();
                            // The raw text is stored, not the parsed float, so exactly what was
                            // typed reappears in the field and the summary.
                            editor.putString("lat_value", edit_lat.getText().toString());
                            editor.apply();

                            String lat_isNorth;
                            // Read again because the toggle may have changed the direction while
                            // the dialog was open; the lat_isNorth captured in onCreate is not
                            // reused here.
                            lat_isNorth = (pref_lat.getBoolean("lat_North", true)) ? "N" : "S";

                            // E.g. "45.5" with lat_North false gives the summary "45.5 S".
                            prefscreen_lat.setSummary(edit_lat.getText().toString() + " " + lat_isNorth);

                            m_dlg.dismiss();
                        }
                    }
                });
                return false;
            }
        });

        // "経度を選択"が選択されたとき
        final PreferenceScreen prefscreen_long = (PreferenceScreen) findPreference("prefkey_long");
        // long_West defaults to true here, so a direction that was never saved shows as W in the
        // initial summary.
        final boolean bln_west_east = pref_send_app.getBoolean("long_West", true);
        final String long_isWest;
        long_isWest = (bln_west_east) ? "W" : "E";
        String long_value = pref_send_app.getString("long_value", "");
        if (long_value != null && !(long_value.equals("")))
            prefscreen_long.setSummary(pref_send_app.getString("long_value", "") + " " + long_isWest);

        prefscreen_long.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // ダイアログを生成
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                // カスタムビュー
                LayoutInflater factory = LayoutInflater.from(getActivity());
                View view = factory.inflate(R.layout.customdialog_long,
                        getActivity().findViewById(R.id.layout_root_long));
                final Button button_long = view.findViewById(R.id.button_long);
                final EditText edit_long = view.findViewById(R.id.editText_long);

                // 値を挿入
                SharedPreferences pref_long = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
                // The field shows the saved text exactly as stored, empty when nothing was saved.
                edit_long.setText(pref_long.getString("long_value", ""));
                TimeZone timeZone = TimeZone.getDefault();
                // getRawOffset is in milliseconds and ignores daylight saving; the float division
                // gives hours, e.g. 32400000 ms gives 9.0 and a zone five and a half hours ahead
                // gives 5.5.
                float timeZone_float = (float) timeZone.getRawOffset() / 3600000;
                boolean bln_west_east;
                // Dividing by 24 keeps the sign, so this is just offset > 0: zones east of UTC
                // default to E (long_West false), while UTC itself and zones west of it default to
                // W. As with latitude, a stored long_West overrides this default.
                if (timeZone_float / 24 > 0) {
                    bln_west_east = pref_long.getBoolean("long_West", false);
                } else {
                    bln_west_east = pref_long.getBoolean("long_West", true);
                }
                SharedPreferences.Editor editor = pref_long.edit();
                // Same write-back as for latitude, so after the first opening long_West always
                // exists and the time zone no longer matters.
                editor.putBoolean("long_West", bln_west_east);
                editor.apply();
                button_long.setText((bln_west_east) ? "W" : "E");
                button_long.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        SharedPreferences pref_long = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);

                        // Flips long_West in storage on each tap, so the choice persists even when
                        // the dialog is cancelled.
                        boolean bln_west_east = pref_long.getBoolean("long_West", true);

                        SharedPreferences.Editor editor = pref_long.edit();
                        if (bln_west_east) {
                            editor.putBoolean("long_West", false);
                            editor.apply();
                            button_long.setText("E");
                        } else {
                            editor.putBoolean("long_West", true);
                            editor.apply();
                            button_long.setText("W");
                        }
                    }
                });

                // OKボタンを表示
                builder.setTitle(getString(R.string.pref_long_title));
                // The positive button gets its real handler after show(), as in the latitude
                // dialog, so an invalid value keeps the dialog open.
                builder.setPositiveButton("OK", null);
                builder.setNegativeButton(getString(R.string.cancel), null);

                // メッセージ
                builder.setMessage(getString(R.string.pref_latlong_alert, 180)
                        + "                    \u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000");
                builder.setView(view);

                // ダイアログ表示
                final AlertDialog m_dlg = builder.show();

                // OKボタンクリック時の処理
                m_dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new OnClickListener() {
                    // Same validation as for latitude with 180 as the limit; e.g. "139.7" is
                    // saved, while "200" or a non-number shows the toast and keeps the dialog
                    // open.
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onClick(View v) {
                        if (edit_long.getText().toString().equals("")) {
                            m_dlg.dismiss();    // フィールドが空欄ならダイアログを抜ける
                        } else if (parseLatLong(edit_long.getText().toString()) > 180) {
                            Toast toast = Toast.makeText(
                                    getActivity(),
                                    getString(R.string.pref_latlong_alert, 180),
                                    Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        } else {
                            SharedPreferences pref_long = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = pref_long.edit();
                            editor.putString("long_value", edit_long.getText().toString());
                            editor.apply();

                            String long_isWest;
                            // Read again so a toggle made while the dialog was open is reflected
                            // in the summary.
                            long_isWest = (pref_long.getBoolean("long_West", true)) ? "W" : "E";

                            prefscreen_long.setSummary(edit_long.getText().toString() + " " + long_isWest);

                            m_dlg.dismiss();
                        }
                    }
                });
                return false;
            }
        });


    } //onCreate


    /**
     * Returns null when "mylist" was never saved; static so callers outside this fragment need
     * only a Context.
     */
    public static String getMyList(Context context) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString("mylist", null);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }


    // 画面上の「戻る」が押されたときの動作
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the action bar's up button: it closes the hosting activity and
        // returns true to mark the item handled, while every other item goes to the superclass.
        if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //--------------------------------------------------------------------------------
    // 設定が変更されたときに呼び出される処理
    //--------------------------------------------------------------------------------
    @SuppressWarnings("deprecation")
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // 日本語(ja)に設定されている場合、都道府県を表示
        if (Locale.JAPAN.equals(Locale.getDefault())) {
            // Runs first so the prefecture list's enabled state follows the moonrise/moonset
            // checkbox as soon as that key changes.
            changeCheckbox_prefecture();
        }

        // 変更されたキーを持つPreferenceを取得する
        Preference pref = getPreferenceScreen().findPreference(key);

        // そのPreferenceがListPreferenceの場合は値を設定(summary)に、選択値を反映する
        if (pref instanceof ListPreference) {
            // Any list preference gets its visible entry as summary; getEntry is null when the
            // stored value matches no entry, and then the summary is cleared. A key of a non-list
            // preference, or one not on this screen, skips this block.
            ListPreference listPref = (ListPreference) pref;
            CharSequence summary = listPref.getEntry();
            if (summary == null) {
                listPref.setSummary("");
            } else {
                listPref.setSummary(summary);
            }
        }
        // nameshow is rebuilt on every change, whatever key changed, with an extra explanatory
        // line; when the key is nameshow this overwrites the plain summary set just above.
        ListPreference listPref2 = (ListPreference) getPreferenceScreen().findPreference("nameshow");
        CharSequence summary2 = listPref2.getEntry();
        if (summary2 == null) {
            listPref2.setSummary("");
        } else {
            listPref2.setSummary(summary2 + "\n" + getString(R.string.setting4_dialogsummary));
        }

        // 日本語(ja)に設定されている場合、都道府県を表示
        if (Locale.JAPAN.equals(Locale.getDefault())) {
            // Same for the prefecture list under ja_JP, overwriting the plain entry set above when
            // the prefecture itself changed.
            ListPreference listPrefpref = (ListPreference) getPreferenceScreen().findPreference("prefkey_prefecture");
            CharSequence summary = listPrefpref.getEntry();
            if (summary == null) {
                listPrefpref.setSummary("");
            } else {
                listPrefpref.setSummary(summary + "\n" + getString(R.string.setting2_prefecture_summary));
            }
        }
    }

    /**
     * Registration here is undone in onPause, so changes are tracked only while the fragment is
     * resumed; summaries are filled here because the listener reacts only to later changes, not to
     * values already stored.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        // サマリーに選択された状態を表示させます
        ListPreference listPref = (ListPreference) getPreferenceScreen().findPreference("pref_general");
        ListPreference listPref_hemisphere = (ListPreference) getPreferenceScreen().findPreference("hemisphere");
        ListPreference listPref_dst = (ListPreference) getPreferenceScreen().findPreference("prefkey_dst");
        ListPreference listPref_mylist = (ListPreference) getPreferenceScreen().findPreference("mylist");
        ListPreference listPref_ageshow = (ListPreference) getPreferenceScreen().findPreference("ageshow");
        ListPreference listPref_nameshow = (ListPreference) getPreferenceScreen().findPreference("nameshow");
        ListPreference listPref_bgbrightness = (ListPreference) getPreferenceScreen().findPreference("prefkey_bgbrightness");
        ListPreference listPref_startdayofweek = (ListPreference) getPreferenceScreen().findPreference("prefkey_startdayofweek");
        // getEntry gives the label of the stored value, or null when none matches, and each null
        // becomes an empty summary.
        CharSequence summary = listPref.getEntry();
        CharSequence summary_hemisphere = listPref_hemisphere.getEntry();
        CharSequence summary_dst = listPref_dst.getEntry();
        CharSequence summary_mylist = listPref_mylist.getEntry();
        CharSequence summary_ageshow = listPref_ageshow.getEntry();
        CharSequence summary_nameshow = listPref_nameshow.getEntry();
        CharSequence summary_bgbrightness = listPref_bgbrightness.getEntry();
        CharSequence summary_startdayofweek = listPref_startdayofweek.getEntry();
        if (summary == null) {
            listPref.setSummary("");                              // 設定が未選択の場合は、空にする
        } else {
            listPref.setSummary(summary);     // 選択部分を表示する
        }
        if (summary_hemisphere == null) {
            listPref_hemisphere.setSummary("");
        } else {
            listPref_hemisphere.setSummary(summary_hemisphere);
        }
        if (summary_dst == null) {
            listPref_dst.setSummary("");
        } else {
            listPref_dst.setSummary(summary_dst);
        }
        if (summary_mylist == null) {
            listPref_mylist.setSummary("");
        } else {
            listPref_mylist.setSummary(summary_mylist);
        }
        if (summary_ageshow == null) {
            listPref_ageshow.setSummary("");
        } else {
            listPref_ageshow.setSummary(summary_ageshow);
        }
        if (summary_nameshow == null) {
            listPref_nameshow.setSummary("");
        } else {
            // nameshow and the prefecture list get the same extra line as in
            // onSharedPreferenceChanged, so both places must change together.
            listPref_nameshow.setSummary(summary_nameshow + "\n" + getString(R.string.setting4_dialogsummary));
        }
        if (summary_bgbrightness == null) {
            listPref_bgbrightness.setSummary("");
        } else {
            listPref_bgbrightness.setSummary(summary_bgbrightness);
        }
        if (summary_startdayofweek == null) {
            listPref_startdayofweek.setSummary("");
        } else {
            listPref_startdayofweek.setSummary(summary_startdayofweek);
        }

        // 日本語(ja)に設定されている場合、都道府県を表示
        if (Locale.JAPAN.equals(Locale.getDefault())) {
            ListPreference listPref2 = (ListPreference) getPreferenceScreen().findPreference("prefkey_prefecture");
            CharSequence summary2 = listPref2.getEntry();
            if (summary2 == null) {
                listPref2.setSummary("");
            } else {
                listPref2.setSummary(summary2 + "\n" + getString(R.string.setting2_prefecture_summary));
            }
        }

        //チェックボックスの初期化
        CheckBoxPreference widgetshadowPref = (CheckBoxPreference) getPreferenceScreen().findPreference("prefkey_widgetshadow");
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Re-read from the default shared preferences on every resume, false when never saved.
        widgetshadowPref.setChecked(pref.getBoolean("prefkey_widgetshadow", false));

    } // onResume

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so no change callbacks arrive while the
        // fragment is paused.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Both lookups assume the two keys exist in the loaded XML, and the callers here invoke this
     * only under ja_JP. Example: with the moonrise/moonset display checked, the prefecture list is
     * disabled, and unchecking it enables the list again.
     */
    public void changeCheckbox_prefecture() {
        CheckBoxPreference moonriseset = (CheckBoxPreference) getPreferenceScreen().findPreference("prefkey_dispmoonriseset");
        ListPreference pref_prefecture = (ListPreference) getPreferenceScreen().findPreference("prefkey_prefecture");
        if (moonriseset.isChecked()) {
            pref_prefecture.setEnabled(false);
        } else {
            pref_prefecture.setEnabled(true);
        }
    }

    /**
     * A value that is not a number, such as a lone ".", counts as out of range, so the dialogs
     * show their range message for it.
     */
    private static float parseLatLong(String value) {
        try {
            // Float.parseFloat ignores surrounding whitespace and accepts exponent forms, so " 45
            // " gives 45 and "1e2" gives 100, which exceeds the latitude limit.
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return Float.POSITIVE_INFINITY;
        }
    }

    @Override
    public void onDestroy() {
        // Only delegates to the superclass, because the change listener has already been removed
        // in onPause.
        super.onDestroy();
    }


} // PrefFragment
