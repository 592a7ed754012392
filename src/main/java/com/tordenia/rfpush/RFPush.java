/*
 * Godot Android plugin that lets the game turn push notifications on or off and reports the result
 * through a single signal. Entry points store a "desired" flag in PushSupport preferences, ask for
 * the POST_NOTIFICATIONS permission when needed, and then hand off to PushRegistration.reconcile
 * with the caller's request id. Registration results come back through the listener, which updates
 * the pending and error fields and publishes a JSON snapshot from getState tagged with that id.
 * Initialization happens lazily on first use, and on resume the plugin re-checks consent and
 * permission and republishes state.
 */
package com.tordenia.rfpush;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.Set;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;
import org.json.JSONException;
import org.json.JSONObject;

public final class RFPush extends GodotPlugin {
    /**
     * Request code that onMainRequestPermissionsResult matches to recognise this plugin's own
     * permission request.
     */
    private static final int PERMISSION_REQUEST = 42881;

    /**
     * Volatile because the UI-thread callbacks and the registration listener write these fields
     * while Godot-called getters read them.
     */
    private volatile boolean initialized = false;
    private volatile boolean pending = false;
    private volatile String lastError = "";
    private PushRegistration registration;
    /**
     * The lambda's pending parameter shadows the field, hence this.pending; the requestId is the
     * one passed to registration.reconcile.
     */
    private final PushRegistration.Listener registrationListener =
            (requestId, pending, error) -> {
                this.pending = pending;
                lastError = error;
                publish(requestId);
            };
    /**
     * While set, a further enable is answered with "busy" and onMainResume does nothing, until the
     * permission result arrives.
     */
    private boolean permissionPending = false;
    private int permissionRequestId = 0;
    /**
     * Permission state captured at the last reconcile; onMainResume compares against it to detect
     * changes made outside the app.
     */
    private String lastPermission = "";

    public RFPush(Godot godot) {
        super(godot);
    }

    @NonNull
    @Override
    public String getPluginName() {
        return "RFPush";
    }

    @NonNull
    @Override
    public Set<SignalInfo> getPluginSignals() {
        // Signal arguments are the request id and the JSON string from getState.
        return Collections.singleton(
                new SignalInfo("push_state_changed", Integer.class, String.class));
    }

    @UsedByGodot
    public boolean initialize() {
        // Copies the registration's current pending and error values so that state published
        // before its first callback is already accurate.
        try {
            PushSupport.initialize(getContext());
            registration = PushRegistration.get(getContext());
            registration.attach(registrationListener);
            pending = registration.pending;
            lastError = registration.error;
            initialized = true;
            return true;
        } catch (RuntimeException error) {
            // Only an exception whose message is exactly "configuration_mismatch" keeps that code;
            // any other RuntimeException reports "not_configured".
            lastError = "configuration_mismatch".equals(error.getMessage())
                    ? "configuration_mismatch"
                    : "not_configured";
            return false;
        }
    }

    @UsedByGodot
    public void syncPreference(boolean enabled) {
        runOnUiThread(() -> {
            if (!ready(0)) return;
            // Disabling needs no consent check, so desired becomes enabled && valid; for example
            // enabled=true with expired consent stores false and reports consent_expired.
            boolean valid = !enabled || PushSupport.consentValid(getContext());
            PushSupport.prefs(getContext()).edit().putBoolean(
                    "desired",
                    enabled && valid).apply();
            if (!valid) lastError = "consent_expired";
            reconcile(0);
        });
    }

    @UsedByGodot
    public void setConsentDeadline(long deadline) {
        runOnUiThread(() -> {
            // A negative deadline is clamped to 0, and the value is saved even if initialization
            // later fails.
            PushSupport.prefs(getContext()).edit().putLong(
                    "consent_deadline_ms",
                    Math.max(0L, deadline)).apply();
            // If the new deadline already makes an active opt-in invalid, the opt-in is withdrawn.
            if (!PushSupport.desired(getContext())
                    || PushSupport.consentValid(getContext())) return;
            PushSupport.prefs(getContext()).edit().putBoolean(
                    "desired", false).apply();
            lastError = "consent_expired";
            if (ready(0)) reconcile(0);
        });
    }

