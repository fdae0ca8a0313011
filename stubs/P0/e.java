// Stand-in for the encrypted-preferences master-key helper (compile-level; no caller reaches it).
package P0;

public final class e {
    /** The master key spec name. */
    public static final String a = "AES256_GCM";

    private e() {
    }

    /** Returns the master key alias for a spec. */
    public static String a(final String spec) {
        // Creates no Keystore key, unlike MasterKeys.getOrCreate.
        return "master_key_" + spec;
    }
}
