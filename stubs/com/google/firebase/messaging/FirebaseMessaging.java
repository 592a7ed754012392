/*
 * Stand-in for Firebase Cloud Messaging (its servers and the device's push service can't be had
 * here). Token, installation and topic subscriptions are kept on the device; each call answers a
 * real Task that completes off the calling thread and fails with an IOException when the device
 * has no active network. A subscribe without a token makes one and hands it to the messaging
 * service that the manifest registers.
 */
package com.google.firebase.messaging;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class FirebaseMessaging {
    /** The push service's connection: one background thread, as the real calls run off-thread. */
    private static final Executor BACKGROUND = Executors.newSingleThreadExecutor(work -> {
        Thread thread = new Thread(work, "FirebaseMessagingStandIn");
        thread.setDaemon(true);
        return thread;
    });
    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    /** Needs the default FirebaseApp: IllegalStateException without it. */
    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext());
    }

    /** The device's store of token, installation and topics. */
    public static SharedPreferences store(Context context) {
        return context.getSharedPreferences("firebase_messaging_stand_in", Context.MODE_PRIVATE);
    }

    /** Runs work on the background thread once the network is up, else fails with IOException. */
    public static Task<Void> online(Context context, Callable<Void> work) {
        return Tasks.call(BACKGROUND, () -> {
            NetworkInfo network = context.getSystemService(ConnectivityManager.class)
                    .getActiveNetworkInfo();
            if (network == null || !network.isConnected()) {
                throw new IOException("SERVICE_NOT_AVAILABLE");
            }
            return work.call();
        });
    }

    public void setAutoInitEnabled(boolean enabled) {
        store(context).edit().putBoolean("auto_init", enabled).apply();
    }

    public Task<Void> subscribeToTopic(String topic) {
        return online(context, () -> {
            SharedPreferences store = store(context);
            String token = store.getString("token", null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                store.edit().putString("token", token)
                        .putString("installation", store.getString("installation",
                                UUID.randomUUID().toString()))
                        .commit();
                Intent intent = new Intent(FirebaseMessagingService.ACTION)
                        .setPackage(context.getPackageName());
                for (ResolveInfo service : context.getPackageManager()
                        .queryIntentServices(intent, 0)) {
                    context.startService(new Intent(intent).putExtra("token", token).setComponent(
                            new ComponentName(context, service.serviceInfo.name)));
                }
            }
            Set<String> topics = new HashSet<>(store.getStringSet("topics", Set.of()));
            topics.add(topic);
            store.edit().putStringSet("topics", topics).commit();
            return null;
        });
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        return online(context, () -> {
            Set<String> topics = new HashSet<>(store(context).getStringSet("topics", Set.of()));
            topics.remove(topic);
            store(context).edit().putStringSet("topics", topics).commit();
            return null;
        });
    }

    /** Drops the token and the topics tied to it. */
    public Task<Void> deleteToken() {
        return online(context, () -> {
            store(context).edit().remove("token").remove("topics").commit();
            return null;
        });
    }
}
