/*
 * Drives the running game with key presses to check combat: a fight with the monster behind the
 * door, the spread of calcHit's rolls, and the player's death. Each test begins with freshGame, so
 * the record stores are empty and play starts at the beginning of level 1. SaveTest calls
 * meetTheMonster to repeat the same walk before it saves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** Jobs 8 and 9: combat and death, with the monster of /1.a behind the door at (25, 6). */
public class FightTest extends Emulator {

	/**
	 * This is the index into View.doorStatus of the monster's door. meetTheMonster waits for this
	 * entry to reach 16, the value the tests wait on as open.
	 */
	private static final int MONSTER_DOOR = 3;

	/**
	 * Walks the given steps east to the monster's door, opens it and waits for the monster to come
	 * into the doorway.
	 */
	static void meetTheMonster(int steps) {
		press(UP, steps);
		press(RIGHT);
		press(FIRE);
		waitUntil("the door is open", () -> gm.view.doorStatus[MONSTER_DOOR] == 16);
		// The monster needs time to walk into the doorway, so the test polls mapMonster at (25, 6)
		// rather than asserting at once.
		waitUntil("the monster sees the player and comes close", () -> gm.view.mapMonster[25][6] == 1);
	}

	@Test
	public void fireHitsTheMonsterWhichHitsBackAndDropsItsItemWhenKilled() {
		freshGame();
		// A scroll in hand first: FIRE then does not attack.
		toPile(8);
		press(FIRE);
		toHand(0);
		assertEquals(65, gm.view.itemType[gm.invItem[12] - 1]);
		press(DOWN);
		press(LEFT);
		meetTheMonster(17);
		press(UP);
		assertEquals("the monster blocks the way", 5, gm.yMap);
		waitUntil("the monster hits", () -> gm.showBlood[0][1] > 0);
		waitUntil("the HP bar drops", () -> gm.HP < 32);
		assertEquals(Dictionary.ATTACK, gm.iLeft);
		press(FIRE);
		// 12 is the monster's HP while untouched. The 12 - iHit check below uses the same number
		// as its base.
		assertEquals("a scroll in hand does not attack", 12, gm.view.monsterHP[0]);
		assertEquals(0, gm.iRecovery);

		// FIRE is pressed on each poll until iRecovery turns positive, which marks that an attack
		// has been rolled.
		waitUntil("a hit", () -> {
			press(FIRE);
			return gm.iRecovery > 0;
		});
		assertTrue("the roll lies within calcHit's range", gm.iHit >= 0 && gm.iHit <= gm.iAtt);
		// The monster's HP drops by exactly the rolled hit. For example, a roll of 3 leaves 9.
		assertEquals(12 - gm.iHit, gm.view.monsterHP[0]);
		assertTrue("then waits Dex ticks", gm.iRecovery <= gm.iDex && gm.iRecovery > 0);
		int hp = gm.view.monsterHP[0];
		press(FIRE);
		assertEquals("no attack while recovering", hp, gm.view.monsterHP[0]);
		waitUntil("the monster is killed", () -> {
			// FIRE is pressed only once recovery has ended, so each press is a real swing. The 30
			// s timeout leaves room for rolls of 0.
			if (gm.iRecovery == 0) press(FIRE);
			return gm.view.monsterAction[0] == 0;
		}, 30000);
		// Item 17 of View's item table is the one the monster drops, and its position must be the
		// doorway.
		assertEquals("its item lies in the doorway", 25 + "," + 6,
				gm.view.itemX[17] + "," + gm.view.itemY[17]);
		assertTrue((gm.view.mapItem[25][6] & 1) != 0);
	}

	@Test
	public void hitsRollOverTheWholeSpanAndADefenceAboveTheAttackBlocksThem() {
		freshGame();
		Set<Integer> rolls = new HashSet<Integer>();
		for (int i = 0; i < 500; i++) {
			// There are 500 calls, so every value in the span almost surely appears. The expected
			// set has 6 - 2 + 1 = 5 values, from 0 to 4.
			rolls.add(gm.calcHit(6, 0, 2, 10, false, false));
		}
		assertEquals("0 to 6 - 2, both included", new HashSet<Integer>(Arrays.asList(0, 1, 2, 3, 4)), rolls);
		for (int i = 0; i < 100; i++) {
			// With defence 16 above attack 9, every roll is 0.
			assertEquals(0, gm.calcHit(9, 0, 16, 10, false, true));
		}
	}

	@Test
	public void aPlayerBelowZeroHpDiesAndTheMenuLosesContinue() {
		freshGame();
		meetTheMonster(23);
		// The player stands in the monster's reach without fighting back. The 60 s limit gives it
		// time to bring HP down, which then reads 0.
		waitUntil("the player dies", () -> gm.status == gm.GM_DEAD, 60000);
		assertEquals(0, gm.HP);
		sleep(3000);
		assertEquals("the death screen stays", gm.GM_DEAD, gm.status);
		waitUntil("the menu", () -> gm.status == gm.GM_MENU && gm.isPaused());
		// options[0] is Continue. With it hidden, the highlight starts on entry 1.
		assertFalse("Continue is gone", gm.options[0]);
		assertEquals(1, option());
	}
}
