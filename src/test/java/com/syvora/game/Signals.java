package com.syvora.game;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.godotengine.godot.Godot;

/** Records the signals of one plugin as the game script sees them; waits with a deadline. */
public final class Signals {
    public final List<String> seen = new CopyOnWriteArrayList<>();

    public Signals(Godot godot, String plugin, String... names) {
        for (String name : names) {
            godot.connect(plugin, name, args -> seen.add(name + Arrays.toString(args)));
        }
    }

    /** Idles the main looper until the signal count reaches count, or fails after 5 s. */
    public String await(int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (seen.size() < count) {
            if (System.currentTimeMillis() > deadline) fail("no signal " + count + " in " + seen);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return seen.get(count - 1);
    }
}
