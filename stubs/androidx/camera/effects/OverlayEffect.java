// Stand-in for CameraX (not served on any registry here; the camera is a device).
// Draws over the frames of its targets with the listener it is given; drawFrame lets a run see
// what the listener burns into a frame of a given size.
package androidx.camera.effects;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;

import androidx.camera.core.CameraEffect;
import androidx.core.util.Consumer;

import java.util.function.Function;

public class OverlayEffect extends CameraEffect {
    private Function<Frame, Boolean> onDraw;

    public OverlayEffect(int targets, int queueDepth, Handler handler, Consumer<Throwable> errorListener) {
        super(targets);
    }

    public void setOnDrawListener(Function<Frame, Boolean> listener) { onDraw = listener; }

    public Bitmap drawFrame(int width, int height) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (onDraw != null) onDraw.apply(new Frame(new Canvas(b)));
        return b;
    }
}
