// Stand-in for CameraX (not served on any registry here; the camera is a device).
// What a recording tells its listener: Start when it begins, Finalize when its file is closed.
package androidx.camera.video;

public abstract class VideoRecordEvent {
    public static final class Start extends VideoRecordEvent {}

    public static final class Finalize extends VideoRecordEvent {
        public static final int ERROR_NONE = 0;
        public static final int ERROR_UNKNOWN = 1;
        private final int error;

        Finalize(int error) { this.error = error; }

        public boolean hasError() { return error != ERROR_NONE; }
    }
}
