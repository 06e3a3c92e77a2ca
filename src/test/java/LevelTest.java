/*
 * Checks starting a new game from the menu, moving and turning, the map screen, and walking down
 * the stairs of every shipped level, by pressing keys and reading GameManager and View fields.
 * nextLevel holds the steps each new level shares: wait for its story, dismiss it with FIRE, wait
 * for play and check the start. assertPlace joins position and facing into one string, so a single
 * assertEquals shows all three values when they differ.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 5, 6, 17 and 19: a new game, walking, the map and the level ends, on the shipped levels. */
public class LevelTest extends Emulator {

	@Test
	public void newGameShowsTheStoryThenPlaysWithTheStartingStats() {
		startFresh();
		toMenu();
		choose(1);
		waitUntil("the level 1 story", () -> gm.status == gm.GM_NEW_LEVEL && gm.bShowStory);
		assertEquals(1, gm.gameLevel);
		// Half a second on, the story is still shown, because only FIRE leaves it.
		sleep(500);
		assertEquals("the story waits for FIRE", gm.GM_NEW_LEVEL, gm.status);
		press(FIRE);
		waitUntil("play", () -> gm.status == gm.GM_PLAY);
		// These are the stats every fresh game begins with.
		assertEquals(32, gm.HP);
		assertEquals(63, gm.maxHP);
		assertEquals(6, gm.iAtt);
		assertEquals(5, gm.iDef);
		assertEquals(10, gm.iDex);
	}

	@Test
	public void movesFollowTheFacingAndWallsAndClosedDoorsBlock() {
		freshGame();
		// Level 1 starts at (2, 5) facing east. UP moves forward, DOWN moves back, and STEP_LEFT
		// and STEP_RIGHT move sideways without turning.
		assertPlace(2, 5, gm.EAST);
		press(UP);
		assertPlace(3, 5, gm.EAST);
		press(DOWN);
		assertPlace(2, 5, gm.EAST);
		press(STEP_RIGHT);
		assertPlace(2, 6, gm.EAST);
		press(STEP_LEFT);
		// The first side step returns to (2, 5), and the second runs into a wall.
		press(STEP_LEFT);
		assertPlace("a wall blocks", 2, 5, gm.EAST);
		// LEFT and RIGHT turn in place by a quarter each.
		press(LEFT);
		assertPlace(2, 5, gm.NORTH);
		assertEquals("the compass follows", gm.NORTH, gm.compassDirec);
		press(LEFT);
		assertPlace(2, 5, gm.WEST);
		press(RIGHT);
		press(RIGHT);
		// Facing east again, two steps reach (4, 5). Facing north, the door ahead stays closed.
		press(UP, 2);
		press(LEFT);
		press(UP);
		assertPlace("a closed door blocks", 4, 5, gm.NORTH);
	}

	@Test
	public void mapShowsExploredTilesAndTheBlinkingPlayer() {
		freshGame();
		press(UP, 3);
		press(POUND);
		assertEquals(gm.GM_MAP, gm.status);
		// Value 4 in mapItem marks a tile as explored.
		assertTrue("walked tiles are explored", (gm.view.mapItem[4][5] & 4) != 0);
		assertTrue("tiles seen ahead are explored", (gm.view.mapItem[7][5] & 4) != 0);
		assertFalse("tiles far away are not", (gm.view.mapItem[20][10] & 4) != 0);
		// The map draws each tile as a 3-pixel square from (56, 34), one pixel in from its corner.
		// At (5, 5), that gives 56 + 15 + 1 = 72 and 34 + 15 + 1 = 50.
		int x = 56 + 3 * gm.xMap + 1, y = 34 + 3 * gm.yMap + 1;
		boolean blue = false, floor = false;
		// The loop samples up to 40 times, 50 ms apart, until both colours have been seen on the
		// player's tile.
		for (int i = 0; i < 40 && !(blue && floor); i++) {
			blue |= pixel(x, y) == 0x0000ff;
			floor |= pixel(x, y) == 0xacd373;
			sleep(50);
		}
		assertTrue("the player blinks", blue && floor);
		assertEquals("explored floor is drawn", 0xacd373, pixel(56 + 3 * 3 + 1, 34 + 3 * 5 + 1));

		press(SOFT_LEFT);
		assertTrue("the left soft key opens the options", gm.isPaused());
		// From the map, the options list offers entries 0 and 3, which the test messages call Back
		// and Save Game.
		assertTrue("with Back and Save Game", gm.options[0] && gm.options[3]);
		assertEquals("Back is highlighted", 0, option());
		// Entry 4 opens help. FIRE then returns to the screen help was opened from.
		choose(4);
		assertEquals("help from the map", gm.GM_CONT, gm.status);
		press(FIRE);
		assertEquals("goes back to the map", gm.GM_MAP, gm.status);
		press(POUND);
		assertEquals(gm.GM_PLAY, gm.status);
	}

