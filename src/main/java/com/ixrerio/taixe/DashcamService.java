/*
 * Foreground service that records video in timed segments with CameraX and decides, every 10 s and
 * on each battery broadcast, whether to record or pause. Static volatile fields publish status to
 * screens, while the camera provider, the current recording and the listeners live in the
 * instance. The listeners are given the main looper or executor. While paused, the accelerometer
 * stands in for GPS: a jolt turns GPS back on, and a speed reading marks the car as moving. When
 * recording on charge with the car parked, a pose detector watches frames and hands a snapshot to
 * DashcamBao if a person lingers.
 */
package com.ixrerio.taixe;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.display.DisplayManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.util.Range;
import android.util.SizeF;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;

import androidx.camera.camera2.interop.Camera2CameraInfo;
import androidx.camera.core.CameraEffect;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CompositionSettings;
import androidx.camera.core.ConcurrentCamera;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.core.UseCaseGroup;
import androidx.camera.effects.OverlayEffect;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.video.FileOutputOptions;
import androidx.camera.video.Quality;
import androidx.camera.video.QualitySelector;
import androidx.camera.video.Recorder;
import androidx.camera.video.Recording;
import androidx.camera.video.VideoCapture;
import androidx.camera.video.VideoRecordEvent;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.LifecycleService;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.pose.PoseDetection;
import com.google.mlkit.vision.pose.PoseDetector;
import com.google.mlkit.vision.pose.PoseDetectorOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * Dịch vụ camera hành trình: ghi từng đoạn Dashcam.phut phút vào Dashcam.thuMuc theo thiết lập,
 * tự ghi theo xe và nghỉ theo luật ở ghi chú "TỰ ĐỘNG", canh người đứng trước xe theo "CẢNH BÁO".
 */
public class DashcamService extends LifecycleService {

    // Trạng thái cho màn dashcam và màn chính đọc.
    static volatile boolean dangChay, dangCho, doiCamThat;
    /**
     * viSaoCho holds the pause reason while dangCho is set; loiCuoi holds the last error message
     * shown to screens.
     */
    static volatile String viSaoCho, loiCuoi;
    /**
     * gocNhin is the rounded horizontal angle of the lens last resolved by chonCam. baoDangCho
     * counts saved alert images still waiting for the page.
     */
    static volatile int gocNhin, baoDangCho;

    private static final int MA_THONG_BAO = 4;
    /** Nhịp xét lại luật tự động. */
    private static final long NHIP_MS = 10_000L;
    /** Từ tốc độ này (m/s, khoảng 7 km/h) là xe đang chạy. */
    private static final float TOC_CHAY = 2f;
    /** Gia tốc lệch khỏi trọng lực chừng này (m/s²) là máy bị rung. */
    private static final float NGUONG_RUNG = 1.5f;
    /**
     * This array is indexed by Dashcam.phanGiai, so that setting must stay within 0..3.
     */
    private static final Quality[] CHAT_LUONG = {Quality.SD, Quality.HD, Quality.FHD, Quality.UHD};

    /**
     * These are static so that datXem, called from a screen without the service instance, can
     * reach the preview of a running recording.
     */
    private static Preview.SurfaceProvider xem;
    private static Preview matXem;
    /**
     * cpuDau is -1 while the service is not set up. onStartCommand uses it to tell a repeat start
     * from the first, and docTieuThu uses it with tuongDau as its baseline.
     */
    private static long cpuDau = -1, tuongDau;

    private final Handler tay = new Handler(Looper.getMainLooper());
    private ProcessCameraProvider camera;
    private VideoCapture<Recorder> video;
    private Recording doan;
    /**
     * Each segment gets a number, so a Finalize event from an older recording cannot start a
     * second chain.
     */
    private int soDoan;
    private OrientationEventListener huong;
    private PoseDetector doNguoi;

    private LocationManager viTri;
    private SensorManager camBien;
    private boolean gpsBat, dangCanh, xeChay, dangSac;
    private int mucPin = -1;
    private long lucChayCuoi, lucRutSac;
    /**
     * A value of -1 means no person streak is running or no alert has been given yet.
     */
    private long lucThayNguoi = -1, lucBaoCuoi = -1;

