package Mamun7;

import javax.microedition.lcdui.Canvas;

/** Base of the main canvas; it holds no statics, so Static's hooks for it are empty. */
public abstract class FullScreenCanvas extends Canvas {
    /**
     * Static calls this for this class's number. It stays empty because the class has no static
     * fields to set.
     */
    public static void cinitclone() {
    }

    /**
     * Static calls this for this class's number. It stays empty because the class has no statics
     * to reset.
     */
    public static void clears() {
    }
}
