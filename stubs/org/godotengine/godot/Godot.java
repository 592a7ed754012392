/*
 * Stand-in for the Godot engine (the engine can't run here). It holds the plugins that
 * GodotActivity loads, runs render-thread work on one daemon thread, and gives the game script's
 * part: a plugin by name, a listener connected to a plugin's signal, and a @UsedByGodot method
 * called by name on the render thread.
 */
package org.godotengine.godot;

import android.app.Activity;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;

public class Godot {
    private final Activity activity;
    private final Map<String, GodotPlugin> plugins = new ConcurrentHashMap<>();
    private final Map<String, List<Consumer<Object[]>>> listeners = new ConcurrentHashMap<>();
    private final ExecutorService renderThread = Executors.newSingleThreadExecutor(work -> {
        Thread thread = new Thread(work, "GodotRender");
        thread.setDaemon(true);
        return thread;
    });

    public Godot(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    void register(GodotPlugin plugin) {
        plugins.put(plugin.getPluginName(), plugin);
    }

    public GodotPlugin getPlugin(String name) {
        return plugins.get(name);
    }

    public Collection<GodotPlugin> getPlugins() {
        return plugins.values();
    }

    public void runOnRenderThread(Runnable action) {
        renderThread.execute(action);
    }

    /** Connects a listener to a plugin's signal; it is called on the render thread. */
    public void connect(String plugin, String signal, Consumer<Object[]> listener) {
        listeners.computeIfAbsent(plugin + "." + signal, key -> new CopyOnWriteArrayList<>())
                .add(listener);
    }

    public void deliver(String plugin, String signal, Object[] args) {
        for (Consumer<Object[]> listener : listeners.getOrDefault(plugin + "." + signal, List.of())) {
            listener.accept(args);
        }
    }

    /**
     * Calls a plugin's @UsedByGodot method by name on the render thread, as the game script does;
     * String arguments are converted to the method's parameter types.
     */
    public Object call(String plugin, String method, Object... args) throws Exception {
        GodotPlugin target = plugins.get(plugin);
        if (target == null) throw new IllegalArgumentException("no plugin " + plugin);
        for (Method candidate : target.getClass().getMethods()) {
            if (candidate.getName().equals(method) && candidate.isAnnotationPresent(UsedByGodot.class)
                    && candidate.getParameterCount() == args.length) {
                Class<?>[] types = candidate.getParameterTypes();
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) values[i] = convert(args[i], types[i]);
                return renderThread.submit(() -> candidate.invoke(target, values))
                        .get(10, TimeUnit.SECONDS);
            }
        }
        throw new IllegalArgumentException("no method " + plugin + "." + method);
    }

    private static Object convert(Object value, Class<?> type) {
        if (!(value instanceof String) || type == String.class) return value;
        String text = (String) value;
        if (type == int.class) return Integer.parseInt(text);
        if (type == long.class) return Long.parseLong(text);
        if (type == boolean.class) return Boolean.parseBoolean(text);
        throw new IllegalArgumentException("can't pass " + text + " as " + type);
    }
}
