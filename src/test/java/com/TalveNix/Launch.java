/*
 * Finds this app's launcher activity through the package manager and starts it in Robolectric on a
 * 360 by 640 dp screen. It prints the calendar date header, then one line of padded cell texts for
 * each table row from the third child onward; collect gathers each cell's texts. After idling the
 * main looper, it draws the window's decor view into a bitmap and writes it to target/launch.png.
 */
package com.TalveNix;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as the launcher would, prints the calendar and writes target/launch.png.
 * Run with: mvn -B test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Launch {

    @Test
    public void launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.TalveNix");
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        // setPackage limits the query to this app's manifest, so the first match is its launcher
        // activity; an empty result throws IndexOutOfBoundsException here.
        Class<? extends Activity> start = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        // setup() drives create, start, postCreate, resume and visible, so the calendar views
        // exist and hold their text before they are read.
        Activity activity = Robolectric.buildActivity(start).setup().get();

        TableLayout table = activity.findViewById(R.id.calendar_table);
        System.out.println(((TextView) activity.findViewById(R.id.calendar_date)).getText());
        // Starts at child 2, so the table's first two children are never printed.
        for (int r = 2; r < table.getChildCount(); r++) {
            StringBuilder line = new StringBuilder();
            ViewGroup row = (ViewGroup) table.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                List<String> texts = new ArrayList<>();
                collect(row.getChildAt(c), texts);
                // Each cell is left-justified in 24 columns; longer text is not cut, so it pushes
                // the rest of that row to the right.
                line.append(String.format("%-24s", String.join(" ", texts)));
            }
            System.out.println(line.toString().stripTrailing());
        }

        // Runs work still posted to the main thread before the decor view's size is read;
        // createBitmap throws if the width or height is 0.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream does not create folders, so target must already exist, as it does under
        // a Maven build.
        try (FileOutputStream out = new FileOutputStream(new File("target/launch.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Depth-first in child order, with newlines turned into spaces and blank texts dropped, so
     * cells holding "12" and "Full\nmoon" give "12 Full moon".
     */
    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().replace('\n', ' ').trim();
            if (!text.isEmpty()) texts.add(text);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
