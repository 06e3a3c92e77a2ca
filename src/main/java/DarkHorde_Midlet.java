/*
 * Drives the MIDlet lifecycle in two phases: startApp first shows a start screen through
 * VservManager, and only after VservManager.startMainApp is set does a later startApp build the
 * canvas, Dictionary and GameManager and display them. pauseApp and destroyApp forward to the
 * main-app methods only once that flag is set. Destroying saves the game in the play, inventory or
 * map states before stopping the manager. gameEffects stays null unless constructorMainApp runs
 * before startMainApp.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class DarkHorde_Midlet extends MIDlet {
	private GameEffects gameEffects;
	private Dictionary dictionary;
	public GameManager gm;
	/**
	 * Static guard so that repeated startApp calls before the flag is set create only one start
	 * screen; no shown code resets it.
	 */
	static boolean isStartInstanceRunning;
	static Hashtable configHashTable;
	  
	public void startMainApp() throws MIDletStateChangeException{
		Canvas canvas = makeCloseableCanvas();
		Display display = Display.getDisplay(this);
		String locale = System.getProperty("microedition.locale");
		String encoding = System.getProperty("microedition.encoding");
		dictionary = new Dictionary(canvas, locale, encoding);
		gm = new GameManager(this,dictionary,gameEffects,canvas);
		((SettableDelegate)canvas).setDelegate(gm);
		gm.c_startApp++;
		gm.start();
		display.setCurrent(canvas);
		}
	
	public void pauseMainApp() {
		gm.c_pauseApp++;
	}
	
	public void destroyMainApp(boolean unconditional) {
			// Save the current game for these states before stopping
			if (gm.status == gm.GM_PLAY ||
					gm.status == gm.GM_INV ||
					gm.status == gm.GM_MAP)	{
				if (gm.view != null)
					Settings.storeGame(true, gm,gm.view);
			}
			gm.stop();
		}
		
		void exitRequested() {
			  // Runs the normal destroy path first, so the game is saved and stopped before the
			  // end screen; it does nothing if the main app never started.
			  destroyApp(false);
			  configHashTable = new Hashtable();
			  configHashTable.put("appId", "YOUR_APP_ID");
			  configHashTable.put("cancelLabel", "Quit");
			  configHashTable.put("viewMandatoryMessage", "Connection Unavailable. To play the game please connect to Internet.");
			  configHashTable.put("fetchDataMessage", "Loading");
			  configHashTable.put("adTitle", "Special Offer");
			  configHashTable.put("viewMandatory", "true");
			  configHashTable.put("skipLabel", "Cancel");
			  new VservManager(this, configHashTable).showAtEnd(); 
		   }

			/**
			 * The first lookup only checks that the device class exists; any failure, including
			 * instantiation, becomes an IllegalArgumentException.
			 */
			private Canvas makeCloseableCanvas() {
				try {
					Class.forName("com.nokia.mid.ui.FullCanvas");
					return (Canvas) Class.forName("NokiaFullCanvas").newInstance();
				}
				catch (Exception e) {
					throw new IllegalArgumentException(
							"Nokia Full Canvas Required");
				}
			}

			/**
			 * Probes three device classes, and any missing one aborts with
			 * IllegalArgumentException instead of returning null.
			 */
			private GameEffects makeGameEffects() {
				try {
					Class.forName("com.nokia.mid.sound.Sound");
					Class.forName("com.nokia.mid.ui.DeviceControl");
					Class.forName("com.nokia.mid.ui.DirectUtils");
					return new GameEffects();
				}
				catch (Exception e) {
					throw new IllegalArgumentException(
							"Nokia Specific");
				}
			}
			 public void pauseApp() {
					if (!VservManager.startMainApp)
						return;
					 pauseMainApp();
				   }
				   
				   public void destroyApp(boolean unconditional) {
						// Before startMainApp has run, gm is still null, so there is nothing to save or stop.
						if (!VservManager.startMainApp)
							return;
						 destroyMainApp(unconditional);
				   }
				public void constructorMainApp() {
					gameEffects = makeGameEffects();
				}
	
		protected void startApp() throws MIDletStateChangeException
		{
			// Until VservManager.startMainApp is set, startApp only shows the start screen; once
			// it is set, the game itself is built, once: a startApp after a pause keeps the game.
			if(!VservManager.startMainApp) 
		{
				if(isStartInstanceRunning) return;
				isStartInstanceRunning = true;
				configHashTable = new Hashtable();
				configHashTable.put("cancelLabel", "Quit");
				configHashTable.put("viewMandatoryMessage", "Connection Unavailable. To play the game please connect to Internet.");
				configHashTable.put("fetchDataMessage", "Loading");
				configHashTable.put("adTitle", "Special Offer");
				configHashTable.put("appId", "YOUR_APP_ID");
				configHashTable.put("viewMandatory", "true");
				configHashTable.put("skipLabel", "Cancel");
			  new VservManager(this,configHashTable).showAtStart();
			  	 
			} else if (gm == null) {
			startMainApp();
			}
		}
}
