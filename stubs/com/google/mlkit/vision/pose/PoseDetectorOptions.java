// Stand-in for ML Kit pose detection (no served package detects people here).
package com.google.mlkit.vision.pose;

public final class PoseDetectorOptions {
    public static final int STREAM_MODE = 1;

    public static final class Builder {
        public Builder setDetectorMode(int mode) { return this; }

        public PoseDetectorOptions build() { return new PoseDetectorOptions(); }
    }
}