    @UsedByGodot
    public void setEnabled(boolean enabled, int requestId) {
        runOnUiThread(() -> {
            if (!ready(requestId)) return;
            // Disabling still proceeds while a dialog is open; only enabling is refused.
            if (enabled && permissionPending) {
                lastError = "busy";
                publish(requestId);
                return;
            }
            if (enabled && !PushSupport.consentValid(getContext())) {
                PushSupport.prefs(getContext()).edit().putBoolean(
                        "desired", false).apply();
                lastError = "consent_expired";
                reconcile(requestId);
                return;
            }
            PushSupport.prefs(getContext()).edit()
                    .putBoolean("desired", enabled)
                    .apply();
            lastError = "";
            Activity activity = getActivity();
            // On Android 13+ without the runtime permission, desired is already saved as true;
            // state is published with pending=true before the dialog, and the permission callback
            // reconciles under the same request id. With no activity this branch is skipped and
            // reconcile runs directly.
            if (enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && activity != null
                    && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionPending = true;
                pending = true;
                permissionRequestId = requestId;
                // Lets permission() tell "not_requested" apart from a later denial.
                PushSupport.prefs(getContext()).edit()
                        .putBoolean("permission_requested", true)
                        .apply();
                publish(requestId);
                activity.requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                        PERMISSION_REQUEST);
                return;
            }
            reconcile(requestId);
        });
    }

    @Override
    public void onMainRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        // Ignores other request codes and results that arrive when no request from this plugin is
        // open.
        if (requestCode != PERMISSION_REQUEST || !permissionPending) return;
        permissionPending = false;
        int requestId = permissionRequestId;
        // An empty grantResults array counts as a denial.
        boolean granted = grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (!granted) {
            PushSupport.prefs(getContext()).edit()
                    .putBoolean("desired", false)
                    .apply();
            lastError = "permission_denied";
        }
        reconcile(requestId);
    }

    private boolean ready(int requestId) {
        // On failure the caller still receives a signal for its request id, with available=false
        // and pending cleared.
        if (!initialized && !initialize()) {
            pending = false;
            publish(requestId);
            return false;
        }
        return true;
    }

    private void reconcile(int requestId) {
        lastPermission = permission();
        registration.reconcile(requestId, lastError);
    }

    /**
     * Checked in order: PushSupport.allowed gives "granted"; otherwise below Android 13, with no
     * activity, or with the runtime permission already granted, the result is "blocked"; otherwise
     * it is "not_requested" until the first request, then "denied" when a rationale should be
     * shown and "blocked" when it should not.
     */
    private String permission() {
        Activity activity = getActivity();
        if (PushSupport.allowed(getContext())) return "granted";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || activity == null
                || activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
            return "blocked";
        }
        if (!PushSupport.prefs(getContext()).getBoolean("permission_requested", false)) {
            return "not_requested";
        }
        return activity.shouldShowRequestPermissionRationale(
                Manifest.permission.POST_NOTIFICATIONS) ? "denied" : "blocked";
    }

    @UsedByGodot
    public String getState() {
        JSONObject state = new JSONObject();
        try {
            state.put("available", initialized);
            state.put("desired_enabled", PushSupport.desired(getContext()));
            state.put("permission", permission());
            // Subscribed is reported only while the stored flag is set, no cleanup is pending, and
            // the user both wants and allows notifications, so turning them off in settings shows
            // false before registration catches up.
            state.put("subscribed",
                    PushSupport.prefs(getContext()).getBoolean("subscribed", false)
                            && !PushSupport.prefs(getContext()).getBoolean(
                                    "cleanup_required", false)
                            && PushSupport.desired(getContext())
                            && PushSupport.allowed(getContext()));
            state.put("pending", pending);
            state.put("cleanup_pending", PushSupport.prefs(getContext()).getBoolean(
                    "cleanup_required", false));
            state.put("last_error", lastError);
        } catch (JSONException ignored) {
            // Primitive values cannot throw.
        }
        return state.toString();
    }

    private void publish(int requestId) {
        // The snapshot is taken on the calling thread; only the emit is moved to the render
        // thread.
        String state = getState();
        runOnRenderThread(() -> emitSignal("push_state_changed", requestId, state));
    }

    @UsedByGodot
    public int apiVersion() {
        return 1;
    }

    @Override
    public void onMainResume() {
        // Before initialization there is nothing to refresh, and during a permission request the
        // result callback does the reconciling.
        if (!initialized || permissionPending) return;
        if (PushSupport.desired(getContext()) && !PushSupport.consentValid(getContext())) {
            PushSupport.prefs(getContext()).edit().putBoolean(
                    "desired", false).apply();
            lastError = "consent_expired";
            reconcile(0);
            return;
        }
        String current = permission();
        // When nothing changed, the game still gets a fresh snapshot under request id 0.
        if (current.equals(lastPermission)
                && !PushSupport.prefs(getContext()).getBoolean(
                        "cleanup_required", false)) {
            publish(0);
            return;
        }
        // The permission or cleanup state changed while away; re-run reconciliation.
        reconcile(0);
    }

    @UsedByGodot
    public void openSettings() {
        runOnUiThread(() -> {
            Activity activity = getActivity();
            if (activity == null) return;
            // On API 26+ this opens the app's notification settings page; older versions open the
            // app details page.
            Intent intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName())
                    : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
        });
    }

    @Override
    public void onMainDestroy() {
        // registration is null when initialize failed before it was assigned.
        if (registration != null) registration.detach(registrationListener);
    }
}
