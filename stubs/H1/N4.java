// Stand-in for CameraX's trace helper: a section name within the framework's 127-character limit.
package H1;

public final class N4 {
    public static String d(final String name) {
        return name.length() > 127 ? name.substring(0, 127) : name;
    }
}
