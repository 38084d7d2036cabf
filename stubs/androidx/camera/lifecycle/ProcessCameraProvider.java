// Stand-in for CameraX (not served on any registry here; the camera is a device).
// Binds use cases to the cameras that the framework's CameraManager lists, and keeps what is
// bound (camera ids, use cases with their settings, effects, place in the frame) where a run can
// read it. While something is bound, one frame a second goes to each bound ImageAnalysis. Two cameras at once only where the phone declares FEATURE_CAMERA_CONCURRENT.
package androidx.camera.lifecycle;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Looper;

import androidx.camera.camera2.interop.Camera2CameraInfo;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CompositionSettings;
import androidx.camera.core.ConcurrentCamera;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.UseCase;
import androidx.camera.core.UseCaseGroup;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public final class ProcessCameraProvider {

    /** One bound camera. */
    public static final class Binding {
        public final String cameraId;
        public final UseCaseGroup group;
        public final CompositionSettings composition;

        Binding(String cameraId, UseCaseGroup group, CompositionSettings composition) {
            this.cameraId = cameraId;
            this.group = group;
            this.composition = composition;
        }
    }

    private static ProcessCameraProvider instance;
    private final Context context;
    private final List<Binding> bindings = new ArrayList<>();
    private final Handler frames = new Handler(Looper.getMainLooper());
    private final Runnable frame = new Runnable() {
        @Override public void run() {
            for (Binding b : new ArrayList<>(bindings))
                for (UseCase u : b.group.getUseCases())
                    if (u instanceof ImageAnalysis) ((ImageAnalysis) u).deliverFrame(new ImageProxy(320, 240));
            frames.postDelayed(this, 1000);
        }
    };

    private ProcessCameraProvider(Context context) { this.context = context; }

    /**
     * Unlike CameraX, whose future completes only after camera initialisation, this stub's future
     * is already done, and addListener runs the listener at once on the given executor.
     */
    public static synchronized ListenableFuture<ProcessCameraProvider> getInstance(Context c) {
        if (instance == null || instance.context != c.getApplicationContext())
            instance = new ProcessCameraProvider(c.getApplicationContext());
        ProcessCameraProvider p = instance;
        return new ListenableFuture<ProcessCameraProvider>() {
            @Override public void addListener(Runnable r, Executor e) { e.execute(r); }
            @Override public boolean cancel(boolean b) { return false; }
            @Override public boolean isCancelled() { return false; }
            @Override public boolean isDone() { return true; }
            @Override public ProcessCameraProvider get() { return p; }
            @Override public ProcessCameraProvider get(long t, TimeUnit u) { return p; }
        };
    }

    public List<CameraInfo> getAvailableCameraInfos() {
        List<CameraInfo> ds = new ArrayList<>();
        try {
            CameraManager cm = context.getSystemService(CameraManager.class);
            for (String id : cm.getCameraIdList()) {
                Integer f = cm.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                // Any camera not facing front is reported as back here, whereas CameraX reports
                // external cameras as LENS_FACING_EXTERNAL.
                ds.add(new Camera2CameraInfo(id, f != null && f == CameraCharacteristics.LENS_FACING_FRONT
                        ? CameraSelector.LENS_FACING_FRONT : CameraSelector.LENS_FACING_BACK));
            }
        } catch (Exception ignored) { }
        return ds;
    }

    private Camera bind(CameraSelector s, UseCaseGroup g, CompositionSettings cs) {
        List<CameraInfo> ds = s.filter(getAvailableCameraInfos());
        if (ds.isEmpty()) throw new IllegalArgumentException("No available camera can be found");
        bindings.add(new Binding(Camera2CameraInfo.from(ds.get(0)).getCameraId(), g, cs));
        frames.removeCallbacks(frame);
        frames.postDelayed(frame, 1000);
        return new Camera() {};
    }

    /**
     * The owner is ignored, so this binding never follows the lifecycle. CameraX, by contrast,
     * stops and releases the cameras as the owner is destroyed.
     */
    public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCaseGroup group) {
        return bind(selector, group, CompositionSettings.DEFAULT);
    }

    public ConcurrentCamera bindToLifecycle(List<ConcurrentCamera.SingleCameraConfig> configs) {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_CONCURRENT))
            throw new UnsupportedOperationException("Concurrent camera is not supported on the device");
        try {
            for (ConcurrentCamera.SingleCameraConfig c : configs)
                bind(c.getCameraSelector(), c.getUseCaseGroup(), c.getCompositionSettings());
        } catch (RuntimeException e) {
            unbindAll();
            throw e;
        }
        return new ConcurrentCamera();
    }

    public void unbindAll() {
        bindings.clear();
        frames.removeCallbacks(frame);
    }

    public List<Binding> getBindings() { return Collections.unmodifiableList(bindings); }
}
