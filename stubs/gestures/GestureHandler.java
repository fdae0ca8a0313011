// Stand-in for the UI library's gesture handler (only its type is used).
package gestures;

public class GestureHandler {
}
