/*
 * Starts the app's launcher activity under Robolectric and drives it from a plain-text script, one
 * line at a time. run boots the activity, hooks a printer onto every signal of every loaded
 * plugin, then turns each line into a lifecycle step, a permission answer, an account or network
 * change, an incoming push message or a plugin call. After every line, report drains what the app
 * started meanwhile: services are run at once through deliver, activities are only printed, and
 * notifications are printed once each. The shown set is the only state kept between reports.
 */
package com.syvora.game;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.godotengine.godot.Godot;
import org.godotengine.godot.GodotActivity;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * Starts the app and does the game script's part: runs the lines of the file named by the
 * property "script" (see README) and prints each line, its result, each signal, each notification
 * posted and each activity started.
 */
@RunWith(RobolectricTestRunner.class)
public class GameScriptExample {
    /**
     * The Robolectric application whose package manager and shadows every command goes through.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Notifications already printed; report sees every active one on each pass and prints only
     * those that are new here.
     */
    private final Set<Notification> shown = new HashSet<>();
    private ActivityController<? extends GodotActivity> controller;

    @Test
    public void run() throws Exception {
        // Marked unavailable before the activity is built, so the sign-in plugin never finds the
        // platform "credential" service.
        ShadowServiceManager.setServiceAvailability("credential", false);
        // The launch Intent comes from the manifest, so the script runs whichever activity is
        // declared as launcher; with none, getComponent fails here.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start and resume; asSubclass throws if the
        // launcher class is not a GodotActivity.
        controller = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(GodotActivity.class), launch).setup();
        Godot godot = controller.get().getGodot();
        // Connects every signal that each loaded plugin declares, so all plugin output shows up in
        // the log with its arguments.
        for (GodotPlugin plugin : godot.getPlugins()) {
            for (SignalInfo signal : plugin.getPluginSignals()) {
                godot.connect(plugin.getPluginName(), signal.getName(), args -> System.out.println(
                        "signal " + plugin.getPluginName() + " " + signal.getName() + " "
                                + Arrays.toString(args)));
            }
        }
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Saved before any script line runs, so "online" can put back the original network after
        // "offline" set it to null.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The path comes from the system property "script"; if it is not set, Paths.get gets null
        // and fails outside the try, ending the run.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            // Blank lines and lines whose first character is '#' are neither echoed nor reported.
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            // Splits on runs of whitespace, e.g. "RFPush setEnabled true 7" gives four words.
            String[] words = line.trim().split("\\s+");
            // Any failure in one line, including a missing word, is printed and the script goes on
            // with the next line.
            try {
                switch (words[0]) {
                    case "pause": controller.pause(); break;
                    case "resume": controller.resume(); break;
                    // Steps through pause and stop before destroy, the order the activity
                    // lifecycle requires.
                    case "destroy": controller.pause().stop().destroy(); break;
                    case "grant": answerPermission(true); break;
                    case "deny": answerPermission(false); break;
                    // "wait 500" keeps the looper and other threads running for about 500 ms.
                    case "wait": idle(Long.parseLong(words[1])); break;
                    // Adds a Google-type account, which the sign-in provider needs before it can
                    // answer with a token.
                    case "account": shadowOf(AccountManager.get(app))
                            .addAccount(new Account(words[1], "com.google")); break;
                    case "offline": shadowOf(connectivity).setActiveNetworkInfo(null); break;
                    case "online": shadowOf(connectivity).setActiveNetworkInfo(network); break;
                    // Passes the key=value words after "push" on as message fields.
                    case "push": push(Arrays.copyOfRange(words, 1, words.length)); break;
                    default:
                        // Any other first word must name a loaded plugin; words[1] is the method
                        // and every further word is passed on as a String argument.
                        if (godot.getPlugin(words[0]) == null) {
                            throw new IllegalArgumentException("unknown line");
                        }
                        System.out.println("-> " + godot.call(words[0], words[1],
                                (Object[]) Arrays.copyOfRange(words, 2, words.length)));
                }
            } catch (Exception error) {
                System.out.println("error: " + error);
            }
            // Runs even after an error, so whatever the line started is still delivered and
            // printed.
            report();
        }
    }

    private void answerPermission(boolean granted) {
        ShadowActivity activity = shadowOf(controller.get());
        // Answers the most recent permission request; if there was none, request is null and the
        // line ends with a printed error.
        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        // On "deny" the app's permissions are left unchanged and only the result codes say denied.
        if (granted) shadowOf(app).grantPermissions(request.requestedPermissions);
        // One result per requested permission, all with the same answer, handed straight to the
        // activity with the request's own code.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED
                : PackageManager.PERMISSION_DENIED);
        controller.get().onRequestPermissionsResult(
                request.requestCode, request.requestedPermissions, results);
    }

    private void push(String[] fields) throws Exception {
        // Built as a Firebase messaging event limited to this package, so resolveService in
        // deliver finds the app's own messaging service.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT")
                .setPackage(app.getPackageName());
        for (String field : fields) {
            // The limit 2 keeps later '=' in the value: "body=a=b" gives key "body" and value
            // "a=b"; a field without '=' fails on pair[1].
            String[] pair = field.split("=", 2);
            message.putExtra(pair[0], pair[1]);
        }
        deliver(message);
    }

    /** Runs a started service Intent with the service that the manifest registers for it. */
    private void deliver(Intent intent) throws Exception {
        // An explicit component is kept; otherwise the manifest must declare a service matching
        // the Intent, or resolveService gives null and this fails.
        if (intent.getComponent() == null) {
            intent.setComponent(app.getPackageManager().resolveService(intent, 0)
                    .getComponentInfo().getComponentName());
        }
        Class<? extends android.app.Service> service = Class.forName(
                intent.getComponent().getClassName()).asSubclass(android.app.Service.class);
        // Runs the service's whole life synchronously: create, one start command with start id 1,
        // then destroy.
        Robolectric.buildService(service, intent).create().startCommand(0, 1).destroy();
    }

    /** Lets answers arrive for ms milliseconds: the main looper and the render thread run. */
    private void idle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // A do-while, so even "wait 0" runs one slice.
        do {
            // Advances the paused main looper's clock by 5 ms and runs what came due; the real
            // sleep lets other threads make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            Thread.sleep(5);
            // Reporting after each slice keeps the printed output in step with when things
            // happened.
            report();
        } while (System.currentTimeMillis() < end);
    }

    /** Delivers the services that the app started, prints its activities and notifications. */
    private void report() throws Exception {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) deliver(started);
        // Started activities are only printed, never launched.
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("activity started " + started + " " + started.getExtras());
        }
        for (StatusBarNotification posted : app.getSystemService(NotificationManager.class)
                .getActiveNotifications()) {
            Notification notification = posted.getNotification();
            if (shown.add(notification)) {
                System.out.println("notification " + posted.getTag() + " \""
                        + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + "\" \""
                        + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + "\" opens "
                        + shadowOf(notification.contentIntent).getSavedIntent());
            }
        }
    }
}
