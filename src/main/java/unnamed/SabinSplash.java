/*
 * Shows a full-screen image centred on a white background, then hands control to the MIDlet's
 * startMe after about two seconds. The constructor makes this canvas current and starts a thread
 * running run, which sleeps and then calls startMe.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class SabinSplash extends Canvas implements Runnable {
    private Image img = null;

    private Thread thread;
    private MIDlet midlet;

    public SabinSplash(MIDlet midlet) {
        this.midlet = midlet;
        Display.getDisplay(midlet).setCurrent(this);
        thread = new Thread(this);
        thread.start();
    }

    protected void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        try {
            img = Image.createImage("/dhumketu.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        setFullScreenMode(true);
        g.drawImage(img, this.getWidth() / 2, this.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
    }

    public void run() {
        try {
            Thread.sleep(2000);
        } catch (Exception e) {
        }

        // The MIDlet passed to the constructor must implement SabinUI, or this cast throws
        // ClassCastException.
        SabinUI ui = (SabinUI) this.midlet;
        ui.startMe();
    }

}
