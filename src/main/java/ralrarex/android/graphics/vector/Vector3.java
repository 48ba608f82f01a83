/*
 * A mutable 3-D point whose three components set assigns at once.
 */
package ralrarex.android.graphics.vector;

/**
 * A 3-D vector.
 */
public final class Vector3 {
	public float x;
	public float y;
	public float z;

	public void set(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
