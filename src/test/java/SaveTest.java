/*
 * Checks saving and loading against the record stores, which survive start: Save and Load from the
 * options list, Continue after a level end, Continue after Exit during play, and the effect of a
 * failed save or load on the stores. snapshot writes the saved parts of GameManager and View into
 * one string, so a saved and a loaded game compare with one assertEquals. Running scroll timers
 * keep counting, so they are compared separately, with slack.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Jobs 18, 20 and 22: Save and Load, Continue, and the save made on Exit during play. */
public class SaveTest extends Emulator {

	@Test
	public void loadGameBringsBackTheSavedGame() {
		freshGame();
		toPile(8);
		press(FIRE);
		press(DOWN);
		toHand(0);
		press(FIRE);
		press(LEFT);
		// Kills the monster so that its remains and its dropped item become part of the saved
		// state.
		FightTest.meetTheMonster(17);
		waitUntil("the monster is killed", () -> {
			if (gm.iRecovery == 0) press(FIRE);
			return gm.view.monsterAction[0] == 0;
		}, 30000);
		press(LEFT);
		waitUntil("the last swing is over", () -> gm.iRecovery == 0);
		toHand(3);
		press(FIRE);
		// Reading the scroll from the hand starts an effect whose timer must survive the save.
		assertTrue("a scroll runs", gm.view.scrolls[0] > 0);
		press(STAR);
		cursor(2);
		press(FIRE);
		press(SOFT_RIGHT);
		press(STAR);
		// POUND opens the map, whose left soft key opens the options list with Save Game as entry
		// 3.
		press(POUND);
		press(SOFT_LEFT);
		// The snapshot is taken while the options list pauses play, just before saving.
		String saved = snapshot();
		// The array is cloned because its values keep counting down after the save.
		byte[] scrolls = gm.view.scrolls.clone();
		choose(3);
		assertTrue("Load Game is offered", gm.options[2]);

		start();
		toMenu();
		assertTrue("Load Game is offered after a restart", gm.options[2]);
		choose(2);
		waitForPlay();
		String loaded = snapshot();
		assertEquals(saved, loaded);
		for (int i = 0; i < scrolls.length; i++) {
			// Running scrolls may tick between the snapshot and the save, and again after loading,
			// so up to 5 ticks of difference is allowed.
			assertTrue("running scrolls come back", Math.abs(scrolls[i] - gm.view.scrolls[i]) <= 5);
		}
		// Value 2 in mapItem marks remains, and value 1 marks an item.
		assertTrue("the dead monster's remains", (gm.view.mapItem[25][6] & 2) != 0);
		assertTrue("its item on the floor", (gm.view.mapItem[25][6] & 1) != 0);
	}

	@Test
	public void continueResumesAfterTheLevelEndOnTheNextLevelWithThePack() {
		freshGame();
		toPile(8);
		press(FIRE);
		press(DOWN);
		press(LEFT);
		// From (8, 5) facing east, 21 steps reach the stairs at (29, 5).
		press(UP, 21);
		waitUntil("the level end", () -> gm.status == gm.GM_EOL);
		assertTrue("Continue is offered", gm.options[0]);

		start();
		toMenu();
		assertTrue("Continue is offered after a restart", gm.options[0]);
		assertEquals("and highlighted", 0, option());
		choose(0);
		waitForPlay();
		assertEquals(2, gm.gameLevel);
		assertEquals(28 + "," + 5, gm.xMap + "," + gm.yMap);
		// The seven scrolls, types 65 to 71, fill slots 0 to 6 in order.
		for (int i = 0; i < 7; i++) {
			assertEquals("the pack", 65 + i, gm.view.itemType[gm.invItem[i] - 1]);
		}
	}

	@Test
	public void exitDuringPlaySavesAndContinueResumesThere() {
		freshGame();
		press(UP, 3);
		press(LEFT);
		// At (5, 5) facing north, hiding the canvas opens the options list, where entry 7 exits
		// and saves.
		interrupt();
		choose(7);
		waitUntil("the MIDlet is destroyed", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != midlet);

		start();
		toMenu();
		assertTrue("Continue is offered", gm.options[0]);
		choose(0);
		waitForPlay();
		assertEquals(1, gm.gameLevel);
		assertEquals(5 + "," + 5 + " facing " + gm.NORTH,
				gm.xMap + "," + gm.yMap + " facing " + gm.direction);
	}

	@Test
	public void aFailedSaveOrLoadLeavesTheOtherStoresAlone() throws Exception {
		freshGame();
		// A quick save comes first, so DUNQUIK holds a record to compare against after the failed
		// save.
		Settings.storeGame(true, gm, gm.view);
		byte[] quickSave = record("DUNQUIK", 1);
		try {
			// With no View to read, the save fails once its store is open.
			Settings.storeGame(true, gm, null);
			fail("the save fails");
		} catch (IllegalArgumentException e) {
		}
		assertArrayEquals("the last quick save is kept", quickSave, record("DUNQUIK", 1));
		// After the failed save, the first record of DUNS reads 'F'.
		assertArrayEquals("Continue is marked off", new byte[] {'F'}, record("DUNS", 1));

		RecordStore store = RecordStore.openRecordStore("DUNQUIK", false);
		// Overwrites the quick save with a two-byte record, the status followed by one more byte,
		// which getGame must refuse.
		store.setRecord(1, new byte[] {(byte) gm.status, 1}, 0, 2);
		store.closeRecordStore();
		try {
			Settings.getGame(true, gm, null, false);
			fail("a short save does not load");
		} catch (IllegalArgumentException e) {
		}
		Settings.setValue(Settings.GM_SOUND, true, new StringBuffer("DUNS"));
		// Record 3 of DUNS holds the sound setting as a single byte.
		assertArrayEquals("the setting goes to its own store", new byte[] {'T'}, record("DUNS", 3));
	}

	/**
	 * Reads one record, and the finally block closes the store even when getRecord throws.
	 */
	private static byte[] record(String name, int id) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, false);
		try {
			return store.getRecord(id);
		} finally {
			store.closeRecordStore();
		}
	}

	/** The saved parts of the game, as text. */
	private static String snapshot() {
		View v = gm.view;
		StringBuilder s = new StringBuilder();
		s.append("level ").append(gm.gameLevel).append(" at ").append(gm.xMap).append(',')
				.append(gm.yMap).append(" facing ").append(gm.direction).append(" HP ").append(gm.HP)
				.append(" att ").append(gm.iAtt).append(" def ").append(gm.iDef).append(" dex ")
				.append(gm.iDex).append("\npack");
		// All 16 slots are written, worn and held ones included, as item types with 0 for an empty
		// slot.
		for (int i = 0; i < 16; i++) {
			s.append(' ').append(gm.invItem[i] == 0 ? 0 : v.itemType[gm.invItem[i] - 1]);
		}
		s.append("\ndoors ").append(java.util.Arrays.toString(v.doorStatus));
		s.append("\nmonsters ").append(java.util.Arrays.toString(v.monsterX))
				.append(java.util.Arrays.toString(v.monsterY)).append(java.util.Arrays.toString(v.monsterHP))
				.append(java.util.Arrays.toString(v.monsterAction));
		s.append("\nitems ").append(java.util.Arrays.toString(v.itemType))
				.append(java.util.Arrays.toString(v.itemX)).append(java.util.Arrays.toString(v.itemY));
		s.append("\nsecrets ").append(java.util.Arrays.toString(v.secretFound));
		return s.toString();
	}
}
