// Stand-in for CameraX (not served on any registry here; the camera is a device).
// Two cameras open at once, their pictures composed into one frame.
package androidx.camera.core;

import androidx.lifecycle.LifecycleOwner;

import java.util.List;

public final class ConcurrentCamera {
    private final List<Camera> cameras;

    public ConcurrentCamera(List<Camera> cameras) { this.cameras = cameras; }

    public List<Camera> getCameras() { return cameras; }

    public static final class SingleCameraConfig {
        private final CameraSelector selector;
        private final UseCaseGroup group;
        private final CompositionSettings composition;
        private final LifecycleOwner owner;

        public SingleCameraConfig(CameraSelector selector, UseCaseGroup group,
                                  CompositionSettings composition, LifecycleOwner owner) {
            this.selector = selector;
            this.group = group;
            this.composition = composition;
            this.owner = owner;
        }

        public CameraSelector getCameraSelector() { return selector; }
        public UseCaseGroup getUseCaseGroup() { return group; }
        public CompositionSettings getCompositionSettings() { return composition; }
        public LifecycleOwner getLifecycleOwner() { return owner; }
    }
}