    // ------------------------------------------------------------ gọi từ màn hình ---

    static boolean duQuyen(Context c) {
        // Both permissions are required because every segment is recorded with audio.
        return c.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && c.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    static void batDau(Context c) {
        // The service must then call startForeground promptly, which onStartCommand does first.
        c.startForegroundService(new Intent(c, DashcamService.class));
    }

    /** Màn hình vẽ lại ngay sau khi gọi, nên trạng thái thôi ghi từ đây, không đợi onDestroy. */
    static void dungLai(Context c) {
        if (dangChay || dangCho) NhatKy.ghi(c, "dừng ghi");
        // Clearing the flags here lets a redraw right after this call show recording as stopped;
        // onDestroy does the rest.
        dangChay = dangCho = false;
        c.stopService(new Intent(c, DashcamService.class));
    }

    /** Gắn (hoặc gỡ với null) mặt xem trực tiếp; lúc không ghi thì mở camera chỉ để xem. */
    static void datXem(Context c, Preview.SurfaceProvider sp) {
        xem = sp;
        // While recording, only the surface of the existing preview is swapped, so the bound
        // recording is not rebound.
        if (dangChay && matXem != null) { matXem.setSurfaceProvider(sp); return; }
        ListenableFuture<ProcessCameraProvider> f = ProcessCameraProvider.getInstance(c);
        f.addListener(() -> {
            // This is checked again because recording may have started while the provider future
            // was pending.
            if (dangChay) return;
            try {
                ProcessCameraProvider p = f.get();
                // unbindAll drops any earlier preview-only binding, so passing null for sp simply
                // closes the camera.
                p.unbindAll();
                if (xem == null) return;
                Preview pv = new Preview.Builder().build();
                pv.setSurfaceProvider(xem);
                // A fresh ChuXem, already RESUMED, keeps this preview bound until the next
                // unbindAll.
                p.bindToLifecycle(new ChuXem(), chonCam(c), new UseCaseGroup.Builder().addUseCase(pv).build());
            } catch (Exception e) {
                loiCuoi = "Không mở được camera: " + e.getMessage();
            }
        }, ContextCompat.getMainExecutor(c));
    }

    /** Một ống kính của mặt camera đang chọn, kèm góc nhìn ngang (0 là máy không khai). */
    static final class Ong {
        final String id;
        final float goc;

        Ong(String id, float goc) { this.id = id; this.goc = goc; }

        String nhan() { return goc > 0 ? Math.round(goc) + "°" : "Ống " + id; }
    }

    static List<Ong> dsOng(Context c) {
        List<Ong> ds = new ArrayList<>();
        // Dashcam.camera 1 selects the front side; any other value selects the back.
        int mat = Dashcam.camera(c) == 1 ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
        try {
            CameraManager cm = c.getSystemService(CameraManager.class);
            for (String id : cm.getCameraIdList()) {
                CameraCharacteristics ts = cm.getCameraCharacteristics(id);
                Integer f = ts.get(CameraCharacteristics.LENS_FACING);
                if (f == null || f != mat) continue;
                SizeF cam = ts.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
                float[] tieu = ts.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
                float goc = 0;
                if (cam != null && tieu != null && tieu.length > 0) {
                    float ngan = tieu[0];
                    for (float t : tieu) ngan = Math.min(ngan, t);
                    // The horizontal angle comes from the shortest focal length as 2·atan(width /
                    // (2·focal)). For example, a 6.4 mm sensor with a 4.0 mm focal length gives
                    // 2·atan(0.8) ≈ 77°.
                    if (ngan > 0) goc = (float) Math.toDegrees(2 * Math.atan(cam.getWidth() / (2 * ngan)));
                }
                ds.add(new Ong(id, goc));
            }
        } catch (Exception ignored) { }
        return ds;
    }

    static void hoiDanhSachOng(Context c, Consumer<List<Ong>> traLoi) {
        // Posting makes the reply arrive later on the main thread, even though the lookup itself
        // is synchronous.
        new Handler(Looper.getMainLooper()).post(() -> traLoi.accept(dsOng(c)));
    }

    static void hoiDoiCam(Context c, Consumer<Boolean> traLoi) {
        new Handler(Looper.getMainLooper()).post(() -> traLoi.accept(
                c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_CONCURRENT)));
    }

