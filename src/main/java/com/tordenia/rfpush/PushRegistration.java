/*
 * Keeps the push topic subscription in line with the stored opt-in, the consent deadline and the
 * notification permission, and reports progress to one listener. reconcile and expireConsent start
 * a pass, and process then picks subscribe, unsubscribe or the staged cleanup, with inFlight
 * allowing only one such task at a time. finish runs process again when the revision moved while a
 * task ran. Progress flags live in PushSupport's preferences, so an interrupted cleanup resumes at
 * its recorded stage.
 */
package com.tordenia.rfpush;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;

final class PushRegistration {
    interface Listener {
        void changed(int requestId, boolean pending, String error);
    }

    /**
     * Process-wide singleton holding the application context, so its state outlives any single
     * activity.
     */
    private static PushRegistration instance;
    private final Context context;
    /**
     * Listener changes are posted to the main thread, where the Task completion listeners below
     * also run by default, so emit reads listener on that thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private Listener listener;
    private int requestId;
    /**
     * Bumped by every reconcile; each completion compares the value captured at its start with
     * this one to detect changes made while it ran.
     */
    private int revision;
    /**
     * True while a subscribe, unsubscribe or cleanup chain runs; passes made meanwhile only mark
     * pending and leave the rest to finish.
     */
    private boolean inFlight;
    volatile boolean pending;
    volatile String error = "";

    private PushRegistration(Context context) {
        this.context = context;
    }

    static synchronized PushRegistration get(Context context) {
        if (instance == null) instance = new PushRegistration(context.getApplicationContext());
        return instance;
    }

    void attach(Listener value) {
        main.post(() -> listener = value);
    }

    void detach(Listener value) {
        main.post(() -> {
            if (listener == value) listener = null;
        });
    }

    void expireConsent() {
        main.post(() -> {
            if (!PushSupport.desired(context) || PushSupport.consentValid(context)) return;
            prefs().edit().putBoolean("desired", false).apply();
            reconcile(0, "consent_expired");
        });
    }

    void reconcile(int requestId, String newError) {
        // Example: a reconcile during a running subscribe moves revision from 5 to 6, so that
        // subscribe's finish with started 5 calls process again instead of only emitting.
        revision++;
        this.requestId = requestId;
        error = newError;
        process();
    }

    private SharedPreferences prefs() {
        return PushSupport.prefs(context);
    }

    private void emit() {
        Listener value = listener;
        if (value != null) value.changed(requestId, pending, error);
    }

    private void process() {
        boolean desired = PushSupport.desired(context);
        boolean ready = desired && PushSupport.consentValid(context)
            && PushSupport.allowed(context);
        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        // Durable ownership mark and explicit cleanup stage.
        if (!desired && prefs().getBoolean("registration_started", false)
            && !prefs().getBoolean("cleanup_required", false)) {
            // Cleanup starts at stage 0 (unsubscribe) only if a topic request was recorded,
            // otherwise at stage 1 (delete token); commit writes the mark synchronously, before
            // any task starts.
            prefs().edit()
                .putBoolean("cleanup_required", true)
                .putInt("cleanup_stage", prefs().getBoolean("topic_requested", false) ? 0 : 1)
                .commit();
        }
        boolean cleanup = prefs().getBoolean("cleanup_required", false);
        // Auto-init is switched off on every not-ready or cleanup pass, even when a task is
        // already in flight.
        if (!ready || cleanup) {
            messaging.setAutoInitEnabled(false);
            prefs().edit().putBoolean("subscribed", false).apply();
        }
        if (!ready) {
            PushSupport.clearDailyNotifications(context);
            prefs().edit().putBoolean("subscribed", false).apply();
            // Only a desired-but-not-ready state sets an error here; a valid consent means the
            // missing notification permission or setting is the cause.
            if (desired) error = PushSupport.consentValid(context)
                ? "notifications_blocked" : "consent_expired";
        }
        if (inFlight) {
            pending = true;
            emit();
            return;
        }
        if (cleanup) {
            inFlight = true;
            pending = true;
            emit();
            cleanup(revision);
        } else if (ready) {
            prefs().edit()
                .putBoolean("registration_started", true)
                .putBoolean("topic_requested", true)
                .commit();
            messaging.setAutoInitEnabled(true);
            inFlight = true;
            pending = true;
            error = "";
            emit();
            int started = revision;
            // started pins the revision this subscribe belongs to, so finish can tell whether a
            // newer reconcile arrived.
            messaging.subscribeToTopic(PushSupport.TOPIC).addOnCompleteListener(task -> {
                if (task.isSuccessful()) prefs().edit().putBoolean("subscribed", true).apply();
                finish(started, task.isSuccessful() ? null : "subscribe_failed", false);
            });
        } else if (prefs().getBoolean("topic_requested", false)) {
            // Not ready: release the topic subscription.
            inFlight = true;
            pending = true;
            emit();
            int started = revision;
            messaging.unsubscribeFromTopic(PushSupport.TOPIC).addOnCompleteListener(task -> {
                if (task.isSuccessful()) prefs().edit().putBoolean("topic_requested", false).apply();
                finish(started, task.isSuccessful() ? null : "unsubscribe_failed", false);
            });
        } else {
            pending = false;
            emit();
        }
    }

    private void cleanup(int started) {
        // Each stage stores the next stage number before recursing, so after a restart cleanup
        // resumes at the first unfinished stage; a failure stops the chain there and finish
        // reports it.
        int stage = prefs().getInt("cleanup_stage", 0);
        if (stage == 0) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(PushSupport.TOPIC)
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        finish(started, "unsubscribe_failed", false);
                        return;
                    }
                    prefs().edit().putBoolean("topic_requested", false)
                        .putInt("cleanup_stage", 1).apply();
                    cleanup(started);
                });
        } else if (stage == 1) {
            FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    finish(started, "delete_token_failed", false);
                    return;
                }
                prefs().edit().putInt("cleanup_stage", 2).apply();
                cleanup(started);
            });
        } else {
            FirebaseInstallations.getInstance().delete().addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    finish(started, "delete_installation_failed", false);
                    return;
                }
                prefs().edit()
                    .putBoolean("registration_started", false)
                    .putBoolean("topic_requested", false)
                    .putBoolean("subscribed", false)
                    .putBoolean("cleanup_required", false)
                    .putInt("cleanup_stage", 0)
                    .apply();
                // Passing cleanedAll makes finish run process again if the user opted back in
                // during cleanup, which then subscribes afresh.
                finish(started, null, true);
            });
        }
    }

    private void finish(int started, String reported, boolean cleanedAll) {
        inFlight = false;
        pending = false;
        // A success clears a leftover *_failed error but keeps other errors such as
        // consent_expired or notifications_blocked.
        if (reported != null) error = reported; else if (error.endsWith("_failed")) error = "";
        if (started != revision || (cleanedAll && PushSupport.desired(context))) process(); else emit();
    }
}
