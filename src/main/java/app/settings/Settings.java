/*
 * Holds process-wide settings in static fields: a debug flag and an optional pair of dimensions.
 * Both can be read from anywhere without passing an instance.
 */
package app.settings;

public class Settings {

    /**
     * -1 means "not set". hasDimensions requires both values to differ from -1, and Handshake uses
     * it to decide which reserved bytes to send.
     */
    private static int width = -1;
    private static int height = -1;

    public static final int DEFAULT_WIDTH = 128;
    public static final int DEFAULT_HEIGHT = 128;

    private static boolean debug = false;

    public static boolean isDebug() {
        return debug;
    }

    public static void setDebug(boolean debug) {
        Settings.debug = debug;
    }

    public static void setDimensions(int w, int h) {
        width = w;
        height = h;
    }

    public static boolean hasDimensions() {
        return width != -1 && height != -1;
    }

    public static int getWidth() {
        return width;
    }

    public static int getHeight() {
        return height;
    }

    private Settings() {
    }

}
