/*
 * Handles two kinds of broadcast that carry a message extra. An incoming push message becomes a
 * tray notification, and tapping it sends a second broadcast back to this receiver with
 * ACTION_OPEN. That second broadcast stores the message through UserPreferences and starts
 * MainActivity. A missing or empty message is ignored in both cases.
 */
package com.alvivo.android.toptopteam;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.alvivo.android.toptopteam.utils.UserPreferences;

/**
 * Puts a push message in the tray. Its tap comes back here: the message is kept for MainActivity,
 * which shows it once, and MainActivity opens.
 */
public class PushReceiver extends BroadcastReceiver {

    private static final String ACTION_OPEN = "com.alvivo.android.toptopteam.OPEN_NOTIFICATION";
    private static final String EXTRA_MESSAGE = "message";

    @Override
    public void onReceive(Context context, Intent intent) {
        String msg = intent.getStringExtra(EXTRA_MESSAGE);
        // Checked before the action, so neither a push nor a tap with no text does anything.
        if (msg == null || msg.isEmpty()) return;
        if (ACTION_OPEN.equals(intent.getAction())) {
            new UserPreferences(context).saveNotifMsg(msg);
            Intent main = new Intent(context, MainActivity.class);
            // A receiver's context has no task of its own, so starting an activity from it needs
            // NEW_TASK.
            main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(main);
            return;
        }
        Intent open = new Intent(context, PushReceiver.class).setAction(ACTION_OPEN).putExtra(EXTRA_MESSAGE, msg);
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.icono_notifs)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(msg)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getBroadcast(context, 0, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, notification.build());
    }
}
