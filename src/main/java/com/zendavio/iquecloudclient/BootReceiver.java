/*
 * Opens MasukBisnis on every broadcast it receives, whatever the action; FLAG_ACTIVITY_NEW_TASK is
 * needed to start an activity from a receiver's non-Activity Context.
 */
package com.zendavio.iquecloudclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent single_app_mode = new Intent(context, MasukBisnis.class);
        single_app_mode.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(single_app_mode);
    }
}
