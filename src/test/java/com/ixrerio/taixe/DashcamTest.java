/*
 * Robolectric tests that drive MainActivity's dashcam screen and DashcamService together, checking
 * recorded segment files, disk pruning, CameraX bindings, motion and battery pausing, encrypted
 * person alerts and the video list. Setup signs in, registers three fake cameras, reports ample
 * free space, and turns automatic mode off with a one-minute setting. Each test taps labels
 * through Tim, then calls heThong to play the system's part, since Robolectric only records start
 * and stop requests. It advances simulated time with troi so timers fire. The fields mc, a and dv
 * carry the current activity and service controllers between those helpers, and dv is destroyed
 * after each test.
 */
package com.ixrerio.taixe;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.camera.core.Preview;
import androidx.camera.core.UseCase;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.video.Quality;
import androidx.camera.video.Recorder;
import androidx.camera.video.VideoCapture;
import androidx.camera.view.PreviewView;

import com.google.mlkit.vision.pose.PoseDetector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

@RunWith(RobolectricTestRunner.class)
public class DashcamTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by moManDashcam; tests reuse mc to pause and resume the same activity.
     */
    private ActivityController<MainActivity> mc;
    private MainActivity a;
    /**
     * Null until heThong sees a start request for DashcamService, and reset to null when it sees a
     * stop request.
     */
    private ServiceController<DashcamService> dv;

    @Before
    public void truoc() {
        Tim.dangNhap(app);
        // With the 6 mm sensor width set by themCam, 2·atan(3/2.2) ≈ 107.5° and 2·atan(3/4.2) ≈
        // 71.1°, matching the "107°" and "71°" labels the tests look for; camera "2" is the widest
        // back lens and "1" faces front.
        Tim.themCam(app, "0", 1, 4.2f);
        Tim.themCam(app, "2", 1, 2.2f);
        Tim.themCam(app, "1", 0, 3f);
        // Every block is reported free, so nothing gets pruned until the first test shrinks these
        // numbers.
        ShadowStatFs.registerStats(Dashcam.thuMuc(app), 1_000_000, 1_000_000, 1_000_000);
        // Automatic mode is off so recording does not depend on GPS or sensors; only the motion
        // test turns it back on.
        Dashcam.setTuDong(app, false);
        Dashcam.setPhut(app, 1);
    }

    private void moManDashcam() {
        // setup() takes the activity through create, start and resume before the click, and idling
        // runs the work the click posts.
        mc = Robolectric.buildActivity(MainActivity.class).setup();
        a = mc.get();
        Tim.chu(a, "Camera hành trình").performClick();
        ShadowLooper.idleMainLooper();
    }

    private void batGhi() {
        // Permissions are granted before the click so the app goes straight to starting the
        // service instead of asking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        moManDashcam();
        Tim.bam(a, "Thiết lập");
        Tim.bam(a, "Bật ghi");
        // Without this step the start request stays queued and no DashcamService exists.
        heThong();
    }

    /**
     * Destroying dv lets the service's own teardown run before the next test.
     */
    @After
    public void sau() { if (dv != null) dv.destroy(); }

    /** Làm phần của hệ thống: chạy hoặc dừng dịch vụ mà app vừa yêu cầu. */
    private void heThong() {
        // Stop requests are drained first, so a stop followed by a start, as a settings change
        // produces, ends with a new service built from the new intent rather than the old
        // instance.
        while (shadowOf(app).getNextStoppedService() != null) { if (dv != null) dv.destroy(); dv = null; }
        // Only intents for DashcamService are acted on; other services the app starts are left
        // untouched.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (i.getComponent().getClassName().equals(DashcamService.class.getName())) {
                // A repeated start on a live service reuses dv and only delivers another
                // startCommand, as Android does.
                if (dv == null) dv = Robolectric.buildService(DashcamService.class, i).create();
                dv.startCommand(0, 1);
            }
        // Two simulated seconds let delayed work after the start run before the caller asserts.
        troi(2);
    }

    private static void troi(int giay) {
        // idleFor moves the paused main looper's clock forward and runs every task that falls due
        // in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(giay));
    }

    private static List<ProcessCameraProvider.Binding> ganVoi() throws Exception {
        return ProcessCameraProvider.getInstance(RuntimeEnvironment.getApplication()).get().getBindings();
    }

    @SuppressWarnings("unchecked")
    private static <T extends UseCase> T dung(Class<T> k) throws Exception {
        // Searches only the first binding and returns null when no use case of that class is
        // bound.
        for (UseCase u : ganVoi().get(0).group.getUseCases()) if (k.isInstance(u)) return (T) u;
        return null;
    }

    /** Bấm một nút chọn trong thiết lập (thứ tự nếu nhiều nút cùng chữ), rồi để hệ thống chạy lại dịch vụ. */
    private void chon(String nhan, int thu) {
        // thu picks among views with the same label in the depth-first order of Tim.tatCa, e.g.
        // index 1 for the second "Tắt" on the settings screen.
        Tim.tatCa(a.getWindow().getDecorView(), nhan).get(thu).performClick();
        heThong();
    }

    @Test
    public void ghi_xinQuyenRoiGhiTungDoanDonChoVaTat() {
        moManDashcam();
        Tim.bam(a, "Thiết lập");
        Tim.bam(a, "Bật ghi");
        // The first attempt runs without permissions, so the test expects a toast and a request
        // with code 24 instead of a service.
        assertEquals("Cần quyền máy ảnh và micrô", ShadowToast.getTextOfLatestToast());
        assertEquals(24, shadowOf(a).getLastRequestedPermission().requestCode);

        batGhi();
        assertTrue(Tim.chu(a, "đang ghi").isShown());
        // The test expects three segment files after 120 simulated seconds at the one-minute
        // setting.
        troi(120);
        File[] ds = Dashcam.dsFile(app);
        assertEquals(3, ds.length);
        Tim.bam(a, "Video");
        assertTrue(Tim.chu(a, "01/01 00:02:00").isShown());

        ShadowStatFs.registerStats(Dashcam.thuMuc(app), 100, 0, 0);   // ổ đầy: đoạn cũ nhất đi
        troi(60);
        // ds still holds the list taken before the disk was reported full, so these checks name
        // the two oldest segments.
        assertFalse(ds[0].exists());
        assertFalse(ds[1].exists());
        assertEquals(2, Dashcam.dsFile(app).length);

        Tim.bam(a, "Thiết lập");
        Tim.bam(a, "Tắt ghi");
        assertTrue(Tim.chu(a, "tắt").isShown());
        // The stop request must reach the service before the log and dangChay are read.
        heThong();
        assertTrue(Dashcam.prefs(app).getString("nhatKy", "").contains("dừng ghi"));
        assertFalse(DashcamService.dangChay);
        Dashcam.setBat(app, true);
        // With the enable flag set directly in preferences, resuming is expected to ask for the
        // service again, which heThong then starts.
        mc.pause().resume();
        heThong();
        assertTrue(DashcamService.dangChay);
    }

    @Test
    public void thietLap_moiHangDoiDieuXinCameraVaGhiLai() throws Exception {
        // Reporting concurrent camera support is what lets the two-camera option at the end of
        // this test be turned on.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_CONCURRENT, true);
        batGhi();
        // With no choice made, the default binding is camera "2", the 2.2 mm lens.
        assertEquals("2", ganVoi().get(0).cameraId);   // ống góc rộng nhất
        assertTrue(Tim.chu(a, "góc nhìn ngang 107°").isShown());
        Recorder r = dung(VideoCapture.class) == null ? null : (Recorder) dung(VideoCapture.class).getOutput();
        assertEquals(Quality.HD, r.getQualitySelector().getQuality());
        // One effect is bound by default; choosing the second "Tắt" below empties the list.
        assertEquals(1, ganVoi().get(0).group.getEffects().size());

        chon("71°", 0);
        assertEquals("0", ganVoi().get(0).cameraId);
        chon("1080p", 0);
        chon("24fps", 0);
        chon("8 Mb/s", 0);
        chon("90°", 0);
        chon("Tắt", 1);   // chèn ngày giờ
        VideoCapture<?> v = dung(VideoCapture.class);
        r = (Recorder) v.getOutput();
        assertEquals(Quality.FHD, r.getQualitySelector().getQuality());
        assertEquals(Integer.valueOf(24), v.getTargetFrameRate().getLower());
        assertEquals(8_000_000, r.getTargetVideoEncodingBitRate());
        // Target rotation 1 is Surface.ROTATION_90, matching the "90°" choice.
        assertEquals(1, v.getTargetRotation());
        assertTrue(ganVoi().get(0).group.getEffects().isEmpty());

        chon("Bật", 0);   // 2 camera trong 1 khung
        // Two-camera mode adds a second binding whose composition is scaled to 0.3 of the frame.
        assertEquals(2, ganVoi().size());
        assertEquals(0.3f, ganVoi().get(1).composition.getScaleX(), 0f);
        assertTrue(Tim.chu(a, "đang ghi · 2 camera trong 1 khung").isShown());
        chon("Camera trước", 0);
        assertEquals("1", ganVoi().get(0).cameraId);
        assertTrue(DashcamService.dangChay);
    }

    @Test
    public void ongKinhPinVaXemTrucTiep() throws Exception {
        pin(85, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        moManDashcam();
        PreviewView mat = Tim.loai(a.getWindow().getDecorView(), PreviewView.class);
        assertSame(mat.getSurfaceProvider(), dung(Preview.class).getSurfaceProvider());
        Tim.bam(a, "Thiết lập");
        assertTrue(Tim.chu(a, "107°").isShown());
        assertTrue(Tim.chu(a, "71°").isShown());
        assertTrue(Tim.chu(a, "85% · đang sạc").isShown());
        assertTrue(Tim.chu(a, "chưa chạy").isShown());
        // The first "Bật" button is the one that turned on two-camera mode in the settings test;
        // here, without the concurrent camera feature, it is disabled and the explanation shows.
        assertFalse(Tim.tatCa(a.getWindow().getDecorView(), "Bật").get(0).isEnabled());
        assertTrue(Tim.chu(a, "Máy này KHÔNG mở được hai camera cùng lúc. Phần cứng không cho, không phải lỗi cài đặt.").isShown());
        Tim.bam(a, "Đóng");
        // Closing the screen without recording leaves no camera bound.
        assertTrue(ganVoi().isEmpty());
    }

    private void pin(int muc, boolean sac) {
        // Sent sticky, so receivers registered later still get the last battery state; e.g. level
        // 85 over scale 100 gives 85%, and a plugged value of 1 is BATTERY_PLUGGED_AC.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", muc).putExtra("scale", 100).putExtra("plugged", sac ? 1 : 0));
        troi(1);
    }

    private void xe(float toc) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        // Speed is in metres per second, so xe(15) is 54 km/h.
        l.setSpeed(toc);
        // The fix carries the current elapsed-realtime stamp, so it is not older than the clock
        // when delivered.
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
        troi(1);
    }

    private boolean gps() {
        // True while at least one GPS update request is registered, which is how the test sees
        // whether the service stopped listening.
        return !shadowOf(app.getSystemService(LocationManager.class)).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty();
    }

    @Test
    public void tuDong_chayThiGhiDungYenThaoSacPinYeuThiNghi() {
        Dashcam.setTuDong(app, true);
        // With a three-minute standstill limit, the test expects recording to continue 170 seconds
        // after the 15 m/s fix and to be paused about 20 seconds after the zero-speed fix.
        Dashcam.setDungXePhut(app, 3);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SensorManager sm = app.getSystemService(SensorManager.class);
        // Without an accelerometer, getDefaultSensor below would return null and there would be no
        // sensor event to send.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        pin(80, true);
        batGhi();
        xe(15);
        troi(170);
        assertTrue(DashcamService.dangChay);
        xe(0);
        troi(20);
        mc.pause().resume();
        assertTrue(Tim.chu(a, "nghỉ · xe đứng yên 3 phút").isShown());
        assertFalse(gps());

        // A reading of 16 on the z axis is expected to make the service request GPS again.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{0, 0, 16f}).build());
        assertTrue(gps());
        xe(12);
        assertTrue(DashcamService.dangChay);

        Dashcam.setDungXePhut(app, 10);
        pin(80, false);
        // With a ten-minute standstill limit, 310 unplugged seconds while moving still record; the
        // stop that follows is expected to report the five-minute unplugged reason.
        troi(310);
        assertTrue(DashcamService.dangChay);
        xe(0);
        assertEquals("tháo sạc 5 phút", DashcamService.viSaoCho);

        Dashcam.setTuDong(app, false);
        // Battery rules apply even with automatic mode off: 15% unplugged pauses, and plugging in
        // at the same level resumes.
        pin(15, false);
        assertEquals("pin dưới 20%, không sạc", DashcamService.viSaoCho);
        pin(15, true);
        assertTrue(DashcamService.dangChay);
    }

    @Test
    public void canhBao_nguoiDung20GiayLucDoVaSac_anhMaHoaDayVaoTrang() throws Exception {
        Dashcam.setCanhBao(app, true);
        pin(80, true);
        batGhi();
        // Setter on the PoseDetector class; 25 simulated seconds in view are expected to produce
        // exactly one alert image.
        PoseDetector.setPersonInView(true);
        troi(25);
        File[] anh = DashcamBao.dsAnh(app);
        assertEquals(1, anh.length);
        assertEquals(1, DashcamService.baoDangCho);
        byte[] goi = Files.readAllBytes(anh[0].toPath());
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // The file holds a 12-byte IV first, then ciphertext with a 128-bit tag, decrypted with
        // the key from DashcamBao.khoa.
        c.init(Cipher.DECRYPT_MODE, DashcamBao.khoa(app), new GCMParameterSpec(128, goi, 0, 12));
        // doFinal only returns if the tag matches, and the test then expects the plaintext to
        // start with byte 0xFF.
        assertEquals((byte) 0xFF, c.doFinal(goi, 12, goi.length - 12)[0]);
        assertTrue(Tim.jsCuoi(a).contains("cảnh báo: có người đứng trước xe"));

        // These later periods, still present inside the quiet window, present for only 10 seconds,
        // and present while unplugged, are each expected to add no image.
        troi(120);   // vẫn đứng đó, trong 3 phút im
        PoseDetector.setPersonInView(false);
        troi(70);
        PoseDetector.setPersonInView(true);
        troi(10);    // chỉ 10 giây
        PoseDetector.setPersonInView(false);
        pin(80, false);
        PoseDetector.setPersonInView(true);
        troi(30);    // không sạc
        PoseDetector.setPersonInView(false);
        assertEquals(1, DashcamBao.dsAnh(app).length);

        // Zeroing the static counter leaves the stored file as the only source for the count shown
        // on resume.
        DashcamService.baoDangCho = 0;   // app mở lại, ảnh vẫn chờ
        mc.pause().resume();
        assertTrue(Tim.chu(a, "1 ảnh đang chờ gửi").isShown());
        DashcamBao.day(a, Tim.web(a));
        assertTrue(Tim.jsCuoi(a).startsWith("window.GH_CANH_BAO && window.GH_CANH_BAO({\"ten\":\"bao_"));
        // The page's callback answering "true" is what clears the pending count.
        shadowOf(Tim.web(a)).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(0, DashcamService.baoDangCho);
    }

    @Test
    public void video_moiTruoc30MotLanPhatVaXoaHet() throws Exception {
        // Thirty-five empty files, with the seconds field running 10 to 44 so name order is
        // recording order.
        for (int i = 10; i < 45; i++) new File(Dashcam.thuMuc(app), "GH_20261216_0930" + i + ".mp4").createNewFile();
        moManDashcam();
        Tim.bam(a, "Video");
        // The list shows at most 30 segments at first; the button loads the remaining 5.
        assertEquals(30, Tim.tatCa(a.getWindow().getDecorView(), "▶").size());
        Tim.bam(a, "Xem thêm (5 đoạn cũ hơn)");
        assertEquals(35, Tim.tatCa(a.getWindow().getDecorView(), "▶").size());

        ((android.view.View) Tim.chu(a, "16/12 09:30:20").getParent().getParent()).performClick();
        // Clicking the row, the time label's grandparent, opens the player, which shows "0 KB"
        // because the files are empty.
        assertTrue(Tim.chu(a, "16/12 09:30:20 · 0 KB").isShown());
        a.onBackPressed();
        assertFalse(Tim.chu(a, "16/12 09:30:20 · 0 KB").isShown());
        Tim.bam(a, "Mở đoạn mới nhất");
        assertTrue(Tim.chu(a, "16/12 09:30:44 · 0 KB").isShown());
        a.onBackPressed();

        Dashcam.setBat(app, true);
        // Deleting is refused while the enable flag is set.
        Tim.bam(a, "Xoá hết video đã ghi");
        assertEquals("Tắt ghi trước đã", ShadowToast.getTextOfLatestToast());
        Dashcam.setBat(app, false);
        Tim.bam(a, "Xoá hết video đã ghi");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Nothing is deleted until the dialog's positive button is pressed.
        assertEquals(35, Dashcam.dsFile(app).length);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, Dashcam.dsFile(app).length);
    }
}
