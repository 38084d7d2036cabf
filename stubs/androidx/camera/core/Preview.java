// Stand-in for CameraX (not served on any registry here; the camera is a device).
// The live view: frames go to the SurfaceProvider that a PreviewView hands out.
package androidx.camera.core;

public final class Preview extends UseCase {
    private SurfaceProvider surfaceProvider;

    public interface SurfaceProvider {}

    public void setSurfaceProvider(SurfaceProvider p) { surfaceProvider = p; }

    public SurfaceProvider getSurfaceProvider() { return surfaceProvider; }

    public static final class Builder {
        public Preview build() { return new Preview(); }
    }
}
