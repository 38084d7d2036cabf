package com.ixrerio.taixe;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/** Dịch vụ nền có thông báo thường trực, giữ app sống để nhận đơn khi tài xế đã đăng nhập. */
public class KeepAliveService extends Service {

    private static final String KENH = "giu_app";
    private static final int MA_THONG_BAO = 1;

    static void batDau(Context c) {
        c.startForegroundService(new Intent(c, KeepAliveService.class));
    }

    /** Thông báo thường trực của các dịch vụ nền; bấm vào thì mở màn chính. */
    static Notification thongBao(Context c, String kenh, String tenKenh, String noiDung) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(kenh, tenKenh, NotificationManager.IMPORTANCE_LOW));
        PendingIntent mo = PendingIntent.getActivity(c, 0, new Intent(c, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(c, kenh)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle("Giao Hàng")
                .setContentText(noiDung)
                .setContentIntent(mo)
                .setOngoing(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification n = thongBao(this, KENH, "Giữ app chạy nền", "Đang sẵn sàng nhận đơn");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            startForeground(MA_THONG_BAO, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        else startForeground(MA_THONG_BAO, n);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
