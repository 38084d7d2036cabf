// Stand-in for ML Kit pose detection (no served package detects people here).
package com.google.mlkit.vision.pose;

public final class PoseDetection {
    private PoseDetection() {}

    public static PoseDetector getClient(PoseDetectorOptions options) { return new PoseDetector(); }
}