	@Test
	public void stairsEndEachLevelAndCarryThePackOnToTheLast() {
		freshGame();
		// Scrolls at (8, 6), then gems at (10, 6): the pack holds one gem only.
		toPile(8);
		press(FIRE);
		press(DOWN);
		press(STEP_LEFT, 2);
		press(UP);
		press(FIRE);
		assertEquals("the pack is full", 2, gm.showText);
		press(DOWN);
		press(LEFT);
		// After the failed pickup, the player is back at (10, 5) facing east. Nineteen steps reach
		// the stairs at (29, 5) and pass one secret on the way.
		press(UP, 19);
		waitUntil("the level end", () -> gm.status == gm.GM_EOL);
		// totSecret counts the level's secrets. secretFound holds one flag per secret, so their
		// sum is the number found.
		assertEquals("1 of 2 secrets found", 2, gm.view.totSecret);
		assertEquals(1, gm.view.secretFound[0] + gm.view.secretFound[1]);

		nextLevel(2, 28, 5, gm.WEST);
		int carried = 0;
		for (int i = 0; i < 8; i++) {
			if (gm.invItem[i] != 0) {
				int type = gm.view.itemType[gm.invItem[i] - 1];
				// Types 65 to 71 are the seven scrolls taken at (8, 6). The gem is not among the
				// carried items.
				assertTrue("only the scrolls are carried over", type >= 65 && type <= 71);
				carried++;
			}
		}
		assertEquals(7, carried);
		press(UP, 4);
		nextLevel(3, 2, 5, gm.EAST);
		assertFalse(gm.view.bigMon);
		press(UP, 10);
		nextLevel(4, 29, 5, gm.WEST);
		assertTrue("big monsters", gm.view.bigMon);
		boolean secondSheet = false;
		// Scans View's 256-entry colour table for a colour taken from the second sheet.
		for (int i = 0; i < 256; i++) {
			secondSheet |= gm.view.color[i] == 0xA33;
		}
		assertTrue("the walls come from /2.png", secondSheet);
		press(UP, 9);
		nextLevel(5, 2, 5, gm.EAST);
		press(UP, 12);
		// Level 5 is the last, so its end leads to the menu instead of another story.
		waitUntil("the level end", () -> gm.status == gm.GM_EOL);
		waitUntil("the menu after the last level", () -> gm.status == gm.GM_MENU && gm.isPaused());
	}

	private void nextLevel(int level, int x, int y, int direction) {
		waitUntil("the story of level " + level, () -> gm.status == gm.GM_NEW_LEVEL && gm.bShowStory);
		assertEquals(level, gm.gameLevel);
		press(FIRE);
		waitUntil("play", () -> gm.status == gm.GM_PLAY);
		assertPlace(x, y, direction);
	}

	private void assertPlace(int x, int y, int direction) {
		assertPlace("", x, y, direction);
	}

	private void assertPlace(String message, int x, int y, int direction) {
		assertEquals(message, x + "," + y + " facing " + direction,
				gm.xMap + "," + gm.yMap + " facing " + gm.direction);
	}
}
