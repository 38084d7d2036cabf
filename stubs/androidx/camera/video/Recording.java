// Stand-in for CameraX (not served on any registry here; the camera is a device).
package androidx.camera.video;

public final class Recording {
    private Runnable onStop;

    Recording(Runnable onStop) { this.onStop = onStop; }

    /** Ends the recording; the listener then hears Finalize, once. */
    public void stop() {
        Runnable r = onStop;
        onStop = null;
        if (r != null) r.run();
    }
}
