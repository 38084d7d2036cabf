// Stand-in for CameraX (not served on any registry here; the camera is a device).
// Frames for analysis: while bound, the stand-in camera hands one frame a second to the analyzer.
package androidx.camera.core;

import java.util.concurrent.Executor;

public final class ImageAnalysis extends UseCase {
    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    private Executor executor;
    private Analyzer analyzer;

    public void setAnalyzer(Executor e, Analyzer a) { executor = e; analyzer = a; }

    /** Called by the stand-in camera for each frame. */
    public void deliverFrame(ImageProxy frame) {
        Analyzer a = analyzer;
        if (a != null) executor.execute(() -> a.analyze(frame));
    }

    public static final class Builder {
        public ImageAnalysis build() { return new ImageAnalysis(); }
    }
}
