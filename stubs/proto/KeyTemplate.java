// Stand-in for the crypto library's key template message (used only as a key class).
package proto;

public final class KeyTemplate {
}
