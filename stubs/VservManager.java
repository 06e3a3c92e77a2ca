/*
 * Stand-in for the ad service's client: shows no ad. The start screen hands straight over to the
 * game, and the end screen ends the MIDlet.
 */
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class VservManager {

	/** Set once the start screen has handed over to the game */
	public static boolean startMainApp;

	private final MIDlet midlet;

	public VservManager(MIDlet midlet, Hashtable config) {
		this.midlet = midlet;
	}

	public void showAtStart() {
		startMainApp = true;
		DarkHorde_Midlet game = (DarkHorde_Midlet) midlet;
		game.constructorMainApp();
		try {
			game.startMainApp();
		} catch (MIDletStateChangeException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

	public void showAtEnd() {
		midlet.notifyDestroyed();
	}
}
