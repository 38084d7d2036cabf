// Stand-in for ML Kit pose detection (no served package detects people here).
// One body point of a person found in a picture.
package com.google.mlkit.vision.pose;

public final class PoseLandmark {
    PoseLandmark() {}
}
