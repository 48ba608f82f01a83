package ralrarex.android.geom;

import ralrarex.android.geom.vector.Vector2;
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

	/** True when the point lies in the rectangle x, y, w, h (edges included). */
	public static boolean pointInRect(float px, float py, float x, float y, float w, float h) {
		return px >= x && px <= x + w && py >= y && py <= y + h;
	}

	/** True when the segments a1-a2 and b1-b2 cross or touch. */
	public static boolean segmentsIntersect(Vector2 a1, Vector2 a2, Vector2 b1, Vector2 b2) {
		float d1 = cross(b1, b2, a1), d2 = cross(b1, b2, a2), d3 = cross(a1, a2, b1), d4 = cross(a1, a2, b2);
		if ((d1 > 0) != (d2 > 0) && (d3 > 0) != (d4 > 0) && d1 != 0 && d2 != 0 && d3 != 0 && d4 != 0) {
			return true;
		}
		return d1 == 0 && onSegment(b1, b2, a1) || d2 == 0 && onSegment(b1, b2, a2)
				|| d3 == 0 && onSegment(a1, a2, b1) || d4 == 0 && onSegment(a1, a2, b2);
	}

	private static float cross(Vector2 a, Vector2 b, Vector2 p) {
		return (b.x - a.x) * (p.y - a.y) - (b.y - a.y) * (p.x - a.x);
	}

	private static boolean onSegment(Vector2 a, Vector2 b, Vector2 p) {
		return Math.min(a.x, b.x) <= p.x && p.x <= Math.max(a.x, b.x) && Math.min(a.y, b.y) <= p.y && p.y <= Math.max(a.y, b.y);
	}

	private static float side(Vector3 p, Vector3 a, Vector3 b) {
		return (p.x - b.x) * (a.z - b.z) - (a.x - b.x) * (p.z - b.z);
	}
}
