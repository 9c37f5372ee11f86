/*
 * Robolectric tests of the TalveNix calendar screen and of the home-screen widget it fills when it
 * closes. start() packs day one of a month into a CalendarActivityModel extra. Helpers read the
 * header, map day numbers to table cells, flatten a cell's texts and name the drawable resource in
 * a cell. Every test runs with UTC as the default zone, restored afterwards, so ages and phase
 * days don't depend on the machine. The ProviderWidgetManager shadow makes updates addressed to
 * the provider reach the widget ids that the widget tests create.
 */
package com.TalveNix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CalendarTest.ProviderWidgetManager.class)
public class CalendarTest {

    /** Robolectric's AppWidgetManager knows no update by provider: hand it on to the provider's ids. */
    @Implements(AppWidgetManager.class)
    public static class ProviderWidgetManager extends ShadowAppWidgetManager {
        /**
         * Every widget of the provider gets the same views, which closeAndGetWidget then reads
         * back for its one id through getViewFor.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    /**
     * Captured at construction, before utc() changes the default.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void utc() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * Months are 1-based here and converted to Calendar's 0-based field, e.g. start(2026, 12) sets
     * month 11; only year, month and day are set, and the time of day stays at the current clock
     * time.
     */
    private static ActivityController<TalveNix> start(int year, int month) {
        Calendar cal = Calendar.getInstance();
        cal.set(year, month - 1, 1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TalveNix.class)
                .putExtra("calendar", new CalendarActivityModel(cal));
        // setup() takes the activity through create, start, resume and visible, so the grid is
        // already built when this returns.
        return Robolectric.buildActivity(TalveNix.class, intent).setup();
    }

    private static String header(Activity a) {
        return ((TextView) a.findViewById(R.id.calendar_date)).getText().toString().trim();
    }

