/*
 * Checks that loading CryptoRegistry adds exactly one entry to the shared RegistryHolder's
 * registry, counted before and after Class.forName.
 */
package app.registry;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shared.RegistryHolder;

@RunWith(RobolectricTestRunner.class)
public class CryptoRegistryTest {
    @Test
    public void registersWithSharedHolderOnLoad() throws Exception {
        int before = RegistryHolder.instance.registry.entries.size();
        Class.forName(CryptoRegistry.class.getName());
        assertEquals(before + 1, RegistryHolder.instance.registry.entries.size());
    }
}
