// Stand-in for CameraX (not served on any registry here; the camera is a device).
// The live view: a black frame that hands out the SurfaceProvider a Preview draws into.
package androidx.camera.view;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

import androidx.camera.core.Preview;

public class PreviewView extends FrameLayout {
    public enum ScaleType { FILL_START, FILL_CENTER, FILL_END, FIT_START, FIT_CENTER, FIT_END }

    private ScaleType scaleType = ScaleType.FILL_CENTER;
    private final Preview.SurfaceProvider surfaceProvider = new Preview.SurfaceProvider() {};

    public PreviewView(Context c) {
        super(c);
        setBackgroundColor(Color.BLACK);
    }

    public void setScaleType(ScaleType t) { scaleType = t; }

    public Preview.SurfaceProvider getSurfaceProvider() { return surfaceProvider; }
}
