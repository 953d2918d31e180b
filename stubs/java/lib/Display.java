package lib;

import javax.microedition.midlet.MIDlet;

/** Stand-in for the runtime layer's display access: hands on the host's lcdui Display. */
public class Display {
    public static javax.microedition.lcdui.Display getDisplay(MIDlet midlet) {
        return javax.microedition.lcdui.Display.getDisplay(midlet);
    }
}
