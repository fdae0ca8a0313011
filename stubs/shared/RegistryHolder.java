// Stand-in for the library's shared registry holder: a process-wide list of registered entries.
package shared;

import entries.RegistryEntry;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tasks.TaskAdapter;
import util.ProviderRegistry;

public final class RegistryHolder {
    public static final RegistryHolder instance = new RegistryHolder();

    public final Registry registry = new Registry();

    /** Holds what has been registered, in order. */
    public static final class Registry {
        public final List<RegistryEntry> entries = new CopyOnWriteArrayList<>();

        public RegistryEntry register(final ProviderRegistry provider, final TaskAdapter adapter) {
            RegistryEntry entry = new RegistryEntry(provider, adapter);
            this.entries.add(entry);
            return entry;
        }
    }
}
