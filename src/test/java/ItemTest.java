/*
 * Checks picking up, the 16-slot inventory and scrolls by driving the game with keys and reading
 * GameManager and View fields. Slots 0 to 7 form the bag. The tests put worn or held items in
 * slots 8, 10, 12, 13 and 14, and FIRE on slot 9 opens the map. type turns a slot into an item
 * type through invItem, which holds item numbers counted from 1, with 0 for an empty slot.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/** Jobs 10-12: picking up, the inventory and scrolls, with the item piles of /1.a. */
public class ItemTest extends Emulator {

	private static int type(int slot) {
		// invItem keeps item numbers offset by one so that 0 can mean empty. The type table is
		// indexed from 0.
		return gm.invItem[slot] == 0 ? 0 : gm.view.itemType[gm.invItem[slot] - 1];
	}

	@Test
	public void fireTakesTheItemsOfTheTileUntilThePackIsFull() {
		freshGame();
		toPile(6);
		assertTrue("the item icon shows", gm.showItem);
		assertEquals(Dictionary.PICKUP, gm.iLeft);
		press(FIRE);
		for (int i = 0; i < 8; i++) {
			// The pile at (6, 6) fills all eight bag slots, in this order of types.
			assertEquals(new int[] {1, 9, 17, 25, 33, 41, 42, 57}[i], type(i));
		}
		// The pile fits the eight slots exactly, so no pack-full message shows and the tile is
		// left empty.
		assertNotEquals(2, gm.showText);
		assertEquals("the tile is empty", 0, gm.view.mapItem[6][6] & 1);
		press(DOWN);
		// Stepping back and moving two tiles sideways leads to the pile at (8, 6), which the full
		// pack cannot take.
		press(STEP_LEFT, 2);
		press(UP);
		press(FIRE);
		assertEquals("the pack-full message", 2, gm.showText);
		assertEquals("the items stay", 1, gm.view.mapItem[8][6] & 1);
	}

