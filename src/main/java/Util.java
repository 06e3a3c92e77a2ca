import java.util.Random;

class Util {
	private static final Random random = new Random();

	/**
	 * Returns a random value between the two bounds, both included, whichever of them is larger.
	 */
	static int getRandomInt(int bound1, int bound2) {
		int low = bound1 < bound2 ? bound1 : bound2;
		int high = bound1 < bound2 ? bound2 : bound1;
		return low + random.nextInt(high - low + 1);
	}
}
