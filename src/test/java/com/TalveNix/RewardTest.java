/*
 * Tests RewardActivity's reward flow by calling its private reward listener directly, because the
 * SDK stub never prepares a video. A finished video is expected to set the widget trial flag in
 * the "pref" file with a 15-minute window, schedule an alarm to WidgetTrialReceiver at the
 * window's end, and disable the button; closing the ad opens ColorPicker. The receiver tests store
 * start and end times around the current time and check when it clears the flag.
 */
package com.TalveNix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieRewardListener;
import jp.tjkapp.adfurikunsdk.moviereward.MovieRewardData;

@RunWith(RobolectricTestRunner.class)
public class RewardTest {

    private final Context app = RuntimeEnvironment.getApplication();

    private SharedPreferences pref() {
        return app.getSharedPreferences("pref", Context.MODE_PRIVATE);
    }

    /**
     * Reads the field by its name "mListenerRwd"; renaming that field makes this throw
     * NoSuchFieldException.
     */
    private static AdfurikunMovieRewardListener listener(RewardActivity a) throws Exception {
        Field f = RewardActivity.class.getDeclaredField("mListenerRwd");
        f.setAccessible(true);
        return (AdfurikunMovieRewardListener) f.get(a);
    }

    @Test
    public void buttonWaitsForTheVideo() throws Exception {
        RewardActivity a = Robolectric.buildActivity(RewardActivity.class).setup().get();
        Button button = a.findViewById(R.id.button_rwd1);
        assertEquals(a.getString(R.string.rwd_preparation), button.getText().toString());
        // Before a video is prepared, a click only shows a toast with the same preparing text.
        button.performClick();
        assertEquals(a.getString(R.string.rwd_preparation), ShadowToast.getTextOfLatestToast());

        // Stands in for the SDK reporting a ready video, which enables the watch label.
        listener(a).onPrepareSuccess();
        assertEquals(a.getString(R.string.rwd_watch), button.getText().toString());
        assertTrue(button.isEnabled());
    }

    @Test
    public void finishedVideoGrantsTheTrialAndClosingOpensThePicker() throws Exception {
        RewardActivity a = Robolectric.buildActivity(RewardActivity.class).setup().get();
        // Read before the callback, so the stored end time is expected to be at least 900000 ms
        // later; the assertion leaves 1000 ms of slack.
        long start = System.currentTimeMillis();
        listener(a).onFinishedPlaying(new MovieRewardData());

        assertTrue(pref().getBoolean("rwdflg_widgetTrial", false));
        long end = pref().getLong("rewarded_endtime", 0);
        // 15 * 60 * 1000 = 900000 ms between the stored start and end of the trial.
        assertEquals(15 * 60 * 1000L, end - pref().getLong("rewarded_time", 0));
        assertTrue(end - start >= 15 * 60 * 1000L - 1000);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm is expected at exactly the stored end time and allowed while the device is
        // idle.
        assertEquals(end, alarm.getTriggerAtMs());
        assertTrue(alarm.isAllowWhileIdle());
        assertEquals(WidgetTrialReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        Button button = a.findViewById(R.id.button_rwd1);
        assertEquals(a.getString(R.string.video_ads_during), button.getText().toString());
        assertFalse(button.isEnabled());

        listener(a).onAdClose(new MovieRewardData());
        // Closing the ad must start ColorPicker and finish the reward screen.
        assertEquals(ColorPicker.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    private void trialEndBroadcast() {
        // Calls onReceive directly instead of firing the alarm; idling then runs anything the
        // receiver posted.
        new WidgetTrialReceiver().onReceive(app, new Intent(app, WidgetTrialReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void trialEndClearsTheFlagOnlyOutsideItsWindow() {
        long now = System.currentTimeMillis();
        // The current time lies between start and end, so the flag must survive.
        pref().edit().putBoolean("rwdflg_widgetTrial", true)
                .putLong("rewarded_time", now - 60000).putLong("rewarded_endtime", now + 60000).commit();
        trialEndBroadcast();
        assertTrue(pref().getBoolean("rwdflg_widgetTrial", false));

        // Start and end both in the past: the window is over and the flag is cleared.
        pref().edit().putLong("rewarded_time", now - 20 * 60000).putLong("rewarded_endtime", now - 5 * 60000).commit();
        trialEndBroadcast();
        assertFalse(pref().getBoolean("rwdflg_widgetTrial", true));

        // a clock set back before the start ends the trial too
        pref().edit().putBoolean("rwdflg_widgetTrial", true)
                .putLong("rewarded_time", now + 60000).putLong("rewarded_endtime", now + 16 * 60000).commit();
        // Together these cases expect the flag to stay only while the current time lies between
        // rewarded_time and rewarded_endtime.
        trialEndBroadcast();
        assertFalse(pref().getBoolean("rwdflg_widgetTrial", true));
    }
}
