/*
 * Handles a broadcast by posting a high-priority reminder notification that opens HomeDisplay,
 * unless the "noti" string under the "noticheck" preferences is set. In that case it posts nothing
 * and clears the value, so the next broadcast posts again. On Android O and later a "default"
 * channel is created before posting.
 */
package com.talbetix.bodyretouchperfectfigure.Notificationperfectfigure;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.talbetix.bodyretouchperfectfigure.Display.HomeDisplay;
import com.talbetix.bodyretouchperfectfigure.R;

public class AlarmReceiverperfectfigure extends BroadcastReceiver {
    /**
     * Starts at 100 and is incremented after each post, so repeated posts from this instance do
     * not replace each other.
     */
    int notificationId = 100;

    @Override
    public void onReceive(Context context, Intent intent) {
        long currentTimeMillis = System.currentTimeMillis();
        SharedPreferences sPreference = context.getSharedPreferences("noticheck", Context.MODE_PRIVATE);
        String notificationState = sPreference.getString("noti", null);
        if (notificationState == null) {
            NotificationManager notManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = "default";
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mChannel = new NotificationChannel(channelId, "Channel name", importance);
                mChannel.setDescription("Channel description");
                notManager.createNotificationChannel(mChannel);
            }
            Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
            Intent notificationIntent = new Intent(context, HomeDisplay.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Android 12 and later require pending intents to declare mutability, so
            // FLAG_IMMUTABLE is added there; FLAG_UPDATE_CURRENT refreshes any existing intent
            // with the same request code.
            int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, flag);
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            String channelId = "default";
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId);
            // The vibrate pattern alternates off and on durations in milliseconds, starting with a
            // 1000 ms delay.
            notificationBuilder.setContentTitle(context.getResources().getString(R.string.app_name)).setStyle(new NotificationCompat.BigTextStyle().bigText("Make yourself tall,short,fat,slim or change your body part in image, click to start")).setSound(alarmSound).setSmallIcon(R.drawable.noti_icon).setLargeIcon(icon).setPriority(NotificationCompat.PRIORITY_HIGH).setAutoCancel(true).setWhen(currentTimeMillis).setContentIntent(contentIntent).setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});

            Notification notification = notificationBuilder.build();
            notManager.notify(notificationId, notification);
            notificationId++;
        } else {
            SharedPreferences.Editor editor = sPreference.edit();
            // Storing null removes the value, so the check above is null on the next broadcast;
            // commit writes it synchronously.
            editor.putString("noti", null);
            editor.commit();
        }
    }
}
