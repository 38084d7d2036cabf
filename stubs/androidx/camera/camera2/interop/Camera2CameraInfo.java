// Stand-in for CameraX (not served on any registry here; the camera is a device).
// A camera as the framework's CameraManager lists it: its id and the side it faces.
package androidx.camera.camera2.interop;

import androidx.camera.core.CameraInfo;

public final class Camera2CameraInfo implements CameraInfo {
    private final String cameraId;
    private final int lensFacing;

    public Camera2CameraInfo(String cameraId, int lensFacing) {
        this.cameraId = cameraId;
        this.lensFacing = lensFacing;
    }

    public static Camera2CameraInfo from(CameraInfo info) { return (Camera2CameraInfo) info; }

    public String getCameraId() { return cameraId; }

    @Override public int getLensFacing() { return lensFacing; }
}
