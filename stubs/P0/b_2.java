// Stand-in for the encrypted-preferences key encryption scheme enum (compile-level; no caller reaches it).
package P0;

public enum b_2 {
    AES256_SIV
}
