/*
 * Posts one notification with the default sound, a title, a text and a tap intent that launches
 * the given activity; MqttService uses it for queue updates.
 */
package com.zendavio.iquecloudclient;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

public class Notify
{
    @SuppressWarnings("deprecation")
    public void notification(Context context, String messageString, Intent intent, String notificationTitle)
    {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(ns);
        CharSequence contentTitle;
        long when = System.currentTimeMillis();
        contentTitle = notificationTitle;
        String ticker = contentTitle + " " + messageString;

        // Request code 1889 with FLAG_UPDATE_CURRENT reuses one pending intent, so its extras are
        // replaced by those of the latest call.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 1889, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Uri sound_uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationCompat = new NotificationCompat.Builder(context);
        notificationCompat.setAutoCancel(true)
                .setContentTitle(contentTitle)
                .setContentText(messageString)
                .setContentIntent(pendingIntent)
                .setTicker(ticker)
                .setWhen(when)
                .setSound(sound_uri)
                .setGroup("iQue")
                .setSmallIcon(R.drawable.icon_notification);

        Notification notification = notificationCompat.build();

        // Fixed id, so each call replaces the previous notification instead of adding another.
        final int notification_id = 1889;
        notificationManager.notify(notification_id, notification);
    }
}
