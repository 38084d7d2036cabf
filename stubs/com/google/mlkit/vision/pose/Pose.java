// Stand-in for ML Kit pose detection (no served package detects people here).
// The person found in a picture: no landmarks means nobody.
package com.google.mlkit.vision.pose;

import java.util.List;

public final class Pose {
    private final List<PoseLandmark> landmarks;

    Pose(List<PoseLandmark> landmarks) { this.landmarks = landmarks; }

    public List<PoseLandmark> getAllPoseLandmarks() { return landmarks; }
}
