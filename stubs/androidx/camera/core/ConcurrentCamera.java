// Stand-in for CameraX (not served on any registry here; the camera is a device).
// Two cameras open at once, their pictures composed into one frame.
package androidx.camera.core;

import androidx.lifecycle.LifecycleOwner;

public final class ConcurrentCamera {

    public static final class SingleCameraConfig {
        private final CameraSelector selector;
        private final UseCaseGroup group;
        private final CompositionSettings composition;

        public SingleCameraConfig(CameraSelector selector, UseCaseGroup group,
                                  CompositionSettings composition, LifecycleOwner owner) {
            this.selector = selector;
            this.group = group;
            this.composition = composition;
        }

        public CameraSelector getCameraSelector() { return selector; }
        public UseCaseGroup getUseCaseGroup() { return group; }
        public CompositionSettings getCompositionSettings() { return composition; }
    }
}
