// Stand-in for the transport library's sender interface (declares no members that are called).
package X2;

public interface a_2 {
}
