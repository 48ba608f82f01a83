package ralrarex.android.calc.trig;

/**
 * Math helpers on degrees and roots.
 */
public final class MathFunc {
	private MathFunc() {
	}

	/** The sine of an angle in degrees: 0 at 0, 1 at 90, 0 at 180. */
	public static double wave(double degrees) {
		return Math.sin(Math.toRadians(degrees));
	}

	/** The integer square root of v, or -1 for a negative v. */
	public static int intSqrt(float v) {
		return v < 0 ? -1 : (int) Math.sqrt(v);
	}
}
