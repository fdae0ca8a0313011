// Stand-in for the encrypted SharedPreferences factory (compile-level; no caller reaches it): always refuses.
package P0;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.security.GeneralSecurityException;

public final class d_2 {
    private d_2() {
    }

    /** Encrypted preferences are not part of this build; the caller handles the refusal. */
    public static SharedPreferences a(final String masterKeyAlias, final Context context, final b_2 keyScheme, final c_2 valueScheme)
            throws GeneralSecurityException, IOException {
        // Unlike androidx.security's create, which builds the preferences, this always throws.
        throw new GeneralSecurityException("encrypted preferences are not available");
    }
}