	@Test
	public void theInventoryMovesWearsUsesAndDropsByItsRules() {
		freshGame();
		toPile(6);
		press(FIRE);
		press(STAR);
		assertEquals(gm.GM_INV, gm.status);
		// Each pair is a key and the cursor slot expected after it, starting from slot 0. The
		// cursor wraps in every direction over the grid.
		int[] wraps = {UP, 6, DOWN, 0, LEFT, 9, RIGHT, 0};
		for (int i = 0; i < wraps.length; i += 2) {
			press(wraps[i]);
			assertEquals("the cursor wraps", wraps[i + 1], field("itemCurrent"));
		}
		int font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
		// The name and bonus lines take the last two small-font lines of the view's area, so their
		// tops are measured up from its bottom edge.
		int text = gm.view.yLoc + gm.view.ySize - 2 * font;
		assertTrue("the item's name shows", whitePixels(text) > 0);
		assertTrue("and its bonus", whitePixels(text + font) > 0);

		// The first FIRE picks up the item under the cursor and the second uses it. On a helmet,
		// that moves it to slot 8 and adds 3 defence and 1 dexterity.
		press(FIRE);
		press(FIRE);
		assertEquals("using a helmet wears it", 1, type(8));
		assertEquals(0, type(0));
		assertEquals(5 + 3, gm.iDef);
		assertEquals(10 + 1, gm.iDex);

		cursor(1);
		press(FIRE);
		cursor(10);
		press(FIRE);
		// The sword picked up from slot 1 cannot be put down on slot 10, so it stays where it was.
		assertEquals("a sword is refused on the armour slot", 9, type(1));
		assertEquals(0, type(10));
		assertEquals(6, gm.iAtt);
		cursor(12);
		press(FIRE);
		assertEquals("but taken in the hand", 9, type(12));
		assertEquals(0, type(1));
		// In the hand, slot 12, the sword adds 4 attack and 2 dexterity.
		assertEquals(6 + 4, gm.iAtt);
		assertEquals(11 + 2, gm.iDex);

		cursor(8);
		press(FIRE);
		cursor(0);
		press(FIRE);
		assertEquals("the helmet taken off", 1, type(0));
		assertEquals(5, gm.iDef);
		// Moving the helmet back to bag slot 0 takes both of its bonuses off again.
		assertEquals(12, gm.iDex);

		cursor(2);
		press(FIRE);
		cursor(3);
		press(FIRE);
		assertEquals("bag items swap", 25, type(2));
		assertEquals(17, type(3));

		cursor(4);
		press(FIRE);
		press(FIRE);
		assertEquals("a ring is worn on slot 13", 33, type(13));
		// A ring adds 5 attack and 5 defence, and the same on either ring slot, 13 or 14.
		assertEquals(10 + 5, gm.iAtt);
		assertEquals(5 + 5, gm.iDef);
		cursor(13);
		press(FIRE);
		cursor(14);
		press(FIRE);
		assertEquals("or on slot 14", 33, type(14));
		assertEquals(15, gm.iAtt);
		press(FIRE);
		cursor(4);
		press(FIRE);
		assertEquals("and taken off into the pack", 33, type(4));
		assertEquals(10, gm.iAtt);
		assertEquals(5, gm.iDef);

		cursor(5);
		press(FIRE);
		press(FIRE);
		// HP starts at 32, so a potion's 10 gives 42.
		assertEquals("a potion heals 10", 42, gm.HP);
		assertEquals(0, type(5));

		// The healing scroll brings the player to full health, where a potion is kept.
		press(STAR);
		// Closing the pack and walking to (8, 6) lets the bag slots freed above take scrolls from
		// that pile.
		press(DOWN);
		press(STEP_LEFT, 2);
		press(UP);
		press(FIRE);
		press(STAR);
		// The scroll now in slot 1 swaps places with the sword in the hand.
		cursor(1);
		press(FIRE);
		press(FIRE);
		assertEquals(65, type(12));
		assertEquals(9, type(1));
		assertEquals("the sword leaves the hand", 6, gm.iAtt);
		press(STAR);
		press(DOWN);
		press(FIRE);
		// The healing scroll would take 42 HP past 63, so HP ends at 63, the maximum.
		assertEquals(63, gm.HP);
		press(SOFT_RIGHT);
		cursor(6);
		press(FIRE);
		press(FIRE);
		assertEquals("a potion is kept at full health", 42, type(6));

		cursor(7);
		press(FIRE);
		press(SOFT_RIGHT);
		assertEquals("the boots are dropped", 0, type(7));
		// Dropped items lie on the player's tile, which is (8, 5) after the step back.
		assertEquals(8 + "," + 5, gm.view.itemX[7] + "," + gm.view.itemY[7]);
		cursor(9);
		press(FIRE);
		assertEquals("slot 9 opens the map", gm.GM_MAP, gm.status);
	}

	@Test
	public void aScrollInHandHealsOrStartsItsEffectWithABlinkingIcon() {
		freshGame();
		toPile(8);
		press(FIRE);
		toHand(0);
		// With the scroll in hand, FIRE reads it. From 32 HP, the healing scroll gives 62.
		press(FIRE);
		assertEquals("the healing scroll heals 30", 62, gm.HP);
		assertEquals("it is used up", 0, gm.invItem[12]);
		toHand(1);
		press(FIRE);
		// Scroll effects count down in View.scrolls. Right after reading, the count is above 100.
		assertTrue(gm.view.scrolls[2] > 100);
		int icon = 0x5050F0;
		// The pixel at (160, 16) falls on the effect's icon.
		assertEquals("its icon shows", icon, pixel(160, 16));
		waitUntil("the effect runs out", () -> gm.view.scrolls[2] < 16);
		boolean on = false, off = false;
		// Below 16 the icon blinks. Sampling every 30 ms until the count reaches 0 must therefore
		// see the icon both drawn and not drawn.
		while (gm.view.scrolls[2] > 0) {
			on |= pixel(160, 16) == icon;
			off |= pixel(160, 16) != icon;
			sleep(30);
		}
		assertTrue("the icon blinks out", on && off);
		sleep(300);
		assertNotEquals(icon, pixel(160, 16));
	}

	/**
	 * Counts pure white pixels in an 8-pixel band from x 20 to 155. Any white text drawn there
	 * makes the count positive.
	 */
	private static int whitePixels(int top) {
		int count = 0;
		for (int y = top; y < top + 8; y++) {
			for (int x = 20; x < 156; x++) {
				if (pixel(x, y) == 0xFFFFFF) count++;
			}
		}
		return count;
	}
}
