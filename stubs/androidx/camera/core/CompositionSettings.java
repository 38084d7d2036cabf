// Stand-in for CameraX (not served on any registry here; the camera is a device).
// Where one camera's picture goes in a frame composed from two cameras: offset and scale,
// in the frame's normalised coordinates (-1..1, y up), as CameraX takes them.
package androidx.camera.core;

public final class CompositionSettings {
    public static final CompositionSettings DEFAULT = new Builder().build();

    private final float offsetX, offsetY, scaleX, scaleY;

    private CompositionSettings(Builder b) {
        offsetX = b.offsetX; offsetY = b.offsetY; scaleX = b.scaleX; scaleY = b.scaleY;
    }

    public float getOffsetX() { return offsetX; }
    public float getOffsetY() { return offsetY; }
    public float getScaleX() { return scaleX; }
    public float getScaleY() { return scaleY; }

    public static final class Builder {
        private float offsetX, offsetY, scaleX = 1f, scaleY = 1f;

        public Builder setOffset(float x, float y) { offsetX = x; offsetY = y; return this; }

        public Builder setScale(float x, float y) { scaleX = x; scaleY = y; return this; }

        public CompositionSettings build() { return new CompositionSettings(this); }
    }
}
