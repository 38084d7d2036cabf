/*
 * Handles Firebase data pushes by their loai field. A cancel push is rebroadcast inside the app. A
 * new-order push raises a high-importance alarm notification whose content and full-screen intents
 * open AlarmActivity. Pushes with any other type, or with no type, are ignored.
 */
package com.ixrerio.taixe;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/** Nhận tin đẩy: đơn mới thì bung màn báo, huỷ báo thì tắt chuông. */
public class BaoDonService extends FirebaseMessagingService {

    private static final String KENH = "don_moi";
    private static final int MA_THONG_BAO = 3;

    @Override
    public void onMessageReceived(RemoteMessage tin) {
        Map<String, String> d = tin.getData();
        String loai = d.get("loai");
        // Calling equals on the literal keeps a push without a loai key from throwing.
        if ("huy_bao".equals(loai)) {
            // setPackage limits the broadcast to receivers in this app.
            sendBroadcast(new Intent("com.ixrerio.taixe.HUY_BAO").setPackage(getPackageName()));
        } else if ("don_moi".equals(loai)) {
            baoDonMoi(d.get(AlarmActivity.EXTRA_TIEU_DE), d.get(AlarmActivity.EXTRA_NOI_DUNG));
        }
    }

    private void baoDonMoi(String tieuDe, String noiDung) {
        Intent bao = AlarmActivity.createAlarmIntent(this, tieuDe, noiDung);
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Creating a channel again with the same id does not add a second channel, so calling this
        // on every order is harmless.
        nm.createNotificationChannel(new NotificationChannel(KENH, "Đơn mới", NotificationManager.IMPORTANCE_HIGH));
        // With request code 0 and FLAG_UPDATE_CURRENT, each new order overwrites the extras of the
        // earlier pending intent. The fixed id 3 replaces the earlier notification, so only the
        // latest order shows.
        PendingIntent pi = PendingIntent.getActivity(this, 0, bao,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        nm.notify(MA_THONG_BAO, new Notification.Builder(this, KENH)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(tieuDe == null ? "Có đơn mới" : tieuDe)
                .setContentText(noiDung)
                .setCategory(Notification.CATEGORY_ALARM)
                .setContentIntent(pi)
                .setFullScreenIntent(pi, true)
                .setAutoCancel(true)
                .build());
        // The activity is also started directly when AlarmActivity.coTheTuMo allows it, besides
        // the full-screen intent.
        if (AlarmActivity.coTheTuMo(this)) startActivity(bao);
    }
}
