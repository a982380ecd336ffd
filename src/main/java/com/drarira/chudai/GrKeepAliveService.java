/*
 * A started, unbound Android service that keeps a static flag telling whether an instance is alive
 * and asks the system to recreate it after it is killed. onCreate sets the flag and cancels any
 * notification this app posted under NOTI_ID. onDestroy clears the flag. onStartCommand returns
 * START_STICKY so the service comes back. onBind returns null, so binding yields no interface.
 */
package com.drarira.chudai;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * GrKeepAliveService —— 后台保活 Service：创建时取消自身通知，被系统杀掉后按 START_STICKY 重启。
 */
public class GrKeepAliveService extends Service {
    public static final String CH_ID = "gr_keep";
    public static final int NOTI_ID = 9001;
    /**
     * Static and shared by the whole process. It is true from onCreate to onDestroy and starts
     * false again in a fresh process.
     */
    private static boolean running = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the cancel attempt, so the flag holds even if getting the manager or
        // cancelling throws.
        running = true;
        // 不走前台服务，取消可能残留的通知
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancelling by id removes a notification this app posted with NOTI_ID and no tag. It
            // does nothing if there is none.
            if (nm != null) nm.cancel(NOTI_ID);
        } catch (Exception ignored) {}
    }

    /** 静默、低优先级的常驻通知（当前未被调用） */
    private Notification buildNoti() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // 通知渠道关闭提示音、震动、角标与锁屏展示
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null) {
            NotificationChannel ch = new NotificationChannel(CH_ID, "\u540e\u53f0\u8fd0\u884c",
                    NotificationManager.IMPORTANCE_MIN);
            ch.setDescription("\u4fdd\u6301\u5e94\u7528\u5728\u540e\u53f0\u8fd0\u884c\uff0c\u4ee5\u4fbf\u6bcf\u5929\u81ea\u52a8\u66f4\u65b0\u6570\u636e\uff08\u53ef\u5728\u7cfb\u7edf\u8bbe\u7f6e\u4e2d\u5173\u95ed\u6b64\u901a\u77e5\uff09");
            ch.setShowBadge(false);
            ch.setSound(null, null);
            ch.enableVibration(false);
            ch.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            nm.createNotificationChannel(ch);
        }
        PendingIntent pi = PendingIntent.getActivity(this, 0,
                getPackageManager().getLaunchIntentForPackage(getPackageName()),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // 完全静默 + 最低优先级；setOnlyAlertOnce + setShowWhen(false) 避免刷新时提醒和显示时间
        return new NotificationCompat.Builder(this, CH_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle("\u540e\u53f0\u8fd0\u884c\u4e2d")
                .setContentText("\u6bcf\u5929\u81ea\u52a8\u66f4\u65b0\u6570\u636e")
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setSilent(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setOngoing(true)
                .setContentIntent(pi)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_STICKY, a killed service is recreated and onStartCommand may be called with a
        // null intent. Intent, flags and startId are all ignored here, so a null intent needs no
        // handling.
        return START_STICKY;
    }

    @Override
    public void onDestroy() { running = false; super.onDestroy(); }

    @Override
    public IBinder onBind(Intent i) { return null; }

    /**
     * Reads only the static flag, so it reflects this process and nothing more.
     */
    public static boolean isRunning() { return running; }
}
