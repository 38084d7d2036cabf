// Stand-in for CameraX (not served on any registry here; the camera is a device).
// Chooses a camera: by the side it faces, then by the filters added, in order; the first left wins.
package androidx.camera.core;

import java.util.ArrayList;
import java.util.List;

public final class CameraSelector {
    public static final int LENS_FACING_FRONT = 0;
    public static final int LENS_FACING_BACK = 1;

    private final List<CameraFilter> filters;

    private CameraSelector(List<CameraFilter> filters) { this.filters = filters; }

    public List<CameraInfo> filter(List<CameraInfo> cameraInfos) {
        List<CameraInfo> ds = new ArrayList<>(cameraInfos);
        for (CameraFilter f : filters) ds = f.filter(ds);
        return ds;
    }

    public static final class Builder {
        private final List<CameraFilter> filters = new ArrayList<>();

        public Builder requireLensFacing(int facing) {
            filters.add(ds -> {
                List<CameraInfo> giu = new ArrayList<>();
                for (CameraInfo i : ds) if (i.getLensFacing() == facing) giu.add(i);
                return giu;
            });
            return this;
        }

        public Builder addCameraFilter(CameraFilter f) { filters.add(f); return this; }

        public CameraSelector build() { return new CameraSelector(new ArrayList<>(filters)); }
    }
}
