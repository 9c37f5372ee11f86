/*
 * Passes every broadcast to AppWidgetProvider's normal dispatch, then, for the trial-end refresh
 * action only, asks RewardActivity to run its reward-period check with the receiving context.
 */
package com.TalveNix;

import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * The home-screen widget. TalveNix fills it when it closes; the trial-end broadcast from
 * WidgetTrialReceiver clears the trial flag once its window is over.
 */
public class MoonWidget extends AppWidgetProvider {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Called first so that standard widget actions such as updates and deletes are still
        // dispatched.
        super.onReceive(context, intent);
        if (WidgetTrialReceiver.ACTION_WIDGET_REFRESH_TRIALEND.equals(intent.getAction())) {
            RewardActivity.rewardPeriodCheck(context);
        }
    }
}
