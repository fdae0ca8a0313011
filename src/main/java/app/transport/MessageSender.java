/*
 * Declares no members of its own; it only extends X2.a_2.
 */
package app.transport;

public interface MessageSender extends X2.a_2 {
}
