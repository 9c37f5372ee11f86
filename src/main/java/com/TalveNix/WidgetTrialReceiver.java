/*
 * When the trial alarm fires, sends an explicit broadcast to MoonWidget carrying
 * ACTION_WIDGET_REFRESH_TRIALEND.
 */
package com.TalveNix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WidgetTrialReceiver extends BroadcastReceiver {

    public static String ACTION_WIDGET_REFRESH_TRIALEND = "ActionReceiverRefresh_trialend";

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent i = null;
        i = new Intent(context, MoonWidget.class);
        i.setAction(ACTION_WIDGET_REFRESH_TRIALEND);
        context.sendBroadcast(i);
    }
}
