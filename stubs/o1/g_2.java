// Stand-in for the play-services "not available" exception (advertising id).
package o1;

public class g_2 extends Exception {
}
