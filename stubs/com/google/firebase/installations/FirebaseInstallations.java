/*
 * Stand-in for Firebase Installations (its servers can't be had here): the installation that the
 * messaging stand-in keeps on the device, deleted by a Task that fails without a network.
 */
package com.google.firebase.installations;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

public final class FirebaseInstallations {
    private final Context context;

    private FirebaseInstallations(Context context) {
        this.context = context;
    }

    /** Needs the default FirebaseApp: IllegalStateException without it. */
    public static FirebaseInstallations getInstance() {
        return new FirebaseInstallations(FirebaseApp.getInstance().getApplicationContext());
    }

    public Task<Void> delete() {
        return FirebaseMessaging.online(context, () -> {
            FirebaseMessaging.store(context).edit().remove("installation").commit();
            return null;
        });
    }
}
