// Stand-in for CameraX (not served on any registry here; the camera is a device).
package androidx.camera.video;

public final class QualitySelector {
    private final Quality quality;

    private QualitySelector(Quality quality) { this.quality = quality; }

    public static QualitySelector from(Quality quality) { return new QualitySelector(quality); }

    public Quality getQuality() { return quality; }
}
