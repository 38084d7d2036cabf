// Stand-in for CameraX (not served on any registry here; the camera is a device).
// An effect on the frames of the use cases named by its targets.
package androidx.camera.core;

public abstract class CameraEffect {
    public static final int PREVIEW = 1;
    public static final int VIDEO_CAPTURE = 2;

    private final int targets;

    protected CameraEffect(int targets) { this.targets = targets; }

    public int getTargets() { return targets; }
}
