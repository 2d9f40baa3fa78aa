/*
 * Runs as a foreground service that, when created, creates its notification channel on Android 8
 * and later, builds an ongoing notification that reopens MainActivity when tapped, and promotes
 * itself with startForeground. Returning START_STICKY asks the system to recreate the service
 * after killing it, and it refuses binding.
 */
package com.calbenix.feicui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/**
 * 游戏保活前台服务：在通知栏挂一条常驻「游戏运行中」通知，
 * 降低切到后台后被系统杀进程的概率。
 */
public class KeepAliveService extends Service {

    private static final String CHANNEL_ID = "feicui_keepalive";
    private static final int NOTIFY_ID = 1;

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Notification channels exist only from Android 8; creating the same channel ID again on a
        // later service creation keeps the existing channel.
        if (nm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "游戏运行中",
                    NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }

        // 通知点击 → 拉起主界面
        Intent open = new Intent(this, MainActivity.class);
        // SINGLE_TOP reuses MainActivity when it is already on top; NEW_TASK lets it start from
        // the notification outside any Activity.
        open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with UPDATE_CURRENT makes each creation refresh the same PendingIntent;
        // IMMUTABLE stops the intent from being altered by whoever fires it.
        PendingIntent pi = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);
        Notification n = b
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("3D翡翠赌石模拟器")
                .setContentText("游戏运行中")
                .setContentIntent(pi)
                .setOngoing(true)
                .build();
        // The notification ID must be non-zero, and startForeground is called in onCreate so
        // promotion happens as soon as the service starts.
        startForeground(NOTIFY_ID, n);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means binding is not supported.
        return null;
    }
}
