// Stand-in for ML Kit pose detection (no served package detects people here).
// The stand-in camera sees nothing real, so whether a person stands in its pictures is what a run
// says through setPersonInView; each picture processed then gives a person's 33 points, or none.
package com.google.mlkit.vision.pose;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.List;

public final class PoseDetector implements AutoCloseable {
    private static volatile boolean personInView;

    PoseDetector() {}

    public static void setPersonInView(boolean inView) { personInView = inView; }

    public Task<Pose> process(InputImage image) {
        List<PoseLandmark> ds = new ArrayList<>();
        if (personInView) for (int i = 0; i < 33; i++) ds.add(new PoseLandmark());
        Task<Pose> t = new Task<>();
        t.setResult(new Pose(ds));
        return t;
    }

    @Override public void close() { }
}
