// Stand-in for CameraX (not served on any registry here; the camera is a device).
// The video use case; keeps the frame rate and rotation asked for.
package androidx.camera.video;

import android.util.Range;

import androidx.camera.core.UseCase;

public final class VideoCapture<T> extends UseCase {
    private final T output;
    private final Range<Integer> targetFrameRate;

    private VideoCapture(T output, Range<Integer> fps) {
        this.output = output;
        this.targetFrameRate = fps;
        if (output instanceof Recorder) ((Recorder) output).videoCapture = this;
    }

    public static <T> VideoCapture<T> withOutput(T output) { return new VideoCapture<>(output, null); }

    public T getOutput() { return output; }

    public Range<Integer> getTargetFrameRate() { return targetFrameRate; }

    public static final class Builder<T> {
        private final T output;
        private Range<Integer> fps;
        private int rotation;

        public Builder(T output) { this.output = output; }

        public Builder<T> setTargetFrameRate(Range<Integer> r) { fps = r; return this; }

        public Builder<T> setTargetRotation(int r) { rotation = r; return this; }

        public VideoCapture<T> build() {
            VideoCapture<T> v = new VideoCapture<>(output, fps);
            v.setTargetRotation(rotation);
            return v;
        }
    }
}
