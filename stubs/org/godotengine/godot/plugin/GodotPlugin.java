/*
 * Stand-in for the Godot engine's plugin base class (the engine can't run here): only the members
 * that the plugins call. Signals are checked against getPluginSignals and handed to the listeners
 * that the game script connected through Godot.
 */
package org.godotengine.godot.plugin;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.Set;

import org.godotengine.godot.Godot;

/**
 * Base for plugins that reach their activity and render thread through the Godot given at
 * construction; emitSignal delivers a signal only if it is declared with exactly the same argument
 * classes, so a null or subclass argument is logged and dropped.
 */
public abstract class GodotPlugin {
    private final Godot godot;

    public GodotPlugin(Godot godot) {
        this.godot = godot;
    }

    protected Activity getActivity() {
        return godot.getActivity();
    }

    protected Context getContext() {
        return godot.getActivity();
    }

    protected void runOnUiThread(Runnable action) {
        Activity activity = getActivity();
        if (activity != null) activity.runOnUiThread(action);
    }

    protected void runOnRenderThread(Runnable action) {
        godot.runOnRenderThread(action);
    }

    protected void emitSignal(String signalName, Object... signalArgs) {
        for (SignalInfo info : getPluginSignals()) {
            if (info.getName().equals(signalName) && matches(info.getParamTypes(), signalArgs)) {
                godot.deliver(getPluginName(), signalName, signalArgs);
                return;
            }
        }
        Log.e("GodotPlugin", "refused undeclared signal " + signalName
                + Arrays.toString(signalArgs));
    }

    private static boolean matches(Class<?>[] types, Object[] args) {
        if (types.length != args.length) return false;
        for (int i = 0; i < types.length; i++) {
            if (args[i] == null || args[i].getClass() != types[i]) return false;
        }
        return true;
    }

    public abstract String getPluginName();

    public abstract Set<SignalInfo> getPluginSignals();

    public void onMainPause() {}

    public void onMainResume() {}

    public void onMainDestroy() {}

    public void onMainRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {}
}
