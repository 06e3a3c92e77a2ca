/*
 * Checks the level 1 mechanisms by walking the player to each one and pressing keys: doors, gem
 * slots, switches, floor pads and secrets. The tests read View state directly: doorStatus for
 * doors, specType for gem slots, and mapOne for walls. In mapOne the low bit reads 1 once a wall
 * is open. The doorStatus values waited on are 16 for open, 8 for closed and 9 for locked.
 * showText is checked for the number of the message each action shows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 7 and 13-16: doors, gem slots, switches, pads and secrets, on /1.a as shipped. */
public class MechanismTest extends Emulator {

	/** Door numbers of /1.a, in row-major order */
	private static final int PLAIN_DOOR = 0, GEM_DOOR = 1, SWITCH_DOOR = 2, PAD_DOOR = 4,
			PAD_LOCK_DOOR = 5;

	@Test
	public void fireOpensAndClosesADoorStepByStepAndALockedOneStaysShut() {
		freshGame();
		press(UP, 2);
		press(LEFT);
		// Facing the door, the left soft key's label becomes OPEN.
		assertEquals(Dictionary.OPEN, gm.iLeft);
		press(FIRE);
		int step = gm.view.doorStatus[PLAIN_DOOR];
		// While the door opens, value 16 is set and the low four bits hold a step between 1 and 7.
		assertTrue("the door is opening", (step & 16) != 0 && (step & 15) > 0 && (step & 15) < 8);
		waitUntil("the door is open", () -> gm.view.doorStatus[PLAIN_DOOR] == 16);
		assertEquals(Dictionary.CLOSE, gm.iLeft);
		press(UP);
		assertEquals("the open door lets the player through", 4, gm.yMap);
		press(DOWN);
		press(FIRE);
		step = gm.view.doorStatus[PLAIN_DOOR];
		// Closing clears value 16, and the door ends at 8.
		assertTrue("the door is closing", (step & 16) == 0 && (step & 15) < 8);
		waitUntil("the door is closed", () -> gm.view.doorStatus[PLAIN_DOOR] == 8);

		press(RIGHT);
		press(UP, 14);
		press(LEFT);
		press(FIRE);
		// FIRE on the locked door shows message 1 and leaves the door at 9.
		assertEquals("the locked message", 1, gm.showText);
		sleep(1000);
		assertEquals("the locked door stays shut", 9, gm.view.doorStatus[SWITCH_DOOR]);
	}

	@Test
	public void setGemSlotsOpenTheDoorOfTheirSumAndGiveTheirGemsBack() {
		freshGame();
		// The pile at (10, 6) gives the player two gems.
		toPile(10);
		press(FIRE);
		assertEquals(2, bagCount());
		press(DOWN);
		press(LEFT);
		press(LEFT);
		press(STEP_RIGHT, 2);
		assertEquals(Dictionary.INSERT, gm.iLeft);
		press(FIRE);
		// An empty slot reads 1, as after the removal below. The two gems set here read 2 and 3,
		// and together they open the door the message calls code 1 + 2.
		assertEquals("the gem is set", 2, gm.view.specType[0]);
		assertEquals(1, bagCount());
		assertEquals(Dictionary.REMOVE, gm.iLeft);
		assertEquals("one gem opens nothing", 9, gm.view.doorStatus[GEM_DOOR]);
		press(STEP_RIGHT);
		press(FIRE);
		assertEquals(3, gm.view.specType[1]);
		assertEquals(0, bagCount());
		waitUntil("the door of code 1 + 2 opens", () -> gm.view.doorStatus[GEM_DOOR] == 16);
		// FIRE on a filled slot takes its gem back.
		press(FIRE);
		assertEquals("the slot is empty again", 1, gm.view.specType[1]);
		assertEquals("its gem is back in the pack", 1, bagCount());
	}

	@Test
	public void switchesUnlockTheirDoorAndOpenTheirWallAndTheMarkedWallSpeaks() {
		freshGame();
		press(UP, 15);
		press(LEFT);
		press(FIRE);
		// Message 3 says that a door or wall moved.
		assertEquals("a door or wall moved", 3, gm.showText);
		waitUntil("the switch opens its door", () -> gm.view.doorStatus[SWITCH_DOOR] == 16);
		press(STEP_RIGHT);
		press(UP);
		assertEquals(4, gm.yMap);
		press(DOWN);
		press(STEP_RIGHT, 2);
		// mapOne is 32 tiles wide, so 21 + 4 * 32 is tile (21, 4). It reads 0 before the switch
		// and 1 after.
		assertEquals(0, gm.view.mapOne[21 + 4 * 32]);
		press(FIRE);
		assertEquals(3, gm.showText);
		assertEquals("the switch opens its wall", 1, gm.view.mapOne[21 + 4 * 32]);
		press(STEP_RIGHT);
		press(UP);
		assertEquals("through the opened wall", 21 + "," + 4, gm.xMap + "," + gm.yMap);
		press(DOWN);
		press(STEP_RIGHT, 2);
		press(FIRE);
		assertEquals("the marked wall's message", 5, gm.showText);
	}

	@Test
	public void padsOpenAndLockDoorsChangeWallsAndTurnThePlayer() {
		freshGame();
		press(RIGHT);
		press(UP, 5);
		press(LEFT);
		press(UP, 2);
		assertEquals("the type-0 pad opens its door", 3, gm.showText);
		waitUntil("door open", () -> gm.view.doorStatus[PAD_DOOR] == 16);
		press(UP, 3);
		assertEquals(7, gm.xMap);
		waitUntil("the type-1 pad opens its door", () -> gm.view.doorStatus[PAD_LOCK_DOOR] == 16);
		press(UP, 2);
		assertEquals(9, gm.xMap);
		// A type-1 pad holds its door open only while the player stands on it. Leaving sets the
		// door back to 9.
		waitUntil("leaving it locks the door again", () -> gm.view.doorStatus[PAD_LOCK_DOOR] == 9);

		// Each UP from here steps onto the next pad. wall reads the low bit of mapOne at the tile
		// each pad acts on.
		press(UP);
		assertEquals("type 2 opens its wall", 1, wall(10, 9));
		press(UP);
		assertEquals("and leaves it so", 1, wall(10, 9));
		press(UP);
		assertEquals("type 3 opens its wall", 1, wall(12, 9));
		press(UP);
		assertEquals("and closes it when left", 0, wall(12, 9));
		press(UP);
		assertEquals("type 5 closes its wall", 0, wall(14, 9));
		press(UP, 2);
		assertEquals("type 6 opens its wall", 1, wall(16, 9));
		press(UP, 2);
		// A type-4 pad turns the player to the north and shows message 4.
		assertEquals("type 4 turns the player", gm.NORTH, gm.direction);
		assertEquals(4, gm.showText);
	}

	@Test
	public void aSecretSaysSoOnce() {
		freshGame();
		press(UP, 8);
		// Message 6 and secretFound[0] mark the first secret. Stepping off and back on shows no
		// message, so showText reads 0.
		assertEquals(6, gm.showText);
		assertEquals(1, gm.view.secretFound[0]);
		press(UP);
		press(DOWN);
		assertEquals("only once", 0, gm.showText);
	}

	private static int wall(int x, int y) {
		// Row-major index with rows 32 tiles wide, as for (21, 4) above.
		return gm.view.mapOne[x + y * 32] & 1;
	}

	/**
	 * Counts the filled bag slots, 0 to 7.
	 */
	private static int bagCount() {
		int count = 0;
		for (int i = 0; i < 8; i++) {
			if (gm.invItem[i] != 0) count++;
		}
		return count;
	}
}
