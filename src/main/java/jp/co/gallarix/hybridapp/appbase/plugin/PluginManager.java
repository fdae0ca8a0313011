/*
 * Holds one process-wide map from name to plugin; every method locks the manager.
 */
package jp.co.gallarix.hybridapp.appbase.plugin;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The plugins registered by the application at start, by name.
 */
public final class PluginManager {
    public static final class InstanceHolder {
        public static final PluginManager instance = new PluginManager();
    }

    /**
     * Insertion order is kept, so getPlugins lists plugins in the order first registered;
     * registering a name again replaces that plugin in place.
     */
    public final Map<String, IPluginBase> plugins = new LinkedHashMap<>();

    public static PluginManager getInstance() {
        return InstanceHolder.instance;
    }

    public synchronized void registerPlugin(final String name, final IPluginBase plugin) {
        this.plugins.put(name, plugin);
    }

    public synchronized IPluginBase getPlugin(final String name) {
        return this.plugins.get(name);
    }

    public synchronized Collection<IPluginBase> getPlugins() {
        // The returned collection is a live view of the map, not a copy.
        return this.plugins.values();
    }
}
