package ralrarex.android.geom;

import ralrarex.android.graphics.vector.Vector3;

/**
 * Hit tests on the ground (x/z) plane.
 */
public final class Collision {
	private Collision() {
	}

	/** True when p lies inside or on the triangle a, b, c. */
	public static boolean intersects(Vector3 p, Vector3 a, Vector3 b, Vector3 c) {
		float d1 = side(p, a, b);
		float d2 = side(p, b, c);
		float d3 = side(p, c, a);
		boolean negative = d1 < 0 || d2 < 0 || d3 < 0;
		boolean positive = d1 > 0 || d2 > 0 || d3 > 0;
		return !(negative && positive);
	}

	private static float side(Vector3 p, Vector3 a, Vector3 b) {
		return (p.x - b.x) * (a.z - b.z) - (a.x - b.x) * (p.z - b.z);
	}
}
