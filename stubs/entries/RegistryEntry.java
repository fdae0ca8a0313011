// Stand-in for the library's registry entry: a provider and the task adapter registered with it.
package entries;

import tasks.TaskAdapter;
import util.ProviderRegistry;

public final class RegistryEntry {
    public final ProviderRegistry provider;
    public final TaskAdapter adapter;

    public RegistryEntry(final ProviderRegistry provider, final TaskAdapter adapter) {
        this.provider = provider;
        this.adapter = adapter;
    }
}
