/*
 * Checks the menu side of the game by starting the MIDlet in the emulator: the splash, moving over
 * the options list, help, the sound toggle, pausing when the canvas is hidden, and exit.
 * gm.options holds one visibility flag per entry, and UP and DOWN pass over entries whose flag is
 * false. The sound test reads GameEffects' private sound field through reflection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import com.nokia.mid.sound.Sound;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Jobs 1-4, 21 and 22: start, the options list, help, sound, pause and exit. */
public class MenuTest extends Emulator {

	/**
	 * One flag per entry from 0 to 7. With empty stores, entries 1, 4, 6 and 7 show.
	 */
	private static final boolean[] FRESH_MENU = {false, true, false, false, true, false, true, true};

	@Test
	public void startShowsTheSplashThenTheMenu() {
		startFresh();
		assertEquals(gm.GM_SPLASH, gm.status);
		sleep(1000);
		assertEquals("the splash stays for 2 s", gm.GM_SPLASH, gm.status);
		toMenu();
		assertArrayEquals(FRESH_MENU, gm.options);
		assertEquals("New Game is highlighted", 1, option());

		start();
		// After a restart, FIRE during the splash goes to the menu early. The ticks check below
		// shows the splash was cut short.
		waitUntil("the splash", () -> gm.status == gm.GM_SPLASH && gm.isPaused() == false);
		sleep(300);
		press(FIRE);
		toMenu();
		assertTrue("a key ends the splash before its 20 ticks", (Integer) field("ticks") < 20);
	}

	@Test
	public void upAndDownSkipHiddenEntriesAndWrap() {
		startFresh();
		toMenu();
		// From entry 1, DOWN visits the shown entries 4, 6 and 7, then wraps back to 1. UP from 1
		// then wraps to 7.
		int[] down = {4, 6, 7, 1};
		for (int i = 0; i < down.length; i++) {
			press(DOWN);
			assertEquals(down[i], option());
		}
		press(UP);
		assertEquals(7, option());
		int cycle = gm.colorCycle;
		sleep(300);
		// colorCycle must change within 300 ms while an entry is highlighted.
		assertTrue("the highlighted entry pulses", cycle != gm.colorCycle);
	}

	@Test
	public void helpScrollsToItsEndAndFireGoesBack() {
		startFresh();
		toMenu();
		choose(4);
		assertEquals(gm.GM_CONT, gm.status);
		// Up to 40 DOWN presses, stopping once bEnd reports the end. ticks then holds the scroll
		// position.
		for (int i = 0; i < 40 && !gm.bEnd; i++) {
			press(DOWN);
		}
		assertTrue("the end of the help is reached", gm.bEnd);
		int end = (Integer) field("ticks");
		assertTrue("the help scrolls", end > 0);
		press(DOWN);
		assertEquals("scrolling stops at the end", end, field("ticks"));
		press(UP);
		// UP scrolls back by one.
		assertEquals(end - 1, field("ticks"));
		press(FIRE);
		assertEquals(gm.GM_MENU, gm.status);
		assertTrue("the options list is back", gm.isPaused());
	}

	@Test
	public void soundPlaysOnlyWhileOnAndTheChoiceIsKeptAfterARestart() throws Exception {
		freshGame();
		press(UP, 2);
		press(LEFT);
		press(FIRE);
		// Sound is off on a fresh start, so opening the door leaves the sound field null.
		assertNull("no sound while off", sound());
		press(POUND);
		press(SOFT_LEFT);
		// Entry 6 turns sound on. The list then shows entry 5 in its place, and the cursor moves
		// to it.
		choose(6);
		assertTrue(gm.options[5]);
		assertFalse(gm.options[6]);
		assertEquals("the cursor follows the swap", 5, option());
		assertTrue("the list stays open", gm.isPaused());
		// Entry 0 goes back to the map. POUND returns to play, where FIRE works the door again and
		// its sound plays.
		choose(0);
		press(POUND);
		press(FIRE);
		assertEquals("a door sound plays while on", Sound.SOUND_PLAYING, sound().getState());
		// Hiding and showing the canvas pauses the game, and the test expects the sound to stop.
		showCanvas(hideCanvas());
		assertNotEquals("a pause stops it", Sound.SOUND_PLAYING, sound().getState());

		// The restart keeps the record stores, so the sound choice comes back.
		start();
		toMenu();
		assertTrue("Sound Off is offered after a restart", gm.options[5]);
		assertFalse(gm.options[6]);
		assertTrue(GameEffects.soundOn);
	}

	/**
	 * Reads GameEffects' private sound field. Null means no sound has been made.
	 */
	private static Sound sound() throws Exception {
		Field sound = GameEffects.class.getDeclaredField("sound");
		sound.setAccessible(true);
		return (Sound) sound.get(gm.gameEffects);
	}

	@Test
	public void hidingTheCanvasPausesPlayAndAChoiceResumes() throws Exception {
		freshGame();
		// interrupt hides the canvas behind a form and then shows it again. The game keeps play
		// status with the options list open.
		interrupt();
		assertTrue("the options list shows", gm.isPaused());
		assertEquals(gm.GM_PLAY, gm.status);
		assertEquals("Continue is highlighted", 0, option());
		press(FIRE);
		assertFalse(gm.isPaused());
		int x = gm.xMap;
		press(UP);
		assertEquals("play goes on", x + 1, gm.xMap);

		// The host pauses and starts the MIDlet again, as when its window is minimised and restored.
		MIDletAccess host = MIDletBridge.getMIDletAccess(midlet);
		// pauseApp followed by startApp on the same MIDlet must keep its GameManager and the
		// player's position.
		host.pauseApp();
		host.startApp();
		assertSame("the game is kept", gm, midlet.gm);
		assertEquals(x + 1, gm.xMap);
	}

	@Test
	public void exitDestroysTheMidlet() throws Exception {
		startFresh();
		toMenu();
		// Entry 7 is Exit.
		choose(7);
		waitUntil("the MIDlet is destroyed", () -> MIDletBridge.getCurrentMIDlet() != midlet);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());

		// The host may destroy a MIDlet whose start screen has not yet handed over to the game.
		VservManager.startMainApp = false;
		// The destroy runs on its own thread, and any Throwable is kept so the assertion after
		// join can check it.
		Throwable[] thrown = new Throwable[1];
		Thread host = new Thread(() -> {
			try {
				new DarkHorde_Midlet().destroyApp(true);
			} catch (Throwable t) {
				thrown[0] = t;
			}
		});
		host.start();
		host.join();
		assertNull("nothing to save or stop", thrown[0]);
	}
}
