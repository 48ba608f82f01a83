package ralrarex.android.util;

import java.util.Random;

/**
 * Shared random numbers.
 */
public final class Rng {
	private static final Random random = new Random();

	private Rng() {
	}

	/** A number from 0 to n - 1. */
	public static int next(int n) {
		return random.nextInt(n);
	}
}
