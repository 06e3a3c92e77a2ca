import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Starts the real MIDlet in the emulator's headless host, as the README's headless start does, and
 * presses keys on its canvas, where the host hands them on.
 */
class Emulator {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
			SOFT_RIGHT = -7, STAR = Canvas.KEY_STAR, POUND = Canvas.KEY_POUND,
			STEP_LEFT = Canvas.KEY_NUM1, STEP_RIGHT = Canvas.KEY_NUM3;

	static DarkHorde_Midlet midlet;
	static GameManager gm;

	/** Record stores are kept in files under this folder, as the README's window start keeps them. */
	static final File HOME = new File(System.getProperty("java.io.tmpdir"), "emulator-" + System.nanoTime());

	static {
		System.setProperty("user.home", HOME.getPath());
	}

	/** Starts the MIDlet on empty record stores. */
	static void startFresh() {
		stop();
		File[] folders = new File(HOME, ".microemulator").listFiles();
		for (int i = 0; folders != null && i < folders.length; i++) {
			File[] stores = folders[i].isDirectory() ? folders[i].listFiles() : new File[0];
			for (int j = 0; j < stores.length; j++) stores[j].delete();
		}
		start();
	}

	/** Ends the running MIDlet the way the host does. */
	static void stop() {
		if (midlet != null && MIDletBridge.getCurrentMIDlet() == midlet) {
			midlet.notifyDestroyed();
			waitUntil("the MIDlet is destroyed", () -> MIDletBridge.getCurrentMIDlet() != midlet);
		}
	}

	/** Starts the MIDlet again, keeping the record stores. */
	static void start() {
		stop();
		// A new process starts with the start screen not yet shown.
		VservManager.startMainApp = false;
		DarkHorde_Midlet.isStartInstanceRunning = false;
		DarkHorde_Midlet previous = midlet;
		Thread host = new Thread() {
			public void run() {
				Headless.main(new String[] {"--rms", "file", "--appclassloader", "system",
						"DarkHorde_Midlet"});
			}
		};
		host.setDaemon(true);
		host.start();
		waitUntil("the game is built", () -> {
			Object current = MIDletBridge.getCurrentMIDlet();
			return current instanceof DarkHorde_Midlet && current != previous
					&& ((DarkHorde_Midlet) current).gm != null;
		});
		midlet = (DarkHorde_Midlet) MIDletBridge.getCurrentMIDlet();
		gm = midlet.gm;
	}

	/** Waits for the menu's options list. */
	static void toMenu() {
		waitUntil("the menu", () -> gm.status == gm.GM_MENU && gm.isPaused());
	}

	/** Presses the keys in turn, each once the game has taken the one before. */
	static void press(int... keys) {
		for (int key : keys) {
			int queued = gm.gameActionCount;
			canvas().keyPressed(key);
			if (gm.gameActionCount != queued) {
				waitUntil("the key is taken",
						() -> gm.gameActionCurrent == gm.gameActionCount || gm.isPaused());
			}
			sleep(150);
		}
	}

	/** Queues the key the given number of times, then waits until play has taken them all. */
	static void press(int key, int times) {
		for (int i = 0; i < times; i++) {
			canvas().keyPressed(key);
		}
		waitUntil("the keys are taken", () -> gm.gameActionCurrent == gm.gameActionCount);
		sleep(150);
	}

	/** The colour of a pixel on the phone's screen. */
	static int pixel(int x, int y) {
		int[] rgb = new int[1];
		DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	/** The game's canvas, which takes the keys as the host hands them on. */
	static NokiaFullCanvas canvas() {
		return (NokiaFullCanvas) Display.getDisplay(midlet).getCurrent();
	}

	/** The highlighted entry of the options list. */
	static int option() {
		return (Integer) field("option");
	}

	/** Moves the highlight down to the entry and selects it. */
	static void choose(int entry) {
		for (int i = 0; i < 8 && option() != entry; i++) {
			press(DOWN);
		}
		press(FIRE);
	}

	/** From the menu, or from play through the map's options, starts level 1 and skips its story. */
	static void newGame() {
		if (gm.status != gm.GM_MENU) {
			if (gm.status != gm.GM_MAP) press(POUND);
			press(SOFT_LEFT);
		}
		choose(1);
		waitUntil("the story", () -> gm.status == gm.GM_NEW_LEVEL && gm.bShowStory);
		press(FIRE);
		waitForPlay();
		sleep(300);
	}

	/** Starts the MIDlet on empty record stores and a new game on level 1. */
	static void freshGame() {
		startFresh();
		toMenu();
		newGame();
	}

	/** Walks from the start of level 1 onto the item pile at (x, 6), facing south. */
	static void toPile(int x) {
		press(UP, x - 2);
		press(RIGHT);
		press(UP);
	}

	/** Moves the inventory cursor over the 4x4 grid of slots to the slot. */
	static void cursor(int slot) {
		while (((Integer) field("itemCurrent") & 7) >> 1 != (slot & 7) >> 1) press(DOWN);
		while ((Integer) field("itemCurrent") != slot) press(RIGHT);
	}

	/** Opens the pack, uses the item of the bag slot, which puts a scroll in the hand, and closes it. */
	static void toHand(int slot) {
		press(STAR);
		cursor(slot);
		press(FIRE);
		press(FIRE);
		press(STAR);
	}

	/** Waits until a level is built and in play, a saved game loaded into it if one was asked for. */
	static void waitForPlay() {
		waitUntil("play", () -> gm.status == gm.GM_PLAY && !gm.bLoadQuik && !gm.bLoadGame);
	}

	/** Shows another screen over the canvas, as a call would, and then the canvas again. */
	static void interrupt() {
		NokiaFullCanvas canvas = hideCanvas();
		sleep(300);
		showCanvas(canvas);
	}

	static NokiaFullCanvas hideCanvas() {
		NokiaFullCanvas canvas = canvas();
		Display.getDisplay(midlet).setCurrent(new Form("Call"));
		waitUntil("the canvas hidden", () -> !canvas.isShown() && gm.isPaused());
		return canvas;
	}

	static void showCanvas(NokiaFullCanvas canvas) {
		Display.getDisplay(midlet).setCurrent(canvas);
		waitUntil("the canvas shown", canvas::isShown);
	}

	static Object field(String name) {
		try {
			Field field = GameManager.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(gm);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void waitUntil(String what, BooleanSupplier condition) {
		waitUntil(what, condition, 20000);
	}

	static void waitUntil(String what, BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			sleep(20);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
