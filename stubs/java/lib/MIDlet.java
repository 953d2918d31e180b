package lib;

/** Stand-in for the runtime layer's MIDlet base: the host's MIDlet. */
public abstract class MIDlet extends javax.microedition.midlet.MIDlet {
}
