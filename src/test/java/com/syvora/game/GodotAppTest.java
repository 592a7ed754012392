/*
 * Checks the launcher activity from the manifest end to end: its declared theme, the theme it
 * switches to during onCreate, the classes loaded under each plugin name, and that a resume after
 * the push plugin's initialize reaches the game as a push_state_changed signal. The Signals
 * recorder is connected before initialize is called, so no signal can be missed.
 */
package com.syvora.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.util.TypedValue;

import org.godotengine.godot.Godot;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GodotAppTest {
    /**
     * A1: the launcher activity that the manifest names starts with the main theme, loads both
     * plugins under their names and hands them its resume (pause and destroy: the plugins' tests).
     */
    @Test
    public void launcherStartsAndLoadsPlugins() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Resolved from the manifest, so the test checks the activity that is actually declared as
        // launcher.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage("com.syvora.game");
        ActivityInfo info = context.getPackageManager().getActivityInfo(launch.getComponent(), 0);
        // The manifest declares the splash theme; GodotApp sets the main theme before
        // super.onCreate.
        assertEquals(R.style.GodotAppSplashTheme, info.getThemeResource());
        ActivityController<GodotApp> controller =
                Robolectric.buildActivity(GodotApp.class, launch).setup();
        GodotApp app = controller.get();
        TypedValue value = new TypedValue();
        app.getTheme().resolveAttribute(android.R.attr.windowBackground, value, true);
        // Once the main theme is in place, the window background must no longer resolve to the
        // splash drawable.
        assertTrue("splash background left", value.resourceId != R.drawable.splash_icon);
        Godot godot = app.getGodot();
        assertEquals("com.tordenia.rfgoogle.RFGoogleSignIn",
                godot.getPlugin("RFGoogleSignIn").getClass().getName());
        assertEquals("com.tordenia.rfpush.RFPush", godot.getPlugin("RFPush").getClass().getName());
        Signals push = new Signals(godot, "RFPush", "push_state_changed");
        assertEquals(true, godot.call("RFPush", "initialize"));
        // Runs the work that initialize posted before the lifecycle steps.
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().resume();
        // The first recorded signal carries request id 0 and a state with available true.
        assertTrue(push.await(1).startsWith("push_state_changed[0, {\"available\":true"));
    }
}
