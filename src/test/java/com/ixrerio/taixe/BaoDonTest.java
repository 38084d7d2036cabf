package com.ixrerio.taixe;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Vibrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BaoDonTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void truoc() {
        // Màn báo hiện trên màn khoá.
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.ixrerio.taixe/" + R.raw.don_moi),
                new ShadowMediaPlayer.MediaInfo(600_000, 0));
    }

    private void day(String loai) {
        Intent tin = new Intent().putExtra("loai", loai)
                .putExtra("tieu_de", "Đơn #42").putExtra("noi_dung", "12 Lê Lợi");
        Robolectric.buildService(BaoDonService.class, tin).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
    }

    private AlarmActivity moBao() {
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(AlarmActivity.class, i).setup().get();
    }

    private static MediaPlayer chuong(AlarmActivity a) throws Exception {
        Field f = AlarmActivity.class.getDeclaredField("mp");
        f.setAccessible(true);
        return (MediaPlayer) f.get(a);
    }

    @Test
    public void donMoi_moManBaoCoChuongVaRung_xemDonMoManChinh() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        day("don_moi");
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertNotNull(n.fullScreenIntent);
        assertEquals(AlarmActivity.class.getName(),
                shadowOf(n.fullScreenIntent).getSavedIntent().getComponent().getClassName());

        AlarmActivity a = moBao();
        assertNotNull(Tim.chu(a, "Đơn #42"));
        MediaPlayer mp = chuong(a);
        assertTrue(mp.isPlaying());
        assertTrue(mp.isLooping());
        Vibrator v = app.getSystemService(Vibrator.class);
        assertTrue(shadowOf(v).isVibrating());
        assertEquals(0, shadowOf(v).getRepeat());

        Tim.bam(a, "Xem đơn");
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
        assertNull(chuong(a));
        assertTrue(shadowOf(v).isCancelled());
    }

    @Test
    public void boQua_vaTuTatSauHaiPhut() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        day("don_moi");
        AlarmActivity a = moBao();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
        assertNotNull(chuong(a));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(chuong(a));

        Tim.bam(a, "Bỏ qua");
        assertTrue(a.isFinishing());
    }

    @Test
    public void huyBao_tatChuongVaDongMan_khongQuyenPopupThiChiCoThongBao() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        day("don_moi");
        assertNull(shadowOf(app).getNextStartedActivity());

        AlarmActivity a = Robolectric.buildActivity(AlarmActivity.class,
                AlarmActivity.createAlarmIntent(app, "Đơn", "x")).setup().get();
        day("huy_bao");
        assertTrue(a.isFinishing());
        assertNull(chuong(a));
    }

    @Test
    public void giuApp_chayNenCoThongBao_khoiDongMayChiBatKhiDaDangNhap() {
        KeepAliveService s = Robolectric.buildService(KeepAliveService.class).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(s).getLastForegroundNotification());

        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());

        Tim.dangNhap(app);
        TramService.datBat(app, true);
        shadowOf(app).clearStartedServices();
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(KeepAliveService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(TramService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
