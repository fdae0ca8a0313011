// Stand-in for the crypto library's provider lookup; hands on to the JDK's java.security providers.
package util;

import java.security.Provider;
import java.security.Security;

public final class ProviderRegistry {
    public final Provider[] providers;

    private ProviderRegistry(final Provider[] providers) {
        this.providers = providers;
    }

    /** The security providers installed at the time of the call. */
    public static ProviderRegistry current() {
        return new ProviderRegistry(Security.getProviders());
    }
}
