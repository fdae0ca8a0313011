// Stand-in for CameraX's preview scale types.
package T;

public enum i_2 {
    /**
     * Only FILL_CENTER; CameraX has six scale types.
     */
    FILL_CENTER
}
