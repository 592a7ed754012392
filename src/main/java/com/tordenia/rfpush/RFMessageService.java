/*
 * Receives push data messages and turns a valid daily_reward payload into a local notification
 * that opens the app. Each message passes a chain of early returns: consent, opt-in and
 * permission, then kind, slot, expiry, title, body, and a tag that must equal rf_daily_reward_
 * plus the slot. Expired consent is handed to PushRegistration, which turns the opt-in off.
 */
package com.tordenia.rfpush;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public final class RFMessageService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        // The token is neither stored nor sent anywhere.
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Checked before the opt-in, so a message arriving after the deadline still switches
        // desired off through expireConsent.
        if (!PushSupport.consentValid(this)) {
            PushRegistration.get(this).expireConsent();
            return;
        }
        if (!PushSupport.desired(this) || !PushSupport.allowed(this)) return;
        Map<String, String> data = message.getData();
        if (!"daily_reward".equals(data.get("kind"))) return;
        String slot = data.get("slot");
        // The slot feeds the notification tag and the request code, so it is limited to 1 to 64
        // letters, digits, underscores, colons or hyphens.
        if (slot == null || !slot.matches("[A-Za-z0-9_:-]{1,64}")) return;
        long expires;
        try {
            // A missing expires_ms makes parseLong throw NumberFormatException, which drops the
            // message.
            expires = Long.parseLong(data.get("expires_ms"));
        } catch (RuntimeException malformed) {
            return;
        }
        long remaining = expires - System.currentTimeMillis();
        if (remaining <= 0) return;
        // Messages with a notification payload are shown by Firebase itself.
        if (message.getNotification() != null) return;
        String title = data.get("title");
        String body = data.get("body");
        if (title == null || title.isEmpty() || body == null || body.isEmpty()) return;
        String tag = "rf_daily_reward_" + slot;
        // Example: slot am_1 requires tag rf_daily_reward_am_1; notifying with this tag and id 0
        // replaces an earlier notification for the same slot.
        if (!tag.equals(data.get("tag"))) return;

        PushSupport.channel(this);
        Intent opener = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (opener == null) return;
        opener.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        opener.putExtra("kind", "daily_reward");
        opener.putExtra("slot", slot);
        opener.putExtra("expires_ms", Long.toString(expires));
        // slot.hashCode as the request code keeps PendingIntents for different slots apart, and
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing one for the same slot.
        PendingIntent contentIntent = PendingIntent.getActivity(this, slot.hashCode(), opener,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, PushSupport.CHANNEL)
            : new Notification.Builder(this);
        builder
            .setSmallIcon(R.drawable.rf_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new Notification.BigTextStyle().bigText(body))
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setCategory(Notification.CATEGORY_REMINDER);
        // The notification dismisses itself when the reward expires on O and later; older versions
        // keep it until it is tapped or cleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) builder.setTimeoutAfter(remaining);
        // A failed post must not crash the service.
        try {
            getSystemService(NotificationManager.class).notify(tag, 0, builder.build());
        } catch (SecurityException disabled) {
        }
    }
}
