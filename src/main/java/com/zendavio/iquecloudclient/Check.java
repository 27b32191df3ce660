/*
 * Reports whether the device has any connected network by scanning every entry from the
 * connectivity service. When none is connected, it shows a non-cancelable dialog offering the
 * system settings or cancel, and returns false without waiting for the answer. The result is kept
 * in a static field shared by all calls.
 */
package com.zendavio.iquecloudclient;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;

class Check {
    private static boolean connected ;

    public static boolean internetConnection(final Activity activity) {
        // Reset on each call so that a true from an earlier call, or from a settings-button press,
        // does not carry over.
        connected = false;
        // Get Connectivity Manager class object from Systems Service
        ConnectivityManager check = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Get Network Info from the Manager
        NetworkInfo[] networkInfo = check.getAllNetworkInfo();
        // One connected entry is enough: with Wi-Fi disconnected and mobile connected, the loop
        // ends with true.
        for (NetworkInfo aNetworkInfo : networkInfo) {
            // Check for network connections
            if (aNetworkInfo.getState() == NetworkInfo.State.CONNECTED)
                connected = true;
        }
        if (!connected) {
            // Ask the user to open the system settings
            ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(activity, R.style.AppTheme_NoActionBar);
            final AlertDialog.Builder alertDialog = new AlertDialog.Builder(contextThemeWrapper);
            alertDialog.setTitle(activity.getResources().getString(R.string.no_connection_toast));
            alertDialog.setMessage(activity.getResources().getString(R.string.need_internet_connection_toast));
            // The dialog cannot be closed by pressing back or touching outside it; one of the two
            // buttons must be pressed.
            alertDialog.setCancelable(false);
            alertDialog.setPositiveButton(activity.getResources().getString(R.string.setting_positive_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent i = new Intent(android.provider.Settings.ACTION_SETTINGS);
                    activity.startActivity(i);
                    dialog.dismiss();
                    // Runs after the method has returned, so it changes only the static field, not
                    // the value already handed back.
                    connected = true;
                }
            });

            alertDialog.setNegativeButton(activity.getResources().getString(R.string.cancel_negative_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    connected = false;
                }
            });
            alertDialog.show();
        }
        return connected;
    }

}
