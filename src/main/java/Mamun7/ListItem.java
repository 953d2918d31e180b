package Mamun7;

import javax.microedition.midlet.MIDlet;

/** Base of the MIDlet class; it holds no statics, so Static's hooks for it are empty. */
public abstract class ListItem extends MIDlet {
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
