// Stand-in for the encrypted-preferences value encryption scheme enum (compile-level; no caller reaches it).
package P0;

public enum c_2 {
    AES256_GCM
}
