// Stand-in for CameraX (not served on any registry here; the camera is a device).
package androidx.camera.core;

public interface CameraInfo {
    int getLensFacing();
}
