package lib;

/** Stand-in for the runtime layer's text box: the host's lcdui TextBox. */
public class TextBox extends javax.microedition.lcdui.TextBox {
    public TextBox(String title, String text, int maxSize, int constraints) {
        super(title, text, maxSize, constraints);
    }
}
