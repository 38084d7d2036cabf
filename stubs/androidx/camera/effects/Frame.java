// Stand-in for CameraX (not served on any registry here; the camera is a device).
package androidx.camera.effects;

import android.graphics.Canvas;

public final class Frame {
    private final Canvas canvas;

    Frame(Canvas canvas) { this.canvas = canvas; }

    public Canvas getOverlayCanvas() { return canvas; }
}
