/*
 * Dispatches class-level setup and clearing by class number. A class registers its number through
 * regClass, as the main MIDlet class does with 11 from its static initializer, and every Static
 * instance hands the shared vector v to its Stack superclass. cinitclones and clears map the
 * numbers 0 to 11 onto the matching class's cinitclone or clears method, and any other number does
 * nothing.
 */
package unnamed;

import Mamun7.Alert;
import Mamun7.Game;
import Mamun7.ListItem;
import Mamun7.Menu;
import Mamun7.Settings;
import Mamun7.FullScreenCanvas;
import Mamun7.Utils;

import java.util.Vector;

import lib.Stack;

/** The class used to invoke the static methods of all classes. */
public final class Static extends Stack {
    private static Vector v = new Vector();

    public Static(){
		super(v);
	}

    /**This method puts the class numbers that will be used into the ‘v’ queue. */
    public static void regClass(int c) {
        // Duplicates are kept, so registering the same number twice adds two entries, in call
        // order.
        v.addElement(new Integer(c));
    }

	public final void cinitclones(int cn) {
		switch (cn) {
		case 0:
			Utils.cinitclone();
			break;
		case 1:
			Menu.cinitclone();
			break;
		case 2:
			Game.cinitclone();
			break;
		case 3:
			ListItem.cinitclone();
			break;
		case 4:
			FullScreenCanvas.cinitclone();
			break;
		case 5:
			Settings.cinitclone();
			break;
		case 6:
			Alert.cinitclone();
			break;
		case 7:
			Strings.cinitclone();
			break;
		case 8:
			GameCanvas.cinitclone();
			break;
		case 9:
			ContentLoader.cinitclone();
			break;
		case 10:
			Config.cinitclone();
			break;
		case 11:
			Wattpad.cinitclone();
			break;
		}
	}

	public final void clears(int cn) {
		switch (cn) {
		case 0:
			Utils.clears();
			break;
		case 1:
			Menu.clears();
			break;
		case 2:
			Game.clears();
			break;
		case 3:
			ListItem.clears();
			break;
		case 4:
			FullScreenCanvas.clears();
			break;
		case 5:
			Settings.clears();
			break;
		case 6:
			Alert.clears();
			break;
		case 7:
			Strings.clears();
			break;
		case 8:
			GameCanvas.clears();
			break;
		case 9:
			ContentLoader.clears();
			break;
		case 10:
			Config.clears();
			break;
		case 11:
			Wattpad.clears();
			break;
		}
	}
}
