package lib;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the runtime layer's canvas: joins the host's lcdui Canvas to the code, whose
 * screens draw in PAINT and take keys in kp.
 */
public abstract class Canvas extends javax.microedition.lcdui.Canvas {
    protected abstract void PAINT(Graphics g);

    protected void kp(int keyCode) {
    }

    protected void paint(Graphics g) {
        PAINT(g);
    }

    protected void keyPressed(int keyCode) {
        kp(keyCode);
    }
}
