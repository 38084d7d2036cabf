// Stand-in for Firebase's FirebaseOptions: the project settings of a FirebaseApp.
package com.google.firebase;

public final class FirebaseOptions {
    private final String projectId;

    FirebaseOptions(String projectId) { this.projectId = projectId; }

    public String getProjectId() { return projectId; }
}
