// Stand-in for Firebase's FirebaseApp (the SDK needs Google's servers and a configured project,
// neither of which is here). No project is configured, so getInstance() fails as the real one
// does in that case.
package com.google.firebase;

public class FirebaseApp {
    private final FirebaseOptions options;

    private FirebaseApp(FirebaseOptions options) { this.options = options; }

    public static FirebaseApp getInstance() {
        throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
    }

    public FirebaseOptions getOptions() { return options; }
}
