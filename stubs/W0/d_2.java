// Stand-in for the transport library's Priority enum.
package W0;

public enum d_2 {
    DEFAULT,
    VERY_LOW,
    HIGHEST
}
