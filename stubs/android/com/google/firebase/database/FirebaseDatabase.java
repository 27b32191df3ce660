// Stand-in for Firebase Realtime Database (not served here). The tree lives on the stub cloud
// server (stubs/server), read over HTTP at <stub.cloud.url>/firebase/<path>; the system property
// stub.cloud.url points at this machine (default http://127.0.0.1:8123).
package com.google.firebase.database;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    static String baseUrl() {
        return System.getProperty("stub.cloud.url", "http://127.0.0.1:8123");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(path);
    }
}
