// Stand-in for CameraX (not served on any registry here; the camera is a device).
// "Records" by writing the file it is given: one line telling what was asked (quality, bitrate,
// frame rate, rotation, sound) stands for the video; the listener hears Start, then Finalize on stop.
package androidx.camera.video;

import android.content.Context;

import androidx.core.util.Consumer;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

public final class Recorder {
    private final QualitySelector qualitySelector;
    private final int bitRate;
    VideoCapture<?> videoCapture;

    private Recorder(QualitySelector q, int bitRate) {
        this.qualitySelector = q;
        this.bitRate = bitRate;
    }

    public QualitySelector getQualitySelector() { return qualitySelector; }

    public int getTargetVideoEncodingBitRate() { return bitRate; }

    public PendingRecording prepareRecording(Context c, FileOutputOptions o) { return new PendingRecording(o); }

    public final class PendingRecording {
        private final FileOutputOptions options;
        private boolean audio;

        PendingRecording(FileOutputOptions o) { options = o; }

        /**
         * Only records the flag here. CameraX's withAudioEnabled throws SecurityException when the
         * RECORD_AUDIO permission is not granted.
         */
        public PendingRecording withAudioEnabled() { audio = true; return this; }

        public Recording start(Executor e, Consumer<VideoRecordEvent> listener) {
            int loi = VideoRecordEvent.Finalize.ERROR_NONE;
            try (FileOutputStream out = new FileOutputStream(options.getFile())) {
                String mo = "quality=" + (qualitySelector == null ? "" : qualitySelector.getQuality())
                        + " bitrate=" + bitRate
                        + " fps=" + (videoCapture == null ? "" : videoCapture.getTargetFrameRate())
                        + " rotation=" + (videoCapture == null ? "" : videoCapture.getTargetRotation())
                        + " audio=" + audio + "\n";
                out.write(mo.getBytes(StandardCharsets.UTF_8));
            } catch (Exception ex) {
                loi = VideoRecordEvent.Finalize.ERROR_UNKNOWN;
            }
            final int fLoi = loi;
            e.execute(() -> listener.accept(new VideoRecordEvent.Start()));
            // Stopping sends Finalize carrying the error left from the file write, so a failed
            // write shows up as Finalize with hasError true.
            return new Recording(() -> e.execute(() -> listener.accept(new VideoRecordEvent.Finalize(fLoi))));
        }
    }

    public static final class Builder {
        private QualitySelector q;
        private int bitRate;

        public Builder setQualitySelector(QualitySelector q) { this.q = q; return this; }

        public Builder setTargetVideoEncodingBitRate(int b) { bitRate = b; return this; }

        public Recorder build() { return new Recorder(q, bitRate); }
    }
}
