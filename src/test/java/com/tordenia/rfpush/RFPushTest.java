/*
 * Tests the push plugin through the Godot plugin API, its message service and its stored
 * preferences. Every test clears the static PushRegistration instance and all FirebaseApp
 * instances before building a fresh GodotApp, so no registration, listener or Firebase app carries
 * over from an earlier test. call idles the main looper after each plugin call, and state(n, id)
 * waits for the n-th push_state_changed signal, checks its request id and parses its JSON.
 * Permission answers, network loss and incoming messages are driven through Robolectric shadows
 * and services.
 */
package com.tordenia.rfpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.syvora.game.GodotApp;
import com.syvora.game.Signals;

import java.lang.reflect.Field;

import org.godotengine.godot.Godot;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class RFPushTest {
    /**
     * Used as a consent deadline and a message expiry that the tests treat as not yet reached.
     */
    private static final long FUTURE = 4102444800000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<GodotApp> controller;
    private Godot godot;
    private Signals signals;
    private NetworkInfo network;

    @Before
    public void start() throws Exception {
        // Clears the private static singleton by reflection; this must happen before the activity
        // is built, as building it loads the plugin.
        Field instance = PushRegistration.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Without this, a default FirebaseApp from the previous test would still exist when
        // initialize checks the project.
        FirebaseApp.clearInstancesForTest();
        controller = Robolectric.buildActivity(GodotApp.class).setup();
        godot = controller.get().getGodot();
        signals = new Signals(godot, "RFPush", "push_state_changed");
    }

    private Object call(String method, Object... args) throws Exception {
        Object result = godot.call("RFPush", method, args);
        // Runs the work the call posted, so its signals are already recorded when the call
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    /** The state JSON of signal n, after checking its request id. */
    private JSONObject state(int n, int requestId) throws Exception {
        String signal = signals.await(n);
        assertTrue(signal, signal.startsWith("push_state_changed[" + requestId + ", "));
        // A signal looks like "push_state_changed[7, {...}]"; the JSON runs from the first '{' up
        // to the closing ']'.
        return new JSONObject(signal.substring(signal.indexOf('{'), signal.length() - 1));
    }

    private void answerPermission(boolean granted) {
        ShadowActivity.PermissionsRequest request =
                shadowOf(controller.get()).getLastRequestedPermission();
        // Grants only POST_NOTIFICATIONS and sends a single result, so the last request must have
        // asked for exactly that one permission.
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        controller.get().onRequestPermissionsResult(request.requestCode,
                request.requestedPermissions, new int[] {granted
                        ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    /** Opted in and subscribed, through setEnabled and a granted permission: signals 1 and 2. */
    private void subscribe() throws Exception {
        // After subscribe three signals are recorded, so callers' own signals start at number 4.
        call("initialize");
        call("setConsentDeadline", FUTURE);
        call("setEnabled", true, 7);
        assertTrue(state(1, 7).getBoolean("pending"));
        answerPermission(true);
        assertTrue(state(3, 7).getBoolean("subscribed"));
    }

    private void setOnline(boolean online) {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        // The real network is saved only when going offline; setOnline(true) must follow
        // setOnline(false), or it restores null.
        if (!online) network = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(online ? network : null);
    }

    private void deliver(Intent message) {
        // Unlike GameScriptExample.deliver, the service is not destroyed afterwards.
        Robolectric.buildService(RFMessageService.class, message).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void apiVersionAndInitializeFromBundledSettings() throws Exception {
        assertEquals(1, call("apiVersion"));
        assertEquals(true, call("initialize"));
        assertEquals("syvora-game-demo", FirebaseApp.getInstance().getOptions().getProjectId());
        assertTrue(app.getSystemService(NotificationManager.class)
                .getNotificationChannel(PushSupport.CHANNEL) != null);
        JSONObject state = new JSONObject((String) call("getState"));
        // Compared as a string, so the key order as well as the values of the initial state are
        // fixed.
        assertEquals("{\"available\":true,\"desired_enabled\":false,\"permission\":\"not_requested\","
                + "\"subscribed\":false,\"pending\":false,\"cleanup_pending\":false,"
                + "\"last_error\":\"\"}", state.toString());
    }

    @Test
    public void initializeRefusesAnotherProjectsDefaultApp() throws Exception {
        // A default app with another project id, created before initialize, makes initialize
        // return false with configuration_mismatch.
        FirebaseApp.initializeApp(app, new FirebaseOptions.Builder()
                .setApplicationId("1:1:android:1").setProjectId("other").build());
        assertEquals(false, call("initialize"));
        assertEquals("configuration_mismatch",
                new JSONObject((String) call("getState")).getString("last_error"));
    }

    @Test
    public void consentDeadlineIsClampedAndWithdrawsOptIn() throws Exception {
        // A negative deadline is stored as 0.
        call("setConsentDeadline", -5L);
        assertEquals(0L, PushSupport.prefs(app).getLong("consent_deadline_ms", -1));
        subscribe();
        // A deadline of 1 ms has passed, so opt-in is withdrawn (signal 4, request id 0) and
        // cleanup finishes (signal 5).
        call("setConsentDeadline", 1L);
        JSONObject state = state(4, 0);
        assertFalse(state.getBoolean("desired_enabled"));
        assertEquals("consent_expired", state.getString("last_error"));
        assertFalse(state(5, 0).getBoolean("cleanup_pending"));
    }

    @Test
    public void setEnabledAsksPermissionAndSubscribesOnGrant() throws Exception {
        subscribe();
        assertTrue(FirebaseMessaging.store(app).getStringSet("topics", null)
                .contains(PushSupport.TOPIC));
    }

    @Test
    public void setEnabledRefusals() throws Exception {
        call("initialize");
        // No deadline has been set yet, so request 1 is refused with consent_expired.
        call("setEnabled", true, 1);
        assertEquals("consent_expired", state(1, 1).getString("last_error"));
        call("setConsentDeadline", FUTURE);
        call("setEnabled", true, 2);
        // Request 2 is waiting on the permission prompt, so request 3 is answered busy at once as
        // signal 3.
        call("setEnabled", true, 3);
        assertEquals("busy", state(3, 3).getString("last_error"));
        // The denial answers request 2 as signal 4 and switches opt-in off.
        answerPermission(false);
        JSONObject denied = state(4, 2);
        assertEquals("permission_denied", denied.getString("last_error"));
        assertFalse(denied.getBoolean("desired_enabled"));
    }

    @Test
    public void syncPreferenceStoresOptInAndSubscribes() throws Exception {
        // With the permission granted beforehand, syncPreference subscribes without a prompt and
        // reports under request id 0.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        call("setConsentDeadline", FUTURE);
        call("syncPreference", true);
        assertTrue(state(1, 0).getBoolean("subscribed"));
    }

    @Test
    public void resumeReconcilesPermissionTakenAway() throws Exception {
        subscribe();
        // The permission is revoked from outside the app; only the resume that follows makes the
        // plugin notice.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        controller.pause().resume();
        JSONObject state = state(4, 0);
        assertFalse(state.getBoolean("subscribed"));
        assertEquals("notifications_blocked", state.getString("last_error"));
        assertFalse(state(5, 0).getBoolean("pending"));
        // The stored topic request is cleared along with the subscription.
        assertFalse(PushSupport.prefs(app).getBoolean("topic_requested", true));
    }

    @Test
    public void openSettingsOpensAppNotificationSettings() throws Exception {
        call("openSettings");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.getAction());
        assertEquals("com.syvora.game", intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    /**
     * Each resume retries the cleanup and produces two signals, which is why signal numbers rise
     * by two: 7, 9, 11.
     */
    @Test
    public void optOutCleanupResumesAtItsStageAfterFailures() throws Exception {
        subscribe();
        // Offline, the opt-out's first stage, unsubscribing, fails.
        setOnline(false);
        call("setEnabled", false, 8);
        assertTrue(state(4, 8).getBoolean("pending"));
        assertEquals("unsubscribe_failed", state(5, 8).getString("last_error"));
        // The stage is moved forward by hand so the next resume starts at stage 1 and fails at
        // deleting the token.
        PushSupport.prefs(app).edit().putInt("cleanup_stage", 1).commit();
        controller.pause().resume();
        assertEquals("delete_token_failed", state(7, 0).getString("last_error"));
        PushSupport.prefs(app).edit().putInt("cleanup_stage", 2).commit();
        controller.pause().resume();
        JSONObject failed = state(9, 0);
        assertEquals("delete_installation_failed", failed.getString("last_error"));
        assertTrue(failed.getBoolean("cleanup_pending"));
        // The token is still stored because the run began at stage 2 and never reached the token
        // step.
        assertTrue(FirebaseMessaging.store(app).contains("token"));  // stages 0 and 1 skipped
        setOnline(true);
        controller.pause().resume();
        // Back online, the remaining stage succeeds, cleanup_pending clears and last_error is
        // empty.
        JSONObject done = state(11, 0);
        assertFalse(done.getBoolean("cleanup_pending"));
        assertEquals("", done.getString("last_error"));
        assertFalse(FirebaseMessaging.store(app).contains("installation"));
    }

    @Test
    public void destroyDetachesListener() throws Exception {
        call("initialize");
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // Called directly on the singleton after destroy; the 100 ms sleep gives any signal time
        // to arrive, and none may.
        PushRegistration.get(app).reconcile(9, "");
        Thread.sleep(100);
        assertTrue(signals.seen.toString(), signals.seen.isEmpty());
    }

    @Test
    public void dailyRewardMessageBecomesNotificationOpeningTheApp() throws Exception {
        subscribe();
        Intent message = new Intent(FirebaseMessaging.class.getName())
                .putExtra("kind", "daily_reward").putExtra("slot", "am_1")
                .putExtra("expires_ms", Long.toString(FUTURE)).putExtra("title", "Reward")
                .putExtra("body", "Come back").putExtra("tag", "rf_daily_reward_am_1");
        // Compared with the template, the three deliveries differ in tag, in an expiry that has
        // passed, and in action.
        deliver(new Intent(message).putExtra("tag", "rf_daily_reward_pm_1"));
        deliver(new Intent(message).putExtra("expires_ms", "1"));
        deliver(new Intent(message).setAction("com.google.firebase.MESSAGING_EVENT"));
        StatusBarNotification[] shown =
                app.getSystemService(NotificationManager.class).getActiveNotifications();
        // Only one notification may be active, with the template's tag and a content intent that
        // opens GodotApp.
        assertEquals(1, shown.length);
        assertEquals("rf_daily_reward_am_1", shown[0].getTag());
        Intent opens = shadowOf(shown[0].getNotification().contentIntent).getSavedIntent();
        assertEquals("com.syvora.game.GodotApp", opens.getComponent().getClassName());
    }

    @Test
    public void messageAfterConsentExpiredSwitchesOptInOff() throws Exception {
        subscribe();
        // Written straight into the preferences, so only the arriving message can notice the
        // expired consent.
        PushSupport.prefs(app).edit().putLong("consent_deadline_ms", 1L).commit();
        deliver(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("kind", "daily_reward"));
        assertEquals("consent_expired", state(4, 0).getString("last_error"));
        assertFalse(PushSupport.desired(app));
        assertFalse(state(5, 0).getBoolean("cleanup_pending"));
    }

    @Test
    public void newTokenReachesMessageServiceAndIsNotKept() throws Exception {
        subscribe();
        // Subscribing started the message service with a new token; delivering it must leave the
        // preferences unchanged and start no further service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RFMessageService.class.getName(), started.getComponent().getClassName());
        String before = PushSupport.prefs(app).getAll().toString();
        deliver(started);
        assertEquals(before, PushSupport.prefs(app).getAll().toString());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
