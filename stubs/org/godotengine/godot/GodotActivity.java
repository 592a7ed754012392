/*
 * Stand-in for the Godot engine's host activity (the engine can't run here). onCreate makes the
 * Godot host and loads each plugin that the app's manifest names in
 * org.godotengine.plugin.v2.<Name> meta-data through its (Godot) constructor; the activity's pause,
 * resume, destroy and permission results are handed to every plugin.
 */
package org.godotengine.godot;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.godotengine.godot.plugin.GodotPlugin;

public class GodotActivity extends Activity {
    private static final String PLUGIN_KEY = "org.godotengine.plugin.v2.";
    private Godot godot;

    public Godot getGodot() {
        return godot;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        godot = new Godot(this);
        try {
            Bundle meta = getPackageManager().getApplicationInfo(
                    getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (meta == null) return;
            for (String key : meta.keySet()) {
                if (!key.startsWith(PLUGIN_KEY)) continue;
                godot.register((GodotPlugin) Class.forName(meta.getString(key))
                        .getConstructor(Godot.class).newInstance(godot));
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException error) {
            throw new IllegalStateException("plugin load failed", error);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (GodotPlugin plugin : godot.getPlugins()) plugin.onMainPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (GodotPlugin plugin : godot.getPlugins()) plugin.onMainResume();
    }

    @Override
    protected void onDestroy() {
        for (GodotPlugin plugin : godot.getPlugins()) plugin.onMainDestroy();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (GodotPlugin plugin : godot.getPlugins()) {
            plugin.onMainRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
