/*
 * Gets the default Firebase Auth, Realtime Database and Storage instances once, when the object is
 * built, and exposes them through package-visible fields.
 */
package com.zendavio.iquecloudclient;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;

class FirebaseManager {
    FirebaseAuth firebaseAuth;
    FirebaseDatabase firebaseDatabase;
    FirebaseStorage firebaseStorage;

    public FirebaseManager() {
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseDatabase = FirebaseDatabase.getInstance();
        firebaseStorage = FirebaseStorage.getInstance();


    }
}
