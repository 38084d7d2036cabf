// Stand-in for CameraX (not served on any registry here; the camera is a device).
// A use of the camera's frames; the rotation asked for is kept where a run can read it.
package androidx.camera.core;

public abstract class UseCase {
    private int targetRotation;

    public int getTargetRotation() { return targetRotation; }

    public void setTargetRotation(int rotation) { targetRotation = rotation; }
}
