/*
 * Turns incoming Firebase data messages into local notifications, dropping any whose "origin"
 * entry is missing or differs from one fixed value. onMessageReceived reads the text and a numeric
 * id from the data map and builds a PendingIntent that opens the app's launcher activity.
 * createAndroidNotification then assembles the notification, taking its channel, title and icon
 * from the helpers below. The same id is used as both the PendingIntent request code and the
 * notification id, so a repeated id replaces the earlier notification rather than adding another.
 */
package com.galreto.platform.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class PushListenerService extends FirebaseMessagingService {

    private static final String TAG = "PushListenerService";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        String origin = data.get("origin");

        // The null check comes first, so messages without an origin are logged and skipped instead
        // of throwing.
        if (origin != null && origin.equals("uken")) {
            String string_message = data.get("message");
            String uid_string = data.get("uid");
            int uid;

            // parseInt throws NumberFormatException for a missing or non-numeric uid. The fallback
            // keeps only the low 32 bits of the clock, so the id can be negative: 1000000000000 ms
            // becomes -727379968.
            try {
                uid = Integer.parseInt(uid_string);
            } catch (NumberFormatException e) {
                Log.d(TAG, "Failed to parse uid string to int. Using current time in milliseconds as uid.");
                uid = (int)System.currentTimeMillis();
            }

            Context context = getBaseContext();
            Intent intent = getDefaultIntent(context);
            // FLAG_UPDATE_CURRENT makes an existing PendingIntent with the same request code take
            // this intent's extras, and FLAG_IMMUTABLE stops other apps from altering it.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, uid, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String packageName = context.getPackageName();

            // The package name is passed as the group key, so every notification from this service
            // shares one group.
            Notification notification = createAndroidNotification(context, pendingIntent, notificationManager, string_message, packageName);
            notificationManager.notify(uid, notification);
        } else {
            Log.d(TAG, "Skipping message handling due to origin.");
        }
    }

    private Notification createAndroidNotification(Context context, PendingIntent pendingIntent, NotificationManager notificationManager, String message, String groupId) {
        //register the channel and get its id
        String channelId = registerNotificationChannel(context, notificationManager);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);

        //configure the notification
        builder
            .setContentTitle(getAppNameLabel(context))
            .setContentText(message)
            .setSmallIcon(getDefaultIcon(context))
            .setContentIntent(pendingIntent)
            .setWhen(System.currentTimeMillis())
            .setPriority(Notification.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setGroup(groupId)
            .setVibrate(new long[]{0, 250, 200, 350});

        return builder.build();
    }

    private String getAppNameLabel(Context context) {
        int stringId = context.getApplicationInfo().labelRes;
        return context.getString(stringId);
    }

    private Intent getDefaultIntent(Context context) {
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    private int getDefaultIcon(Context context) {
        String packageName = context.getPackageName();

        //get icon from resources
        int notificationIcon = context.getResources().getIdentifier("notification_icon", "drawable", packageName);

        if (notificationIcon != 0) {
            return notificationIcon;
        } else {

            //get app icon from manifest
            PackageManager pm = context.getPackageManager();
            ApplicationInfo applicationInfo = null;
            try {
                // A NameNotFoundException leaves applicationInfo null, so the system default icon
                // is used.
                applicationInfo = pm.getApplicationInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
            }

            if (applicationInfo != null) {
                return applicationInfo.icon;
            }

            //return default icon if all else fails
            return android.R.drawable.sym_def_app_icon;
        }
    }

    private String registerNotificationChannel(Context context, NotificationManager notificationManager){
        // Channels do not exist below Android O, so the returned id is only a placeholder for the
        // builder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return "default";
        } else {
            String channelId = context.getPackageName();

            //reuse the channel if it already exists
            if (notificationManager.getNotificationChannel(channelId) != null) {
                return channelId;
            }

            String channelName = getAppNameLabel(context);

            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);

            notificationChannel.enableVibration(true);

            notificationManager.createNotificationChannel(notificationChannel);

            return channelId;
        }
    }
}