    /** Day number to the cell that shows it. */
    private static Map<String, ViewGroup> cells(Activity a) {
        Map<String, ViewGroup> cells = new HashMap<>();
        TableLayout table = a.findViewById(R.id.calendar_table);
        // Rows 0 and 1 of the table are not week rows, so the scan starts at 2. The day text is
        // each cell's first child, and blank cells before the 1st or after the last day are
        // skipped, so the map's size equals the number of days in the month.
        for (int r = 2; r < table.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) table.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                ViewGroup cell = (ViewGroup) row.getChildAt(c);
                String day = ((TextView) cell.getChildAt(0)).getText().toString();
                if (!day.isEmpty()) cells.put(day, cell);
            }
        }
        return cells;
    }

    private static String texts(View v) {
        if (v instanceof TextView) {
            // Newlines become spaces and each non-empty text ends in '|', so a cell reads like
            // "9|0.4|New moon|". Groups are walked depth first in child order, so the order of
            // texts follows the layout.
            String t = ((TextView) v).getText().toString().replace('\n', ' ');
            return t.isEmpty() ? "" : t + "|";
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    private static int imageOf(ViewGroup cell) {
        // The image is the first child of the cell's second child; the shadow reports which
        // resource id its drawable was created from.
        ImageView img = (ImageView) ((ViewGroup) cell.getChildAt(1)).getChildAt(0);
        return shadowOf(img.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void monthExtraShowsGridWithAgesAndPhaseNamesOnTheirDays() {
        Activity a = start(2026, 12).get();
        assertEquals("December 2026", header(a));
        Map<String, ViewGroup> cells = cells(a);
        assertEquals(31, cells.size());
        // A named day reads day, age and phase name, while a day without a named phase, such as
        // the 10th, reads only day and age; both the 1st and the 30th fall on a last quarter.
        assertEquals("9|0.4|New moon|", texts(cells.get("9")));
        assertEquals("17|8.4|First quarter|", texts(cells.get("17")));
        assertEquals("24|15.4|Full moon|", texts(cells.get("24")));
        assertEquals("1|22.2|Last quarter|", texts(cells.get("1")));
        assertEquals("30|21.4|Last quarter|", texts(cells.get("30")));
        assertEquals("10|1.4|", texts(cells.get("10")));
        // the named days show the canonical images
        assertEquals(R.drawable.p0, imageOf(cells.get("9")));
        assertEquals(R.drawable.p7, imageOf(cells.get("17")));
        assertEquals(R.drawable.p14, imageOf(cells.get("24")));
        assertEquals(R.drawable.p22, imageOf(cells.get("30")));
        // Tuesday the 1st: two blank cells before it in the first week row
        ViewGroup firstRow = (ViewGroup) ((TableLayout) a.findViewById(R.id.calendar_table)).getChildAt(2);
        assertEquals("1", ((TextView) ((ViewGroup) firstRow.getChildAt(2)).getChildAt(0)).getText().toString());
    }

    /**
     * True only when some part of the view is on screen and that visible part is as tall as the
     * view, so a row cut off at the bottom fails.
     */
    private static boolean wholeOnScreen(View v) {
        android.graphics.Rect seen = new android.graphics.Rect();
        return v.getGlobalVisibleRect(seen) && seen.height() == v.getHeight();
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void sixWeekRowsCanAllBeReached() {
        // on the default 320x470dp screen the last of six week rows is reached by scrolling
        Activity a = start(2026, 8).get();
        TableLayout table = a.findViewById(R.id.calendar_table);
        // Two non-week rows plus six week rows. August 2026 starts on a Saturday, the last column,
        // and its 31 days run into a sixth week.
        assertEquals(8, table.getChildCount());
        assertFalse(wholeOnScreen(table.getChildAt(7)));
        ((View) table.getParent().getParent()).scrollTo(0, table.getHeight());
        assertTrue(wholeOnScreen(table.getChildAt(7)));
        // the start's phone screen shows them all
        RuntimeEnvironment.setQualifiers("w360dp-h640dp");
        // The new qualifiers apply to activities built afterwards, so a fresh activity is started
        // to see the taller screen.
        table = start(2026, 8).get().findViewById(R.id.calendar_table);
        assertTrue(wholeOnScreen(table.getChildAt(7)));
    }

    @Test
    public void todayStandsOut() {
        // Built without a month extra, so it shows the current month; the cell whose number
        // matches today's date must carry the today background.
        Activity a = Robolectric.buildActivity(TalveNix.class).setup().get();
        Calendar now = Calendar.getInstance();
        Map<String, ViewGroup> cells = cells(a);
        String today = String.valueOf(now.get(Calendar.DATE));
        // A second day to compare with: day 2 when today is the 1st, otherwise day 1.
        String other = now.get(Calendar.DATE) == 1 ? "2" : "1";
        assertEquals(R.drawable.cal_today_cell, shadowOf(cells.get(today).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.cal_default_cell, shadowOf(cells.get(other).getBackground()).getCreatedFromResId());
    }

    @Test
    public void southernHemisphereTurnsTheMoon() {
        // With this hemisphere setting the moon image is turned: the cell draws it through a
        // non-identity image matrix instead of a plain scale type.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("hemisphere", "2").commit();
        ViewGroup cell = cells(start(2026, 12).get()).get("10");
        ImageView img = (ImageView) ((ViewGroup) cell.getChildAt(1)).getChildAt(0);
        assertEquals(ImageView.ScaleType.MATRIX, img.getScaleType());
        assertFalse(img.getImageMatrix().isIdentity());
    }

    private static void flick(Activity a, float from, float to) {
        // through the ScrollView around the frame, as a finger would
        View frame = (View) a.findViewById(R.id.calendar_frame).getParent();
        // The three events share one down time and are 10 ms apart; they move only along x, while
        // y stays at 100.
        long t = SystemClock.uptimeMillis();
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 100, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, to, 100, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, to, 100, 0));
        // Idling for a second lets anything the gesture posted with a delay, such as the month
        // change, run before the header is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void flickLeftAndRightChangeTheMonth() {
        Activity a = start(2026, 12).get();
        // A 100 px drag from right to left moves forward one month; two drags from left to right
        // then go back from January 2027 to November 2026, whose 30 cells confirm the new grid.
        flick(a, 200, 100);
        assertEquals("January 2027", header(a));
        assertEquals(31, cells(a).size());
        flick(a, 100, 200);
        flick(a, 100, 200);
        assertEquals("November 2026", header(a));
        assertEquals(30, cells(a).size());
        // a short drag is no flick
        flick(a, 100, 110);
        // A 10 px move is not taken as a flick, so the month stays.
        assertEquals("November 2026", header(a));
    }

    @Test
    public void setDateAndTodayMenus() {
        TalveNix a = start(2026, 12).get();
        // MENU_SETDATE opens a DatePickerDialog. updateDate takes a 0-based month, so 5 is June,
        // and confirming the dialog changes the header to that month.
        a.onOptionsItemSelected(new RoboMenuItem(TalveNix.MENU_SETDATE));
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.updateDate(2027, 5, 10);
        dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("June 2027", header(a));

        // MENU_SETTODAY goes back to the current month; the header is compared by prefix with the
        // English month name and the year read at the same moment.
        a.onOptionsItemSelected(new RoboMenuItem(TalveNix.MENU_SETTODAY));
        Calendar now = Calendar.getInstance();
        assertTrue(header(a).startsWith(new java.text.DateFormatSymbols(java.util.Locale.ENGLISH).getMonths()[now.get(Calendar.MONTH)]
                + " " + now.get(Calendar.YEAR)));
    }

    @Test
    public void settingsMenuOpensSettings() {
        TalveNix a = start(2026, 12).get();
        // The settings item must report handled and start MyPrefActivity. That intent is then used
        // to build the activity, so the fragment it hosts and its up arrow can be checked.
        assertTrue(a.onOptionsItemSelected(new RoboMenuItem(TalveNix.MENU_SETTING)));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MyPrefActivity.class.getName(), next.getComponent().getClassName());
        MyPrefActivity prefs = Robolectric.buildActivity(MyPrefActivity.class, next).setup().get();
        assertTrue(prefs.getFragmentManager().findFragmentById(android.R.id.content) instanceof PrefFragment);
        prefs.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(prefs.isFinishing());
    }

    /**
     * Stores the three widget settings as strings and creates a MoonWidget instance. It then opens
     * TalveNix as that widget's configuration activity, finishes it, and returns the view the
     * manager holds for the widget afterwards.
     */
    private static View closeAndGetWidget(int mylist, int ageshow, int hemisphere) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("mylist", "" + mylist).putString("ageshow", "" + ageshow)
                .putString("hemisphere", "" + hemisphere).commit();
        AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        ShadowAppWidgetManager shadow = shadowOf(manager);
        int id = shadow.createWidget(MoonWidget.class, R.layout.widget);
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(RuntimeEnvironment.getApplication(), TalveNix.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        ActivityController<TalveNix> c = Robolectric.buildActivity(TalveNix.class, intent).setup();
        // the host takes the result that finish() hands over, before onDestroy
        c.get().finish();
        // The configuration result must be RESULT_OK and carry the same widget id, since the
        // widget host reads this result to accept the new widget.
        assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
        assertEquals(id, shadowOf(c.get()).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // TalveNix fills the widget while closing, so the view is read only after the rest of the
        // lifecycle has run.
        c.pause().stop().destroy();
        return shadow.getViewFor(id);
    }

    @Test
    public void closingUpdatesTheWidget() {
        View w = closeAndGetWidget(1, 1, 1);
        String age = ((TextView) w.findViewById(R.id.textView)).getText().toString();
        // The age must be digits, a dot and one digit, such as "15.4".
        assertTrue(age, age.matches("\\d+\\.\\d"));
        assertTrue(((ImageView) w.findViewById(R.id.moonimg)).getDrawable() != null);
        // Settings 1, 1, 1 give a vertical root layout with the age text filled in.
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) w).getOrientation());
        // tapping the widget opens the calendar
        w.findViewById(R.id.baselayout).performClick();
        // The root's click starts TalveNix, so the widget opens the calendar.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TalveNix.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void widgetLayoutFollowsDesignAgeAndHemisphere() {
        View w = closeAndGetWidget(2, 2, 2);
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) w).getOrientation());
        // With ageshow 2 the age text is empty and gone, hemisphere 2 rotates the moon by 180, and
        // mylist 2 lays the root out horizontally.
        assertEquals("", ((TextView) w.findViewById(R.id.textView)).getText().toString());
        assertEquals(View.GONE, w.findViewById(R.id.textView).getVisibility());
        assertEquals(180f, w.findViewById(R.id.moonimg).getRotation(), 0f);

        w = closeAndGetWidget(3, 1, 1);
        // mylist 3 puts the age text first among the root's children, and hemisphere 1 leaves the
        // image unrotated.
        assertEquals(R.id.textView, ((ViewGroup) w).getChildAt(0).getId());
        assertEquals(0f, w.findViewById(R.id.moonimg).getRotation(), 0f);
        assertNotEquals("", ((TextView) w.findViewById(R.id.textView)).getText().toString());
    }
}
