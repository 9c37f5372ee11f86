/*
 * Offers a rewarded video ad and grants a 15-minute widget trial once the video has played to the
 * end. The ad listener marks the ad as prepared and refreshes the button, and the button plays the
 * ad. onFinishedPlaying stores the trial start time, end time and flag in the "pref" preferences,
 * and sets an alarm that fires WidgetTrialReceiver at the end time. Closing the ad opens
 * ColorPicker. rewardPeriodCheck lets other code clear the trial flag when the current time falls
 * outside the stored window, and displayRwdButton derives the button's text and state from that
 * flag.
 */
package com.TalveNix;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;

import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieError;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieReward;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieRewardListener;
import jp.tjkapp.adfurikunsdk.moviereward.MovieRewardData;

public class RewardActivity extends AppCompatActivity {
    private final static String ADFURIKUN_REWARD_APPID = "YOUR_ADFURIKUN_APP_ID";
    private AdfurikunMovieReward mMovieReward;
    private Button rwdButton;
    /**
     * Set only by the prepare callback. displayRwdButton reads it to decide whether the button may
     * be enabled.
     */
    private boolean rwdflg_onPrepareSuccess;


    private void getRewarfTask(){
        Intent intent = new Intent( this, WidgetTrialReceiver.class);
        PendingIntent pending = PendingIntent.getBroadcast( this, 0, intent, 0);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis( System.currentTimeMillis());   //現在時刻を取得
        SharedPreferences.Editor editor = getSharedPreferences("pref", MODE_PRIVATE).edit();
        editor.putLong("rewarded_time", calendar.getTimeInMillis());

        // 試用期間は15分
        calendar.add(Calendar.MINUTE, 15);
        // For example, a reward at 10:00 stores 10:00 as rewarded_time and 10:15 in milliseconds
        // as rewarded_endtime, which is also when the alarm fires.
        long ticktime = calendar.getTimeInMillis();
        editor.putLong("rewarded_endtime", ticktime);
        editor.putBoolean("rwdflg_widgetTrial", true);
        // apply writes to disk asynchronously, but the in-memory preferences already hold the new
        // flag. So displayRwdButton below already sees the trial as running.
        editor.apply();

        AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        //API Level19以上からセットできるメソッドを変更、WakeUpもつける
        if (alarm != null) {
            // setExactAndAllowWhileIdle exists from API 23 and can fire in Doze. setExact exists
            // from API 19, and older versions only have set.
            if(Build.VERSION.SDK_INT >= 23) {
                alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, ticktime, pending);
            }else if(Build.VERSION.SDK_INT >= 19) {
                alarm.setExact(AlarmManager.RTC_WAKEUP, ticktime, pending);
            } else {
                alarm.set(AlarmManager.RTC_WAKEUP, ticktime, pending);
            }
        }
        displayRwdButton();
    }

    public static void rewardPeriodCheck(Context cx){
        SharedPreferences pref = cx.getSharedPreferences("pref", Context.MODE_PRIVATE);
        long nowtime = System.currentTimeMillis();
        long trialtime = pref.getLong("rewarded_time", 0L);
        long ticktime = pref.getLong("rewarded_endtime", 0L);
        // Clears the flag when now is before the start, for example after the clock was set back,
        // or after the end. If no reward was ever stored, both times read 0, so any current time
        // is past the end.
        if(trialtime > nowtime || nowtime > ticktime){
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("rwdflg_widgetTrial", false);
            editor.apply();
        }
    }


    private AdfurikunMovieRewardListener mListenerRwd = new AdfurikunMovieRewardListener() {
        @Override
        public void onPrepareSuccess() {
            rwdflg_onPrepareSuccess = true;
            displayRwdButton();
        }

        @Override
        public void onPrepareFailure(AdfurikunMovieError adfurikunMovieError) {
        }

        @Override
        public void onStartPlaying(MovieRewardData movieRewardData) {
        }

        @Override
        public void onFinishedPlaying(MovieRewardData movieRewardData) {
            // Grants the trial only when playback completes; starting playback or failing to play
            // grants nothing.
            getRewarfTask();
        }

        @Override
        public void onFailedPlaying(MovieRewardData movieRewardData) {
        }

        @Override
        public void onAdClose(MovieRewardData movieRewardData) {
            // Every ad close opens ColorPicker and finishes this screen.
            Intent intent = new Intent(getApplicationContext(), ColorPicker.class);
            startActivity(intent);
            finish();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customdialog_reward);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setElevation(0);
        }


        // Each onCreate builds the ad object, attaches the listener and starts loading.
        if (mMovieReward == null) {
            mMovieReward = new AdfurikunMovieReward(ADFURIKUN_REWARD_APPID, this);
            mMovieReward.setAdfurikunMovieRewardListener(mListenerRwd);
            mMovieReward.load();
        }

        rwdButton = findViewById(R.id.button_rwd1);
        rwdButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showMovieReward();
            }
        });

        // Sets the initial label. Until the prepare callback runs, the button shows the
        // preparation text, unless a trial is active.
        displayRwdButton();

    }

    private void showMovieReward() {
        // 広告再生
        if (mMovieReward.isPrepared()) {
            mMovieReward.play();
        }else{
            Toast.makeText(this, getString(R.string.rwd_preparation), Toast.LENGTH_LONG).show();
        }
    }


    public void displayRwdButton() {
        boolean rewardflg_during = getSharedPreferences("pref", MODE_PRIVATE).getBoolean("rwdflg_widgetTrial", false);
        if(rewardflg_during){
            rwdButton.setText(getString(R.string.video_ads_during));
            rwdButton.setBackgroundResource(R.drawable.button_rwd_off);
            rwdButton.setEnabled(false);
        }else{
            // Outside a trial, the button is enabled only after preparation. The preparing branch
            // leaves the enabled state and background as they were.
            if(rwdflg_onPrepareSuccess){
                rwdButton.setEnabled(true);
                rwdButton.setText(getString(R.string.rwd_watch));
            }else{
                rwdButton.setText(getString(R.string.rwd_preparation));
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (mMovieReward != null) {
            mMovieReward.onResume();
        }
    }

    @Override
    protected void onPause() {
        // Forwards lifecycle events to the ad object. For pause and destroy, the ad object is told
        // before the superclass call.
        if (mMovieReward != null) {
            mMovieReward.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mMovieReward != null) {
            mMovieReward.onDestroy();
        }
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
