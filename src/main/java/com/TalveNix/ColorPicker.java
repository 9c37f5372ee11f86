/*
 * Lets the user pick a tint color, its transparency and a blend mode, and previews the result on
 * two images. Sliders, ±3 step buttons, presets and a hex-code dialog all edit the shared static
 * hsv array and alpha, then call colorFilter. colorFilter stores the working color in the "pref"
 * file, redraws both previews and calls displayValue to push hsv and alpha back onto the sliders.
 * Working values live under filtercolor, filteralpha and filtermode, and committed values under
 * the same keys with an _apply suffix. onCreate copies committed values into the working ones,
 * button_click_back restores them, and button_click_ok copies working to committed and closes.
 */
package com.TalveNix;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

public class ColorPicker extends Activity {
    /**
     * Preset colors chosen in button_click_preset: setColor uses set_screen when filtermode is 0
     * (screen) and set otherwise (overlay).
     */
    static int set, set_screen;
    /**
     * Transparency from 0 to 255, shared by the sliders, step buttons and colorFilter; being
     * static, it keeps its value across instances in the same process.
     */
    static int alpha;
    /**
     * Free memory in MiB, measured in onCreate; onClickCheckBox_glow enables glow only when this
     * is above 40.
     */
    static int memory;
    /**
     * Current color as hue in degrees, with saturation and brightness from 0 to 1, as
     * Color.colorToHSV and HSVToColor use it; every edit path writes here before redrawing.
     */
    static float[] hsv = new float[3];
    SeekBar sb1, sb2, sb3, sb4;
    TextView text1, text2, text3, text4;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.colorpicker);
        // Working and committed filter values come from the private "pref" file, while widget
        // shadow, image quality and hemisphere come from the default preferences.
        SharedPreferences settings = getSharedPreferences("pref", Context.MODE_PRIVATE);
        boolean rwdflg_widgetTrial = settings.getBoolean("rwdflg_widgetTrial", false);

        Button button_apply = findViewById(R.id.btn_apply);
        if (rwdflg_widgetTrial) {
            button_apply.setText(getString(R.string.apply_trial));
            button_apply.setBackground(getResources().getDrawable(R.drawable.button_rwd));
        }

        // If the service is missing, availMem stays 0, so memory is 0 and glow will be refused;
        // 512 MiB free gives 536870912 / 1024 / 1024 = 512.
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        MemoryInfo memoryInfo = new MemoryInfo();
        if (am != null) {
            am.getMemoryInfo(memoryInfo);
        }
        memory = (int) (memoryInfo.availMem / 1024L / 1024L);

        sb1 = findViewById(R.id.SeekBar1);
        sb2 = findViewById(R.id.SeekBar2);
        sb3 = findViewById(R.id.SeekBar3);
        sb4 = findViewById(R.id.SeekBar4);
        text1 = findViewById(R.id.TextView1);
        text2 = findViewById(R.id.TextView2);
        text3 = findViewById(R.id.TextView3);
        text4 = findViewById(R.id.TextView4);

        // Starts from the committed values; the mode is copied into the working key because
        // setDrawingModeName and colorFilter read filtermode.
        int color = settings.getInt("filtercolor_apply", 0xFF818181);
        alpha = settings.getInt("filteralpha_apply", 255);
        int mode = settings.getInt("filtermode_apply", 1);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("filtermode", mode);
        editor.apply();

        boolean savedcheck = settings.getBoolean("glow_flag", false);
        CheckBox checkboxGlow = findViewById(R.id.checkbox_glow);
        if (savedcheck) checkboxGlow.setChecked(true);
        else checkboxGlow.setChecked(false);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        savedcheck = sp.getBoolean("prefkey_widgetshadow", false);
        CheckBox checkboxShadow = findViewById(R.id.checkbox_shadow);
        if (savedcheck) checkboxShadow.setChecked(true);
        else checkboxShadow.setChecked(false);

        // Runs after the mode copy above, so the label shows the committed mode.
        setDrawingModeName();

        // colorFilter runs before hsv is loaded, so its own displayValue call may show stale
        // values; the two lines after it set the sliders from the committed color. The listeners
        // are attached only after this, so these setProgress calls don't run them.
        colorFilter(color, alpha);
        Color.colorToHSV(color, hsv);
        displayValue();

        sb1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Progress is the hue in whole degrees. These listeners also run for setProgress
                // calls made by displayValue, so they can write the slider's whole-number value
                // back into hsv and redraw.
                int i = seekBar.getProgress();
                text1.setText(String.format("%s: %s", getString(R.string.hue), String.valueOf(i)));
                hsv[0] = i;
                int color = Color.HSVToColor(hsv);
                colorFilter(color, alpha);
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
            }
        });

        sb2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                float p = seekBar.getProgress();
                // Progress from 0 to 100 maps to saturation from 0 to 1, e.g. 45 gives 0.45.
                float per = p / 100;
                String txt = getString(R.string.saturation) + ": " + sb2.getProgress();
                text2.setText(txt);
                hsv[1] = per;
                int color = Color.HSVToColor(hsv);
                colorFilter(color, alpha);
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
            }
        });

        sb3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                float p = seekBar.getProgress();
                float per = p / 100;
                String txt = getString(R.string.brightness) + ": " + sb3.getProgress();
                text3.setText(txt);
                hsv[2] = per;
                int color = Color.HSVToColor(hsv);
                colorFilter(color, alpha);
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
            }
        });

        sb4.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Progress is used directly as the 0 to 255 alpha; hue, saturation and brightness
                // stay as they are.
                alpha = seekBar.getProgress();
                String txt = getString(R.string.transparency) + ": " + sb4.getProgress();
                text4.setText(txt);
                int color = Color.HSVToColor(hsv);
                colorFilter(color, alpha);
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
            }
        });
    }

    /**
     * Step buttons move a value by 3, clamp it at the end of its range and redraw. The slider
     * itself follows through colorFilter's displayValue call. Example: hue progress 100 gives 97,
     * and progress 2 gives 0.
     */
    public void button_click_sb1_minus(View v) {
        SeekBar sb = findViewById(R.id.SeekBar1);
        int progress = sb.getProgress();
        if (progress > 3) {
            hsv[0] = progress - 3;
        } else hsv[0] = 0;
        colorFilter(Color.HSVToColor(hsv), alpha);
    }

    /**
     * Progress 200 gives 203; progress 358 or more gives 360.
     */
    public void button_click_sb1_plus(View v) {
        SeekBar sb = findViewById(R.id.SeekBar1);
        int progress = sb.getProgress();
        if (progress < 358) {
            hsv[0] = progress + 3;
        } else hsv[0] = 360;
        colorFilter(Color.HSVToColor(hsv), alpha);
    }

    /**
     * Saturation steps in slider percent: progress 50 gives (50 - 3) / 100 = 0.47, and progress 2
     * or less gives 0.
     */
    public void button_click_sb2_minus(View v) {
        SeekBar sb = findViewById(R.id.SeekBar2);
        int progress = sb.getProgress();
        if (progress > 2) {
            hsv[1] = (progress - 3) / 100F;
        } else hsv[1] = 0;
        colorFilter(Color.HSVToColor(hsv), alpha);
    }

    /**
     * Progress 97 gives 1.00; progress 98 or more clamps to 1.
     */
    public void button_click_sb2_plus(View v) {
        SeekBar sb = findViewById(R.id.SeekBar2);
        int progress = sb.getProgress();
        if (progress < 98) {
            hsv[1] = (progress + 3) / 100F;
        } else hsv[1] = 1;
        colorFilter(Color.HSVToColor(hsv), alpha);
    }

    /**
     * Same rule as saturation: progress 40 gives brightness 0.37.
     */
    public void button_click_sb3_minus(View v) {
        SeekBar sb = findViewById(R.id.SeekBar3);
        int progress = sb.getProgress();
        if (progress > 2) {
            hsv[2] = (progress - 3) / 100F;
        } else hsv[2] = 0;
        colorFilter(Color.HSVToColor(hsv), alpha);
    }

    public void button_click_sb3_plus(View v) {
        SeekBar sb = findViewById(R.id.SeekBar3);
        int progress = sb.getProgress();
        if (progress < 98) {
            hsv[2] = (progress + 3) / 100F;
        } else hsv[2] = 1;
        colorFilter(Color.HSVToColor(hsv), alpha);
    }

    /**
     * Alpha steps in raw 0 to 255 units: progress 10 gives 7, and progress 2 or less gives 0.
     */
    public void button_click_sb4_minus(View v) {
        SeekBar sb = findViewById(R.id.SeekBar4);
        int progress = sb.getProgress();
        if (progress > 2) {
            alpha = progress - 3;
        } else alpha = 0;
        colorFilter(Color.HSVToColor(hsv), alpha);
    }

    public void button_click_sb4_plus(View v) {
        SeekBar sb = findViewById(R.id.SeekBar4);
        int progress = sb.getProgress();
        if (progress < 255) {
            alpha = progress + 3;
        } else alpha = 255;
        colorFilter(Color.HSVToColor(hsv), alpha);
    }

    /**
     * Lists four fixed presets plus hex entry. The mode is read once when the dialog opens, and
     * each preset then picks its screen or overlay color for that mode. Choosing any item first
     * resets alpha to 255.
     */
    public void button_click_preset(View v) {
        SharedPreferences settings = getSharedPreferences("pref", Context.MODE_PRIVATE);
        final int mode = settings.getInt("filtermode", 0);
        CharSequence[] items = {getString(R.string.default_color), getString(R.string.blue), getString(R.string.yellow), getString(R.string.red), getString(R.string.input_colorcode)};
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.preset)).setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alpha = 255;
                switch (which) {
                    case 0:
                        set = 0xFF818181;
                        set_screen = 0xFF000000;
                        setColor(mode);
                        break;
                    case 1:
                        set = 0xFF406080;
                        set_screen = 0xFF001A33;
                        setColor(mode);
                        break;
                    case 2:
                        set = 0xFF807540;
                        set_screen = 0xFF332B00;
                        setColor(mode);
                        break;
                    case 3:
                        set = 0xFF804540;
                        set_screen = 0xFF330400;
                        setColor(mode);
                        break;
                    // Opens the hex-code dialog, which applies its own color when confirmed.
                    case 4:
                        directColorCode();
                }
                dialog.dismiss();
            }
        })
                .setPositiveButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                .show();
    }

    /**
     * Loads the preset into hsv before drawing, so the sliders that colorFilter updates through
     * displayValue match the chosen color.
     */
    public void setColor(int mode) {
        if (mode == 0) {
            Color.colorToHSV(set_screen, hsv);
            colorFilter(set_screen, alpha);
        } else {
            Color.colorToHSV(set, hsv);
            colorFilter(set, alpha);
        }
    }

    /**
     * Flips the working mode between 0 (screen) and 1 (overlay). The label is set here to the new
     * mode's name rather than through setDrawingModeName. The preview is then redrawn from the
     * stored working color, so only the blend changes.
     */
    public void button_click_mode(View v) {

        SharedPreferences settings = getSharedPreferences("pref", Context.MODE_PRIVATE);
        int val = settings.getInt("filtermode", 1);
        int mode;
        TextView textView = findViewById(R.id.TextView_drawingmode);
        if (val == 0) {
            textView.setText(getString(R.string.overlay));
            mode = 1;
        } else {
            textView.setText(getString(R.string.screen));
            mode = 0;
        }

        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("filtermode", mode);
        editor.apply();

        // colorFilter reads filtermode from preferences; apply above updates the in-memory values
        // at once, so the redraw uses the new mode.
        int color = settings.getInt("filtercolor", 0xFF818181);
        colorFilter(color, alpha);
    }

    /**
     * A missing key reads as 1, which shows the overlay name.
     */
    public void setDrawingModeName() {
        SharedPreferences settings = getSharedPreferences("pref", Context.MODE_PRIVATE);
        int val = settings.getInt("filtermode", 1);
        TextView textView = findViewById(R.id.TextView_drawingmode);
        if (val == 0) textView.setText(getString(R.string.screen));
        else textView.setText(getString(R.string.overlay));
    }

    /**
     * Discards edits: copies the committed mode into the working key, redraws with the committed
     * color and alpha, and moves the sliders to match.
     */
    public void button_click_back(View v) {
        SharedPreferences settings = getSharedPreferences("pref", Context.MODE_PRIVATE);
        int color = settings.getInt("filtercolor_apply", 0xFF818181);
        int alphaApply = settings.getInt("filteralpha_apply", 255);
        int mode = settings.getInt("filtermode_apply", 1);

        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("filtermode", mode);
        editor.apply();
        setDrawingModeName();

        colorFilter(color, alphaApply);
        Color.colorToHSV(color, hsv);

        // Converts to slider units, truncating fractions: saturation 0.506 becomes 50.
        int h = (int) hsv[0];
        int s = (int) (hsv[1] * 100);
        int br = (int) (hsv[2] * 100);

        SeekBar sb1 = findViewById(R.id.SeekBar1);
        SeekBar sb2 = findViewById(R.id.SeekBar2);
        SeekBar sb3 = findViewById(R.id.SeekBar3);
        SeekBar sb4 = findViewById(R.id.SeekBar4);

        // These setProgress calls can run the slider listeners, which store the values into hsv
        // and alpha and redraw.
        sb1.setProgress(h);
        sb2.setProgress(s);
        sb3.setProgress(br);
        sb4.setProgress(alphaApply);
    }

    /**
     * Commits the color and mode from the working keys colorFilter last wrote, and alpha from the
     * static field.
     */
    public void button_click_ok(View v) {
        SharedPreferences settings = getSharedPreferences("pref", Context.MODE_PRIVATE);
        int color = settings.getInt("filtercolor", 0xFF818181);
        int mode = settings.getInt("filtermode", 1);

        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("filtercolor_apply", color);
        editor.putInt("filteralpha_apply", alpha);
        editor.putInt("filtermode_apply", mode);
        editor.apply();

        this.finish();
    }

    /**
     * Glow needs extra bitmaps, so it is allowed only with more than 40 MiB free. Otherwise a
     * dialog explains why, its OK button switches the working mode to screen (0), and the box is
     * unchecked without saving glow_flag.
     */
    public void onClickCheckBox_glow(View v) {
        boolean onoff = ((CheckBox) v).isChecked();
        final SharedPreferences settings = getSharedPreferences("pref", Context.MODE_PRIVATE);

        if (memory > 40) {
            int color = settings.getInt("filtercolor", 0xFF818181);

            if (onoff) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("glow_flag", true);
                editor.apply();
            } else {
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("glow_flag", false);
                editor.apply();
            }
            // Redraws so the preview gains or drops the glow.
            colorFilter(color, alpha);
        } else {
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.message_tolowmemory))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putInt("filtermode", 0);
                            editor.apply();
                            setDrawingModeName();
                            dialog.dismiss();
                        }
                    })
                    .show();
            CheckBox checkboxGlow = findViewById(R.id.checkbox_glow);
            checkboxGlow.setChecked(false);
        }
    }

    /**
     * The shadow flag lives in the default preferences, where colorFilter reads it to choose the
     * h9 images over the p9 ones.
     */
    public void onClickCheckBox_shadow(View v) {
        boolean onoff = ((CheckBox) v).isChecked();
        SharedPreferences settings = getSharedPreferences("pref", Context.MODE_PRIVATE);
        int color = settings.getInt("filtercolor", 0xFF818181);

        SharedPreferences cb = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = cb.edit();
        if (onoff) {
            editor.putBoolean("prefkey_widgetshadow", true);
            // The working mode lives in "pref", where setDrawingModeName and colorFilter read it.
            settings.edit().putInt("filtermode", 0).apply();
        } else {
            editor.putBoolean("prefkey_widgetshadow", false);
        }
        editor.apply();
        setDrawingModeName();
        colorFilter(color, alpha);
    }

    /**
     * Saves color and alpha as working values, labels the hex code and redraws a small preview and
     * a large one. Each preview is a base image scaled to 294 px, optionally rotated, with an
     * optional glow drawn under a tinted copy. Any OutOfMemoryError while decoding or drawing is
     * caught and reported in a dialog.
     */
    public void colorFilter(int color, int alpha) {
        try {
            SharedPreferences settings = getSharedPreferences("pref", Context.MODE_PRIVATE);
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            int modeval = settings.getInt("filtermode", 1);

            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("filtercolor", color);
            editor.putInt("filteralpha", alpha);
            editor.apply();
            TextView textView = findViewById(R.id.TextView_color);

            // show the preset codes instead of their HSV round-trip values
            String colcode = Integer.toHexString(color).substring(2);
            if (colcode.equals("3f6080")) colcode = "406080";
            if (colcode.equals("80743f")) colcode = "807540";
            if (colcode.equals("80443f")) colcode = "804540";

            String colorview = getString(R.string.colorcode) + ": #" + colcode;
            textView.setText(colorview);

            boolean flag = settings.getBoolean("glow_flag", false);
            boolean widgetShadow = pref.getBoolean("prefkey_widgetshadow", false);
            boolean highImage = pref.getBoolean("prefkey_highimage", false);

            // Rebuilds the color with the given alpha in its top byte: 0xFF406080 with alpha 128
            // gives "80" + "406080", parsed as 0x80406080. Parsing as a long lets values at or
            // above 0x80000000 fit before the cast back to int.
            String color_str = Integer.toHexString(color).substring(2);
            String alpha_color = Integer.toHexString(alpha);
            color = (int) Long.parseLong(alpha_color + color_str, 16);

            Bitmap bitmap1, bitmap2;
            // prefkey_highimage selects the x-suffixed images; otherwise the l-suffixed ones are
            // used.
            int p9xsmall = R.drawable.p9x;
            int h9xgs = R.drawable.h9x;
            int p18xlarge = R.drawable.p18x;
            if (!highImage) {
                p9xsmall = R.drawable.p9l;
                h9xgs = R.drawable.h9l;
                p18xlarge = R.drawable.p18l;
            }
            // Hemisphere value 2 rotates both previews by 180 degrees; a missing key reads as "1",
            // which means no rotation.
            String hemisphere = pref.getString("hemisphere", "1");
            int d = 0;
            if (hemisphere != null) d = Integer.parseInt(hemisphere);

            if (d == 2) { //southern
                Matrix m = new Matrix();
                m.postRotate(180);
                Bitmap bfmoon;
                if (widgetShadow) {
                    bfmoon = BitmapFactory.decodeResource(getResources(), h9xgs);
                } else {
                    bfmoon = BitmapFactory.decodeResource(getResources(), p9xsmall);
                }
                Bitmap bmpmoon = Bitmap.createBitmap(bfmoon, 0, 0, bfmoon.getWidth(), bfmoon.getWidth(), m, true);
                bitmap1 = Bitmap.createScaledBitmap(bmpmoon, 294, 294, true);
            } else {
                if (widgetShadow) {
                    bitmap1 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), h9xgs), 294, 294, true);
                } else {
                    bitmap1 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), p9xsmall), 294, 294, true);
                }
            }

            Paint paint1 = new Paint();
            Paint paint2small = new Paint();
            ImageView imageView1 = findViewById(R.id.imageView);
            int[] offsetXY = new int[2];
            // The 18-pixel blur acts only through paint1: as the mask in extractAlpha when glow is
            // on, and when bitmap2 is drawn.
            BlurMaskFilter blurMaskFilter = new BlurMaskFilter(18, BlurMaskFilter.Blur.NORMAL);
            paint1.setMaskFilter(blurMaskFilter);

            // With glow, bitmap2 is a blurred alpha mask of the image, and extractAlpha writes
            // into offsetXY where to draw it so it lines up with the image. Without glow, offsetXY
            // stays 0,0 and bitmap2 is a plain copy.
            if (flag) {
                bitmap2 = bitmap1.extractAlpha(paint1, offsetXY).copy(Bitmap.Config.ARGB_8888, true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    if (!bitmap2.isPremultiplied()) bitmap2.setPremultiplied(true);
                }
            } else {
                bitmap2 = bitmap1.copy(Bitmap.Config.ARGB_8888, true);
            }
            // bitmap3 is the output; it starts as a copy of the base image.
            Bitmap bitmap3 = Bitmap.createScaledBitmap(bitmap1.copy(Bitmap.Config.ARGB_8888, true), 294, 294, true);

            Canvas canvas1 = new Canvas(bitmap3);

            // SRC_IN draws the tinted image only where the canvas already has pixels. The color
            // filter blends each pixel with the chosen color, using screen for mode 0 and overlay
            // otherwise, and setAlpha scales the result.
            paint2small.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            if (modeval == 0) {
                PorterDuffColorFilter colorFilter1 = new PorterDuffColorFilter(color, PorterDuff.Mode.SCREEN);
                paint2small.setColorFilter(colorFilter1);
            } else {
                PorterDuffColorFilter colorFilter1 = new PorterDuffColorFilter(color, PorterDuff.Mode.OVERLAY);
                paint2small.setColorFilter(colorFilter1);
            }
            paint2small.setAlpha(alpha);
            // Draws the glow or plain copy first, then the tinted image over it.
            canvas1.drawBitmap(bitmap2, offsetXY[0], offsetXY[1], paint1);

            canvas1.drawBitmap(bitmap1, 0, 0, paint2small);

            imageView1.setImageBitmap(bitmap3);

            // Repeats the steps for the large preview from the p18 image, with no shadow choice;
            // offsetXY is reused and overwritten when glow is on.
            Bitmap bitmap1large, bitmap2large;
            if (d == 2) { //southern
                Matrix m = new Matrix();
                m.postRotate(180);
                Bitmap bfmoon = BitmapFactory.decodeResource(getResources(), p18xlarge);
                Bitmap bmpmoon = Bitmap.createBitmap(bfmoon, 0, 0, bfmoon.getWidth(), bfmoon.getWidth(), m, true);
                bitmap1large = Bitmap.createScaledBitmap(bmpmoon, 294, 294, true);
            } else {
                bitmap1large = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), p18xlarge), 294, 294, true);
            }

            Paint paint1large = new Paint();
            Paint paint2large = new Paint();
            ImageView imageView1large = findViewById(R.id.imageView2);
            blurMaskFilter = new BlurMaskFilter(18, BlurMaskFilter.Blur.NORMAL);
            paint1large.setMaskFilter(blurMaskFilter);

            if (flag) {
                bitmap2large = bitmap1large.extractAlpha(paint1large, offsetXY).copy(Bitmap.Config.ARGB_8888, true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    if (!bitmap2large.isPremultiplied()) bitmap2large.setPremultiplied(true);
                }
            } else {
                bitmap2large = bitmap1large.copy(Bitmap.Config.ARGB_8888, true);
            }
            Bitmap bitmap3large = Bitmap.createScaledBitmap(bitmap1large.copy(Bitmap.Config.ARGB_8888, true), 294, 294, true);

            Canvas canvas1large = new Canvas(bitmap3large);

            paint2large.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            if (modeval == 0) {
                PorterDuffColorFilter colorFilter1 = new PorterDuffColorFilter(color, PorterDuff.Mode.SCREEN);
                paint2large.setColorFilter(colorFilter1);
            } else {
                PorterDuffColorFilter colorFilter1 = new PorterDuffColorFilter(color, PorterDuff.Mode.OVERLAY);
                paint2large.setColorFilter(colorFilter1);
            }
            paint2large.setAlpha(alpha);
            canvas1large.drawBitmap(bitmap2large, offsetXY[0], offsetXY[1], paint1large);

            canvas1large.drawBitmap(bitmap1large, 0, 0, paint2large);

            imageView1large.setImageBitmap(bitmap3large);

            // Pushes hsv and alpha onto the sliders and their labels.
            displayValue();

        } catch (java.lang.OutOfMemoryError e) {
            // The working values were saved before drawing began, so only the preview is left
            // stale.
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.message_tolowmemory2))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    /**
     * Reads a hex RGB code from a dialog. Codes shorter than 6 digits are padded on the left with
     * f, so "abc" becomes "fffabc"; the ff prefix then makes it opaque, giving 0xFFFFFABC. The
     * color goes into hsv for the sliders and is drawn with alpha 228, while the static alpha
     * keeps its value.
     */
    public void directColorCode() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.input_colorcode));
        final View cdialog = View.inflate(ColorPicker.this, R.layout.customdialog_colorcode, null);
        builder.setView(cdialog);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                EditText editText = cdialog.findViewById(R.id.editText_colorcode);
                String colorcode2 = editText.getText().toString();
                if (!colorcode2.equals("")) {
                    if (colorcode2.length() < 6 && colorcode2.length() > 0) {
                        // pad short codes on the left with 'f'
                        int r = 6 - colorcode2.length();
                        for (int i = 0; i < r; i++) {
                            colorcode2 = String.format("f%s", colorcode2);
                        }
                        colorcode2 = "ff" + colorcode2;
                        int color = (int) Long.parseLong(colorcode2, 16);
                        Color.colorToHSV(color, hsv);
                        colorFilter(color, 228);
                    } else if (colorcode2.length() == 6) {
                        colorcode2 = "ff" + colorcode2;
                        int color = (int) Long.parseLong(colorcode2, 16);
                        Color.colorToHSV(color, hsv);
                        colorFilter(color, 228);
                    }
                    // Replaces the label colorFilter set; for codes of up to 6 digits it shows the
                    // padded code without the ff prefix.
                    TextView textView = findViewById(R.id.TextView_color);
                    colorcode2 = colorcode2.substring(2);
                    textView.setText(getString(R.string.colorcode) + ": #" + colorcode2);
                }
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Reverses the listener mapping: hue truncated to whole degrees, and saturation and brightness
     * times 100, so 0.375 becomes 37. The labels read the progress back, so they show the value
     * the slider accepted.
     */
    public void displayValue() {
        sb1.setProgress((int) hsv[0]);
        sb2.setProgress((int) (hsv[1] * 100));
        sb3.setProgress((int) (hsv[2] * 100));
        sb4.setProgress(alpha);

        String t1 = getString(R.string.hue) + ": " + sb1.getProgress();
        String t2 = getString(R.string.saturation) + ": " + sb2.getProgress();
        String t3 = getString(R.string.brightness) + ": " + sb3.getProgress();
        String t4 = getString(R.string.transparency) + ": " + sb4.getProgress();
        text1.setText(t1);
        text2.setText(t2);
        text3.setText(t3);
        text4.setText(t4);
    }
}
