/*
 * The game app's launcher activity: the Godot host with the app's plugins, switching from the
 * splash theme to the main theme once it starts.
 */
package com.syvora.game;

import android.os.Bundle;

import org.godotengine.godot.GodotActivity;

public class GodotApp extends GodotActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.GodotAppMainTheme);
        super.onCreate(savedInstanceState);
    }
}
