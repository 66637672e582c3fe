package pt.inicial11.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Posts the reminder that GameReminderScheduler armed for a match, and re-arms the stored
 * reminders after a reboot, since alarms do not survive one.
 */
public final class MatchReminderReceiver extends BroadcastReceiver {
    private static final String CHANNEL = "jogos";

    @Override public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) { GameReminderScheduler.reschedule(context); return; }
        int matchId = intent.getIntExtra("match_id", 0);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Jogos", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL);
        } else builder = new Notification.Builder(context);
        // Tapping opens the live score screen, where the result can be sent.
        PendingIntent open = PendingIntent.getActivity(context, matchId, new Intent(context, LiveSubmitActivity.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.notify(matchId, builder.setSmallIcon(R.drawable.ic_brand).setContentTitle(intent.getStringExtra("title"))
            .setContentText(intent.getStringExtra("body")).setAutoCancel(true).setContentIntent(open).build());
    }
}