    /** Ống theo thiết lập: ongId, không thì ống góc rộng nhất khi gocRong, không thì ống mặc định. */
    static CameraSelector chonCam(Context c) {
        List<Ong> ds = dsOng(c);
        Ong chon = null;
        // A saved lens id wins; if it matches several entries, the last one is kept.
        for (Ong o : ds) if (o.id.equals(Dashcam.ongId(c))) chon = o;
        // Otherwise, with the wide-angle setting on, the largest angle is taken, so a lens
        // reporting 0 loses to any known angle.
        if (chon == null && Dashcam.gocRong(c)) for (Ong o : ds) if (chon == null || o.goc > chon.goc) chon = o;
        // When nothing was chosen, gocNhin reports the first listed lens, while the selector below
        // filters by facing only.
        Ong dung = chon != null ? chon : ds.isEmpty() ? null : ds.get(0);
        gocNhin = dung == null ? 0 : Math.round(dung.goc);
        CameraSelector.Builder b = new CameraSelector.Builder().requireLensFacing(
                Dashcam.camera(c) == 1 ? CameraSelector.LENS_FACING_FRONT : CameraSelector.LENS_FACING_BACK);
        if (chon != null) {
            String id = chon.id;
            // The filter keeps only the chosen Camera2 id, so CameraX cannot bind another lens of
            // the same facing.
            b.addCameraFilter(infos -> {
                List<CameraInfo> giu = new ArrayList<>();
                for (CameraInfo i : infos) if (Camera2CameraInfo.from(i).getCameraId().equals(id)) giu.add(i);
                return giu;
            });
        }
        return b.build();
    }

    static String mucPinDoc(Context c) {
        Intent b = c.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (b == null) return "không rõ";
        return phanTramPin(b) + "% · " + (b.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0 ? "đang sạc" : "không sạc");
    }

    private static int phanTramPin(Intent b) {
        // The level is scaled to a percentage, and Math.max guards against a zero scale. Level 45
        // of scale 50 gives 90. A missing level gives a negative value, which lyDoNghi treats as
        // unknown.
        return b.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100 / Math.max(1, b.getIntExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /** Phần trăm CPU app dùng kể từ lúc dịch vụ bật. */
    static String docTieuThu() {
        if (cpuDau < 0) return "chưa chạy";
        // CPU time is divided by wall time since start, both in ms. For example, 3 s of CPU over
        // 60 s reads 5.0%, and the result can exceed 100% when several threads run at once.
        long tuong = SystemClock.elapsedRealtime() - tuongDau;
        if (tuong <= 0) return "0% CPU";
        return String.format(Locale.getDefault(), "%.1f%% CPU từ lúc bật",
                100f * (Process.getElapsedCpuTime() - cpuDau) / tuong);
    }

    // ------------------------------------------------------------ vòng đời dịch vụ ---

    private final BroadcastReceiver pin = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            mucPin = phanTramPin(i);
            boolean sac = i.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
            // lucRutSac is 0 while charging. Only the first unplugged broadcast stamps it, and
            // later ones keep that time.
            if (sac) lucRutSac = 0;
            else if (lucRutSac == 0) lucRutSac = SystemClock.elapsedRealtime();
            dangSac = sac;
            // Before the provider is ready, this only seeds the battery fields, including from the
            // sticky broadcast delivered at registration.
            if (camera != null) xet();
        }
    };

    private final Runnable nhip = new Runnable() {
        @Override public void run() {
            xet();
            // The runnable reposts itself, so the loop runs until removeCallbacksAndMessages in
            // onDestroy.
            tay.postDelayed(this, NHIP_MS);
        }
    };

    /**
     * Stopping the recording produces its Finalize event, and batDoan starts the next segment from
     * there.
     */
    private final Runnable catDoan = () -> { if (doan != null) doan.stop(); };

    private final LocationListener ngheViTri = this::khiViTri;

