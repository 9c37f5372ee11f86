/*
 * Opens MyPrefActivity, takes the PrefFragment placed in android.R.id.content, and drives its
 * preferences through click listeners, dialogs and setValue. Results are read back from the "pref"
 * SharedPreferences, preference summaries, toasts and the intents the activity started. click()
 * calls a preference's stored listener and idles the main looper, after which the helpers take the
 * latest AlertDialog. The default Locale and TimeZone are JVM-wide and two tests change them, so
 * they are saved when the test instance is built and restored after each test.
 */
package com.TalveNix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * JUnit builds a new instance for each test method, so these hold the defaults seen just
     * before that test runs.
     */
    private final Locale locale = Locale.getDefault();
    private final TimeZone zone = TimeZone.getDefault();
    private MyPrefActivity activity;

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
        TimeZone.setDefault(zone);
    }

    private PrefFragment open() {
        activity = Robolectric.buildActivity(MyPrefActivity.class).setup().get();
        // Throws ClassCastException if the fragment in android.R.id.content is not a PrefFragment.
        return (PrefFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static void click(PrefFragment f, String key) {
        Preference p = f.findPreference(key);
        // Calls the listener itself rather than the preference's click handling; a preference with
        // no listener gives a NullPointerException.
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences pref() {
        return activity.getSharedPreferences("pref", Context.MODE_PRIVATE);
    }

    @Test
    public void listSummariesFollowTheChosenEntries() {
        PrefFragment f = open();
        ListPreference hemisphere = (ListPreference) f.findPreference("hemisphere");
        // The expected summaries are the entry that matches the current value, e.g. value "2"
        // gives "Southern hemisphere".
        assertEquals("Northern hemisphere", hemisphere.getSummary().toString());
        hemisphere.setValue("2");
        assertEquals("Southern hemisphere", hemisphere.getSummary().toString());
        ListPreference mylist = (ListPreference) f.findPreference("mylist");
        mylist.setValue("3");
        assertEquals("Design 3", mylist.getSummary().toString());
        ListPreference nameshow = (ListPreference) f.findPreference("nameshow");
        nameshow.setValue("2");
        // For nameshow the summary is the entry, a newline, then a fixed string resource.
        assertEquals("Hide\n" + activity.getString(R.string.setting4_dialogsummary), nameshow.getSummary().toString());
        // a value that matches no entry clears the summary
        ListPreference ageshow = (ListPreference) f.findPreference("ageshow");
        // "9" matches no entry, so the summary is expected to be empty.
        ageshow.setValue("9");
        assertEquals("", ageshow.getSummary().toString());
    }

    private void checkFirstAndAnswer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        // Toggles the first item of the dialog's multi-choice list, then presses the given button.
        shadowOf(list).performItemClick(0);
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void notifyAndDisplayItemDialogsStoreOnOkOnly() {
        PrefFragment f = open();
        click(f, "prefkey_notify");
        // Neutral followed by dismiss must store nothing, so not even the key exists.
        checkFirstAndAnswer(DialogInterface.BUTTON_NEUTRAL);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertFalse(pref().contains("notify_on0"));

        click(f, "prefkey_notify");
        checkFirstAndAnswer(DialogInterface.BUTTON_POSITIVE);
        // With a default of true, reading false for notify_on3 shows that OK writes every item,
        // not only the toggled one.
        assertTrue(pref().getBoolean("notify_on0", false));
        assertFalse(pref().getBoolean("notify_on3", true));

        click(f, "prefkey_dispitem");
        checkFirstAndAnswer(DialogInterface.BUTTON_POSITIVE);
        // The first display item reads false after its toggle, so it started checked; disp_item2
        // is stored as true.
        assertFalse(pref().getBoolean("disp_item0", true));
        assertTrue(pref().getBoolean("disp_item2", false));
    }

    private void enter(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // One helper serves both dialogs by using whichever of the two EditTexts this dialog
        // holds.
        EditText edit = dialog.findViewById(R.id.editText_lat) != null
                ? dialog.findViewById(R.id.editText_lat) : dialog.findViewById(R.id.editText_long);
        edit.setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void latitudeDialog() {
        PrefFragment f = open();
        click(f, "prefkey_lat");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Button ns = dialog.findViewById(R.id.button_lat);
        assertEquals("N", ns.getText().toString());
        ns.performClick();
        assertEquals("S", ns.getText().toString());
        // The N/S toggle writes lat_North at once, before OK is pressed.
        assertFalse(pref().getBoolean("lat_North", true));

        // "." is not a number, so the expected toast names the limit of 90 and the dialog stays
        // open.
        enter(".");
        assertEquals(activity.getString(R.string.pref_latlong_alert, 90), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        enter("95");
        assertEquals(activity.getString(R.string.pref_latlong_alert, 90), ShadowToast.getTextOfLatestToast());
        // Two toasts, one for each rejected entry, and still nothing stored.
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(dialog.isShowing());
        assertNull(pref().getString("lat_value", null));

        enter("35.5");
        assertFalse(dialog.isShowing());
        assertEquals("35.5", pref().getString("lat_value", null));
        // The summary joins the stored value and the hemisphere letter: "35.5 S".
        assertEquals("35.5 S", f.findPreference("prefkey_lat").getSummary().toString());

        click(f, "prefkey_lat");
        // Empty input closes the dialog and keeps the stored latitude.
        enter("");
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("35.5", pref().getString("lat_value", null));
    }

    @Test
    public void longitudeDialog() {
        // UTC has offset 0, which the expected "W" default treats as not east.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        PrefFragment f = open();
        click(f, "prefkey_long");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Button we = dialog.findViewById(R.id.button_long);
        // UTC is not east of Greenwich
        assertEquals("W", we.getText().toString());
        we.performClick();
        assertEquals("E", we.getText().toString());

        enter(".");
        assertEquals(activity.getString(R.string.pref_latlong_alert, 180), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // 181 exceeds the limit of 180 and gets the same toast as ".".
        enter("181");
        assertEquals(activity.getString(R.string.pref_latlong_alert, 180), ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(dialog.isShowing());

        enter("139.7");
        assertFalse(dialog.isShowing());
        assertEquals("139.7 E", f.findPreference("prefkey_long").getSummary().toString());
    }

    @Test
    public void appLinksOpenTheMarket() {
        PrefFragment f = open();
        click(f, "prefkey_newapp");
        // Each app link should start ACTION_VIEW on a market details URI with a fixed package id.
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.example.simplemoonphasecalendar", market.getDataString());
        click(f, "prefkey_relationapp");
        assertEquals("market://details?id=com.example.simplevocmooncalendar2",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void japanesePrefectureFollowsMoonriseDisplay() {
        // With the Japanese locale the prefecture list is expected to be enabled until moonrise
        // display is checked.
        Locale.setDefault(Locale.JAPAN);
        PrefFragment f = open();
        ListPreference prefecture = (ListPreference) f.findPreference("prefkey_prefecture");
        assertTrue(prefecture.isEnabled());
        ((CheckBoxPreference) f.findPreference("prefkey_dispmoonriseset")).setChecked(true);
        assertFalse(prefecture.isEnabled());
        prefecture.setValue("2");
        // Value "2" is expected to show "Tokyo", a newline, then a fixed summary string.
        assertEquals("Tokyo\n" + activity.getString(R.string.setting2_prefecture_summary), prefecture.getSummary().toString());
    }

    @Test
    public void subScreensOpen() {
        PrefFragment f = open();
        click(f, "prefkey_about");
        assertEquals(AboutPageActivity_v11.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(f, "prefkey_colorpicker");
        assertEquals(ColorPicker.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(f, "prefkey_memopref");
        // Compared by class name string rather than a class literal.
        assertEquals("com.TalveNix.DB.DBprefActivity_v11", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
