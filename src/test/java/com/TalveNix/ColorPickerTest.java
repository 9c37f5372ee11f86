/*
 * Robolectric tests of ColorPicker, which edits a working filter colour and mode in the "pref"
 * SharedPreferences file and copies them to the *_apply keys when OK is pressed. open() first sets
 * the free memory that ActivityManager reports, because the glow option depends on it. Helpers
 * read the colour-code and mode labels, pick an item from the preset list dialog and type a code
 * into the colour-code dialog. Native graphics mode is used so that bitmaps are really drawn.
 */
package com.TalveNix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColorPickerTest {

    /**
     * The memory info is set before the activity is built so the picker sees it; 512L << 20 is 512
     * MiB and 10L << 20 is 10 MiB.
     */
    private static ColorPicker open(long freeMemory) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.availMem = freeMemory;
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
        return Robolectric.buildActivity(ColorPicker.class).setup().get();
    }

    private static String label(ColorPicker a) {
        return ((TextView) a.findViewById(R.id.TextView_color)).getText().toString();
    }

    private static String mode(ColorPicker a) {
        return ((TextView) a.findViewById(R.id.TextView_drawingmode)).getText().toString();
    }

    private static SharedPreferences pref(Context c) {
        return c.getSharedPreferences("pref", Context.MODE_PRIVATE);
    }

    private static void preset(ColorPicker a, int item) {
        // The click handler accepts null as its view. The list item is clicked on the shown
        // dialog, and the looper is idled so the new colour reaches the labels and sliders.
        a.button_click_preset(null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void slidersPresetsModeAndOkCommit() {
        // A fresh picker starts from 0xFF818181 in Overlay mode, which back also returns to.
        ColorPicker a = open(512L << 20);
        assertEquals("Colour code: #818181", label(a));
        assertEquals("Overlay", mode(a));
        Drawable before = ((ImageView) a.findViewById(R.id.imageView)).getDrawable();

        preset(a, 1);
        assertEquals("Colour code: #406080", label(a));
        // Applying a preset must replace the preview drawable, not only recolour the old one.
        assertNotSame(before, ((ImageView) a.findViewById(R.id.imageView)).getDrawable());
        SeekBar hue = a.findViewById(R.id.SeekBar1);
        // #406080 has hue 210: blue is the largest channel, so hue = 240 + 60 * (64 - 96) / (128 -
        // 64) = 210. Each plus press on this slider adds 3.
        assertEquals(210, hue.getProgress());
        a.button_click_sb1_plus(null);
        assertEquals(213, hue.getProgress());
        a.button_click_sb4_minus(null);
        assertEquals(252, ((SeekBar) a.findViewById(R.id.SeekBar4)).getProgress());

        // Toggling the mode shows Screen and at once stores filtermode 0 in the working settings.
        a.button_click_mode(null);
        assertEquals("Screen", mode(a));
        assertEquals(0, pref(a).getInt("filtermode", 1));
        // in screen mode a preset takes its darker form
        preset(a, 1);
        assertEquals("Colour code: #001a33", label(a));

        // OK copies the working colour to filtercolor_apply, with alpha 255 and the current mode,
        // then finishes the picker.
        int working = pref(a).getInt("filtercolor", 0);
        a.findViewById(R.id.btn_apply).performClick();
        assertEquals(working, pref(a).getInt("filtercolor_apply", 0));
        assertEquals(255, pref(a).getInt("filteralpha_apply", 0));
        assertEquals(0, pref(a).getInt("filtermode_apply", 1));
        assertTrue(a.isFinishing());
    }

    @Test
    public void backRestoresTheCommittedColour() {
        ColorPicker a = open(512L << 20);
        preset(a, 1);
        assertEquals("Colour code: #406080", label(a));
        a.button_click_mode(null);
        // Back undoes both the preset and the mode change: the working colour returns to
        // 0xFF818181, and nothing is written under the apply keys.
        a.button_click_back(null);
        assertEquals("Colour code: #818181", label(a));
        assertEquals("Overlay", mode(a));
        assertEquals(0xFF818181, pref(a).getInt("filtercolor", 0));
        assertFalse(pref(a).contains("filtercolor_apply"));
    }

    /**
     * Item 4 of the preset list opens the colour-code dialog; the code is typed into it and
     * confirmed with the positive button.
     */
    private static void colourCode(ColorPicker a, String code) {
        preset(a, 4);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editText_colorcode)).setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void colourCodeIsPaddedWhenShort() {
        ColorPicker a = open(512L << 20);
        colourCode(a, "abc");
        // A three-digit code is padded at the front with 'f', so "abc" becomes "fffabc"; a
        // six-digit code is taken as it is.
        assertEquals("Colour code: #fffabc", label(a));
        colourCode(a, "123456");
        assertEquals("Colour code: #123456", label(a));
    }

    @Test
    public void glowIsRefusedOnLowMemory() {
        // At 10 MiB free, glow is refused: the box stays unchecked, glow_flag stays false and a
        // low-memory alert is shown.
        ColorPicker a = open(10L << 20);
        CheckBox glow = a.findViewById(R.id.checkbox_glow);
        glow.performClick();
        assertFalse(glow.isChecked());
        assertFalse(pref(a).getBoolean("glow_flag", false));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.message_tolowmemory), shadowOf(dialog).getMessage().toString());
        // Confirming that alert switches the picker to Screen mode and stores filtermode 0.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, pref(a).getInt("filtermode", 1));
        assertEquals("Screen", mode(a));

        // With 512 MiB free, the same click checks the box and stores glow_flag.
        a = open(512L << 20);
        glow = a.findViewById(R.id.checkbox_glow);
        glow.performClick();
        assertTrue(glow.isChecked());
        assertTrue(pref(a).getBoolean("glow_flag", false));
    }

    @Test
    public void shadowIsStoredInTheSettings() {
        ColorPicker a = open(512L << 20);
        a.findViewById(R.id.checkbox_shadow).performClick();
        // Unlike the colour keys, the shadow flag lives in the default shared preferences, under
        // prefkey_widgetshadow.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("prefkey_widgetshadow", false));
    }

    @Test
    public void trialLabelWhileATrialRuns() {
        // The trial flag is stored before the picker is built, so the apply button already shows
        // the trial label when the picker opens.
        pref(RuntimeEnvironment.getApplication()).edit().putBoolean("rwdflg_widgetTrial", true).commit();
        ColorPicker a = open(512L << 20);
        assertEquals(a.getString(R.string.apply_trial), ((TextView) a.findViewById(R.id.btn_apply)).getText().toString());
    }
}
