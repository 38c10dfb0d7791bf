// Stand-in for Firebase Storage (not served by any registry): the bucket is a folder on this
// machine, the system property "firebase.storage.dir" when set, else firebase-storage/ in the
// app's files dir.
package com.google.firebase.storage;

import android.content.Context;

import java.io.File;

public class FirebaseStorage {
    private static FirebaseStorage instance;

    final File root;

    private FirebaseStorage(File root) {
        this.root = root;
    }

    public static synchronized FirebaseStorage getInstance() {
        // The folder is looked up on every call, so a changed setting takes effect at once.
        String dir = System.getProperty("firebase.storage.dir");
        File root = dir != null ? new File(dir) : new File(applicationContext().getFilesDir(), "firebase-storage");
        if (instance == null || !instance.root.equals(root)) {
            instance = new FirebaseStorage(root);
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    private static Context applicationContext() {
        // Real Firebase gets the context from its init provider; the stand-in asks the process.
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No application context for Firebase Storage", e);
        }
    }
}
