/*
 * Static helpers shared by the push code: the private preference store, Firebase startup from the
 * bundled project settings, the daily reward notification channel, and checks for opt-in, consent
 * deadline and whether notifications can be shown.
 */
package com.tordenia.rfpush;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

final class PushSupport {
    /**
     * Preference file holding desired, consent_deadline_ms and the registration and cleanup flags
     * that PushRegistration keeps.
     */
    static final String PREFS = "rf_push_v1";
    static final String CHANNEL = "rf_daily_rewards";
    /**
     * The same constant feeds both subscribe and unsubscribe, so both calls target one topic.
     */
    static final String TOPIC = "rf_daily_rewards_v1";

    private PushSupport() {}

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static synchronized void initialize(Context context) {
        FirebaseOptions correct = new FirebaseOptions.Builder()
            .setApplicationId(context.getString(R.string.google_app_id))
            .setApiKey(context.getString(R.string.google_api_key))
            .setProjectId(context.getString(R.string.project_id))
            .setGcmSenderId(context.getString(R.string.gcm_defaultSenderId))
            .build();
        FirebaseApp app;
        // Reuses a default app if one exists; otherwise it creates one from the bundled string
        // resources.
        try { app = FirebaseApp.getInstance(); } catch (IllegalStateException missing) {
            app = FirebaseApp.initializeApp(context, correct);
        }
        // A default app set up for another project is rejected by comparing application id and
        // project id, so startup throws instead of running against it.
        if (app == null || !correct.getApplicationId().equals(app.getOptions().getApplicationId())
            || !correct.getProjectId().equals(app.getOptions().getProjectId()))
            throw new IllegalStateException("configuration_mismatch");
        channel(context);
    }

    static void channel(Context context) {
        // Channels exist only from Android O; creating one that already exists leaves it in place
        // and updates its name and description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL, "접속 보상 알림", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("하루 두 번 열리는 접속 보상 안내");
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    static boolean allowed(Context context) {
        // Three gates: the runtime permission on Android 13 and later, the app-wide notification
        // switch, and a channel that is not blocked; a channel not created yet counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) return false;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (!manager.areNotificationsEnabled()) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
            if (channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE)
                return false;
        }
        return true;
    }

    static boolean desired(Context context) {
        return prefs(context).getBoolean("desired", false);
    }

    static boolean consentValid(Context context) {
        // A missing deadline reads as 0, which is in the past, so consent stays invalid until a
        // deadline is stored.
        return prefs(context).getLong("consent_deadline_ms", 0L)
            > System.currentTimeMillis();
    }

    static void clearDailyNotifications(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        for (StatusBarNotification active : manager.getActiveNotifications()) {
            // A notification matches by channel on O and later, or by the rf_daily_reward_ tag
            // prefix that RFMessageService uses, so older versions still clear these
            // notifications.
            boolean channelMatch = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && CHANNEL.equals(active.getNotification().getChannelId());
            if (channelMatch || (active.getTag() != null
                && active.getTag().startsWith("rf_daily_reward_"))) {
                manager.cancel(active.getTag(), active.getId());
            }
        }
    }
}
