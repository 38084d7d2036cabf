// Stand-in for CameraX (not served on any registry here; the camera is a device).
// A camera bound to a lifecycle: what ProcessCameraProvider.bindToLifecycle returns.
package androidx.camera.core;

public interface Camera {
}
