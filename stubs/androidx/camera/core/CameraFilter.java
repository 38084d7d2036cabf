// Stand-in for CameraX (not served on any registry here; the camera is a device).
package androidx.camera.core;

import java.util.List;

public interface CameraFilter {
    List<CameraInfo> filter(List<CameraInfo> cameraInfos);
}
