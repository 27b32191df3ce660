// Stand-in for Firebase Storage (not served here). Files live on the stub cloud server
// (stubs/server) under <stub.cloud.url>/storage/<path>; the system property stub.cloud.url points
// at this machine (default http://127.0.0.1:8123).
package com.google.firebase.storage;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference(String path) {
        return new StorageReference(System.getProperty("stub.cloud.url", "http://127.0.0.1:8123") + "/storage/" + path);
    }
}
