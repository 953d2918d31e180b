package lib;

import java.util.Vector;

/**
 * Stand-in for the runtime layer's base of the static-reset hook: it is handed the numbers of the
 * classes that registered, in order.
 */
public class Stack {
    protected Vector classes;

    public Stack(Vector classes) {
        this.classes = classes;
    }
}
