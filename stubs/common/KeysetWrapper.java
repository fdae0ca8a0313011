// Stand-in for the crypto library's primitive set: a keyset's entries, its primary, lookup by prefix.
package common;

import crypto.KeyEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class KeysetWrapper {
    public KeyEntry primary;
    private final List<KeyEntry> entries = new ArrayList<>();

    /** Adds an entry; the one added with primary true becomes the primary. */
    public KeyEntry add(final KeyEntry entry, final boolean primary) {
        this.entries.add(entry);
        if (primary) {
            this.primary = entry;
        }
        return entry;
    }

    /** Returns the entries whose prefix equals the given one, in the order they were added. */
    public List<KeyEntry> getByPrefix(final byte[] prefix) {
        List<KeyEntry> result = new ArrayList<>();
        for (KeyEntry entry : this.entries) {
            if (Arrays.equals(entry.getPrefix(), prefix)) {
                result.add(entry);
            }
        }
        return result;
    }
}
