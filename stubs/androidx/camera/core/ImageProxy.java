// Stand-in for CameraX (not served on any registry here; the camera is a device).
// One camera frame for analysis: a plain grey picture, as the stand-in camera sees nothing.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.Color;

public class ImageProxy implements AutoCloseable {
    private final int width, height;

    public ImageProxy(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public Bitmap toBitmap() {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.GRAY);
        return b;
    }

    @Override public void close() { }
}