    private final SensorEventListener ngheRung = new SensorEventListener() {
        @Override public void onSensorChanged(SensorEvent e) {
            float g = (float) Math.sqrt(e.values[0] * e.values[0] + e.values[1] * e.values[1] + e.values[2] * e.values[2]);
            // A magnitude near 9.81 m/s² means the phone is at rest. A reading of 10.5 is off by
            // 0.69 and is ignored; 11.5 is off by 1.69 and counts as a jolt.
            if (Math.abs(g - SensorManager.GRAVITY_EARTH) < NGUONG_RUNG) return;
            // Máy rung: tắt canh, bật GPS xem xe có lăn bánh không.
            tatCanh();
            batGps();
        }
        @Override public void onAccuracyChanged(Sensor s, int a) { }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        viTri = getSystemService(LocationManager.class);
        camBien = getSystemService(SensorManager.class);
        huong = new OrientationEventListener(this) {
            @Override public void onOrientationChanged(int d) {
                if (d == ORIENTATION_UNKNOWN || video == null) return;
                // Device degrees map to a surface rotation by quadrant; for example, 100° falls in
                // 45..134 and gives ROTATION_270.
                video.setTargetRotation(d >= 315 || d < 45 ? Surface.ROTATION_0
                        : d < 135 ? Surface.ROTATION_270 : d < 225 ? Surface.ROTATION_180 : Surface.ROTATION_90);
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Notification n = thongBao("Camera hành trình đang khởi động");
        // From Android R the foreground types must be given, and location is added only when fine
        // location is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            int loai = ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
            if (coViTri()) loai |= ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;
            startForeground(MA_THONG_BAO, n, loai);
        } else startForeground(MA_THONG_BAO, n);
        // A repeat start only refreshes the foreground notification, because cpuDau ≥ 0 means
        // setup already ran.
        if (cpuDau >= 0) return START_STICKY;   // đã chạy rồi
        if (!duQuyen(this)) {
            loiCuoi = "Chưa cấp quyền máy ảnh và micrô";
            NhatKy.ghi(this, "lỗi: " + loiCuoi);
            stopSelf();
            return START_NOT_STICKY;
        }
        loiCuoi = null;
        cpuDau = Process.getElapsedCpuTime();
        // lucChayCuoi starts at now, so in auto mode a parked car still gets the full dungXeMs
        // before the first pause.
        tuongDau = lucChayCuoi = SystemClock.elapsedRealtime();
        registerReceiver(pin, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        ListenableFuture<ProcessCameraProvider> f = ProcessCameraProvider.getInstance(this);
        f.addListener(() -> {
            try { camera = f.get(); } catch (Exception e) { loi("không mở được camera: " + e.getMessage()); return; }
            xet();
            tay.postDelayed(nhip, NHIP_MS);
        }, ContextCompat.getMainExecutor(this));
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // This is read before dungGhi clears the flags, so the log line reflects the state at
        // destruction.
        boolean dangLam = dangChay || dangCho;
        dungGhi();
        tatGps();
        tatCanh();
        tay.removeCallbacksAndMessages(null);
        // The receiver is registered right after cpuDau is set, so this guard skips unregistering
        // when setup never ran.
        if (cpuDau >= 0) unregisterReceiver(pin);
        if (dangLam) NhatKy.ghi(this, "dừng ghi");
        dangCho = false;
        viSaoCho = null;
        cpuDau = -1;
        if (doNguoi != null) doNguoi.close();
        // Màn dashcam còn mở thì camera quay về chỉ để xem.
        if (xem != null) datXem(getApplicationContext(), xem);
        super.onDestroy();
    }

    private Notification thongBao(String noiDung) {
        return KeepAliveService.thongBao(this, "dashcam", "Camera hành trình", noiDung);
    }

    private void doiThongBao(String noiDung) {
        getSystemService(NotificationManager.class).notify(MA_THONG_BAO, thongBao(noiDung));
    }

    private void loi(String s) {
        loiCuoi = s;
        NhatKy.ghi(this, "lỗi: " + s);
        dungGhi();
        stopSelf();
    }

    // ------------------------------------------------------------ luật tự động ---

    private boolean coViTri() {
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Lý do phải nghỉ lúc này, null là ghi. Pin dưới PIN_THAP mà không sạc thì nghỉ dù chế độ nào.
     * Tự động (cần quyền vị trí để biết xe chạy): xe chạy là ghi; đứng yên đủ dungXeMs, hoặc tháo
     * sạc đủ THAO_SAC_MS, thì nghỉ. Tắt tự động: ghi liên tục.
     */
    private String lyDoNghi() {
        long now = SystemClock.elapsedRealtime();
        // Low battery without charging pauses in every mode. mucPin -1, meaning no broadcast yet,
        // never pauses.
        if (mucPin >= 0 && mucPin < Dashcam.PIN_THAP && !dangSac)
            return "pin dưới " + Dashcam.PIN_THAP + "%, không sạc";
        // Recording continues without auto mode, without location permission, or while the car is
        // moving.
        if (!Dashcam.tuDong(this) || !coViTri() || xeChay) return null;
        if (now - lucChayCuoi >= Dashcam.dungXeMs(this))
            return "xe đứng yên " + Dashcam.dungXePhut(this) + " phút";
        if (lucRutSac > 0 && now - lucRutSac >= Dashcam.THAO_SAC_MS)
            return "tháo sạc " + Dashcam.THAO_SAC_MS / 60_000 + " phút";
        return null;
    }

    private void xet() {
        if (camera == null) return;
        String ly = lyDoNghi();
        // Only changes act. A running recording is left alone, and a pause is redone only when its
        // reason differs, so the log and notification do not repeat every tick.
        if (ly == null) { if (!dangChay) ghi(); }
        else if (!dangCho || !ly.equals(viSaoCho)) nghi(ly);
    }

    private void khiViTri(Location l) {
        // A fix without speed counts as not moving; TOC_CHAY of 2 m/s is 7.2 km/h.
        xeChay = l.hasSpeed() && l.getSpeed() >= TOC_CHAY;
        if (xeChay) lucChayCuoi = SystemClock.elapsedRealtime();
        else if (dangCho) {
            // Rung mà xe không chạy: tắt GPS, canh tiếp.
            tatGps();
            batCanh();
        }
        xet();
    }

    private void batGps() {
        // gpsBat prevents duplicate requests; the call does nothing without permission or outside
        // auto mode.
        if (gpsBat || !coViTri() || !Dashcam.tuDong(this)) return;
        try {
            viTri.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, ngheViTri, Looper.getMainLooper());
            gpsBat = true;
        } catch (Exception e) {
            NhatKy.ghi(this, "lỗi GPS: " + e.getMessage());
        }
    }

    private void tatGps() {
        if (!gpsBat) return;
        viTri.removeUpdates(ngheViTri);
        gpsBat = false;
    }

    /** Nhờ cảm biến gia tốc gác thay GPS; máy không có thì để GPS bật. */
    private void batCanh() {
        Sensor s = camBien == null ? null : camBien.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Without an accelerometer, GPS stays on as the watcher.
        if (s == null) { batGps(); return; }
        // registerListener returns false on failure, leaving dangCanh false so a later call
        // retries.
        if (!dangCanh) dangCanh = camBien.registerListener(ngheRung, s, SensorManager.SENSOR_DELAY_NORMAL);
    }

    private void tatCanh() {
        if (!dangCanh) return;
        camBien.unregisterListener(ngheRung);
        dangCanh = false;
    }

    private void nghi(String ly) {
        dungGhi();
        dangCho = true;
        viSaoCho = ly;
        NhatKy.ghi(this, "nghỉ: " + ly);
        doiThongBao("Nghỉ · " + ly);
        // GPS is switched off before the accelerometer takes over, so only one watcher runs during
        // a pause.
        tatGps();
        batCanh();
    }

    // ------------------------------------------------------------ ghi hình ---

    private void ghi() {
        // lai records whether this resumes from a pause, which chooses the log text.
        boolean lai = dangCho;
        dangCho = false;
        viSaoCho = null;
        tatCanh();
        batGps();
        try {
            ganCamera();
        } catch (Exception e) {
            loi("không mở được camera: " + e.getMessage());
            return;
        }
        dangChay = true;
        NhatKy.ghi(this, lai ? "ghi lại" : "bắt đầu ghi");
        doiThongBao(doiCamThat ? "Đang ghi · 2 camera" : "Đang ghi");
        batDoan();
    }

    private void ganCamera() {
        // unbindAll also drops a preview-only binding made by datXem.
        camera.unbindAll();
        doiCamThat = false;
        Recorder rec = new Recorder.Builder()
                .setQualitySelector(QualitySelector.from(CHAT_LUONG[Dashcam.phanGiai(this)]))
                .setTargetVideoEncodingBitRate(Dashcam.bitrate(this))
                .build();
        int fps = Dashcam.fps(this), xoay = Dashcam.xoay(this);
        boolean tuXoay = xoay == Dashcam.XOAY_TU_DONG;
        video = new VideoCapture.Builder<>(rec)
                .setTargetFrameRate(new Range<>(fps, fps))
                .setTargetRotation(tuXoay ? getSystemService(DisplayManager.class)
                        .getDisplay(Display.DEFAULT_DISPLAY).getRotation() : xoay)
                .build();
        if (tuXoay) huong.enable(); else huong.disable();
        matXem = new Preview.Builder().build();
        matXem.setSurfaceProvider(xem);
        UseCaseGroup.Builder nhom = new UseCaseGroup.Builder().addUseCase(matXem).addUseCase(video);
        if (Dashcam.chenGio(this)) nhom.addEffect(dauGio());
        CameraSelector chinh = chonCam(this);
        if (Dashcam.doiCam(this)) {
            // Cam chính cả khung, cam kia thu nhỏ góc dưới phải; máy không cho thì ghi một cam.
            UseCaseGroup g = nhom.build();
            CameraSelector phu = new CameraSelector.Builder().requireLensFacing(Dashcam.camera(this) == 1
                    ? CameraSelector.LENS_FACING_BACK : CameraSelector.LENS_FACING_FRONT).build();
            try {
                camera.bindToLifecycle(Arrays.asList(
                        new ConcurrentCamera.SingleCameraConfig(chinh, g, CompositionSettings.DEFAULT, this),
                        new ConcurrentCamera.SingleCameraConfig(phu, g, new CompositionSettings.Builder()
                                .setOffset(0.65f, -0.65f).setScale(0.3f, 0.3f).build(), this)));
                doiCamThat = true;
                return;
            } catch (Exception e) {
                NhatKy.ghi(this, "không ghi được 2 camera: " + e.getMessage());
            }
        }
        // The analysis use case is added only on the single-camera path, so person alerts are off
        // whenever two cameras bind.
        if (Dashcam.canhBao(this)) nhom.addUseCase(phanTich());
        camera.bindToLifecycle(this, chinh, nhom.build());
    }

    /** Ngày giờ nung vào hình, góc dưới trái. */
    private OverlayEffect dauGio() {
        OverlayEffect e = new OverlayEffect(CameraEffect.VIDEO_CAPTURE | CameraEffect.PREVIEW, 0, tay,
                loi -> NhatKy.ghi(this, "lỗi chèn giờ: " + loi.getMessage()));
        Paint but = new Paint(Paint.ANTI_ALIAS_FLAG);
        but.setColor(Color.WHITE);
        but.setShadowLayer(2f, 1f, 1f, Color.BLACK);
        SimpleDateFormat dang = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
        e.setOnDrawListener(khung -> {
            Canvas c = khung.getOverlayCanvas();
            // Clearing first leaves only the current timestamp on the overlay.
            c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            // Margin and text size scale with frame height; a 1080 px frame gives a 27 px margin
            // and 45 px text.
            float le = c.getHeight() / 40f;
            but.setTextSize(c.getHeight() / 24f);
            c.drawText(dang.format(new Date()), le, c.getHeight() - le, but);
            return true;
        });
        return e;
    }

    private void batDoan() {
        if (!dangChay) return;
        Dashcam.don(this, Dashcam.coDoan(this));
        File f = new File(Dashcam.thuMuc(this),
                "GH_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(System.currentTimeMillis()) + ".mp4");
        int lan = ++soDoan;
        doan = video.getOutput().prepareRecording(this, new FileOutputOptions.Builder(f).build())
                .withAudioEnabled()
                .start(ContextCompat.getMainExecutor(this), su -> {
                    if (!(su instanceof VideoRecordEvent.Finalize)) return;
                    if (((VideoRecordEvent.Finalize) su).hasError()) NhatKy.ghi(this, "lỗi: ghi đoạn " + f.getName());
                    // Only the newest segment's Finalize chains another, and only while recording.
                    // dungGhi clears dangChay first, so stopping ends the chain.
                    if (dangChay && lan == soDoan) batDoan();
                });
        // When the timer fires, catDoan stops the segment after Dashcam.phut minutes.
        tay.postDelayed(catDoan, Dashcam.phut(this) * 60_000L);
    }

    private void dungGhi() {
        // The flag is cleared before the stop, so the Finalize handler does not start a new
        // segment.
        dangChay = false;
        doiCamThat = false;
        tay.removeCallbacks(catDoan);
        if (doan != null) { doan.stop(); doan = null; }
        if (huong != null) huong.disable();
        if (camera != null) camera.unbindAll();
        matXem = null;
        // Resetting the streak means a person seen before a pause does not count toward the next
        // alert.
        lucThayNguoi = -1;
    }

    // ------------------------------------------------------------ cảnh báo người ---

    private ImageAnalysis phanTich() {
        // The detector is created once and reused across rebinds; onDestroy closes it.
        if (doNguoi == null) doNguoi = PoseDetection.getClient(new PoseDetectorOptions.Builder()
                .setDetectorMode(PoseDetectorOptions.STREAM_MODE).build());
        ImageAnalysis a = new ImageAnalysis.Builder().build();
        a.setAnalyzer(ContextCompat.getMainExecutor(this), anh -> {
            Bitmap b = anh.toBitmap();
            // The frame is copied to a bitmap before close, so the analyzer can receive the next
            // frame while detection works on the copy.
            anh.close();
            doNguoi.process(InputImage.fromBitmap(b, 0)).addOnSuccessListener(
                    tu -> xetNguoi(!tu.getAllPoseLandmarks().isEmpty(), b));
        });
        return a;
    }

    /**
     * Chỉ khi xe đỗ và còn sạc: người đứng liền DUNG_LI_MS thì chụp, mã hoá, giữ chờ trang nhận;
     * sau một lần báo thì im IM_SAU_BAO_MS.
     */
    private void xetNguoi(boolean coNguoi, Bitmap khung) {
        long now = SystemClock.elapsedRealtime();
        // Any miss, or any failed condition, resets the streak, so the person must appear in
        // consecutive detections.
        if (!coNguoi || !dangChay || xeChay || !dangSac) { lucThayNguoi = -1; return; }
        if (lucThayNguoi < 0) { lucThayNguoi = now; return; }
        if (now - lucThayNguoi < Dashcam.DUNG_LI_MS) return;
        // After an alert, further alerts wait until IM_SAU_BAO_MS has passed.
        if (lucBaoCuoi >= 0 && now - lucBaoCuoi < Dashcam.IM_SAU_BAO_MS) return;
        lucBaoCuoi = now;
        lucThayNguoi = -1;
        ByteArrayOutputStream anh = new ByteArrayOutputStream();
        khung.compress(Bitmap.CompressFormat.JPEG, 85, anh);
        try {
            DashcamBao.luu(this, anh.toByteArray(), System.currentTimeMillis());
            NhatKy.ghi(this, "cảnh báo: có người đứng trước xe");
        } catch (Exception e) {
            NhatKy.ghi(this, "lỗi: không lưu được ảnh cảnh báo");
        }
        // The page is pushed even when saving failed, which also refreshes baoDangCho from the
        // folder.
        MainActivity.dayAnhCanhBao();
    }

    /** Chủ vòng đời cho camera khi chỉ mở để xem. */
    private static final class ChuXem implements LifecycleOwner {
        private final LifecycleRegistry vong = new LifecycleRegistry(this);

        /**
         * The owner is RESUMED from construction and never changes state, so only unbindAll
         * releases its preview.
         */
        ChuXem() { vong.setCurrentState(Lifecycle.State.RESUMED); }

        @Override public Lifecycle getLifecycle() { return vong; }
    }
}
