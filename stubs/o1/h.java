// Stand-in for the play-services "repairable" exception (advertising id).
package o1;

public class h extends Exception {
}
