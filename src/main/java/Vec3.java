/**
 * Holds a mutable three-component float vector: sub, add, scale and lerp return new vectors, while
 * set and normalize change this one in place.
 */
public final class Vec3 {
	public float x;
	public float y;
	public float z;

	public Vec3() {
	}

	public Vec3(Vec3 v) {
		x = v.x;
		y = v.y;
		z = v.z;
	}

	public Vec3(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public final void set(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public final Vec3 sub(Vec3 v) {
		return new Vec3(x - v.x, y - v.y, z - v.z);
	}

	public final Vec3 add(Vec3 v) {
		return new Vec3(x + v.x, y + v.y, z + v.z);
	}

	public final Vec3 scale(float f) {
		return new Vec3(x * f, y * f, z * f);
	}

	public final float length() {
		return (float)Math.sqrt(x * x + y * y + z * z);
	}

	/**
	 * Divides each component by the current length, so a zero vector gets NaN components by float
	 * rules.
	 */
	public final void normalize() {
		float l = length();
		x /= l;
		y /= l;
		z /= l;
	}

	/**
	 * Builds a temporary difference through sub and takes its length: (0,0,0) to (3,4,0) gives 5.
	 */
	public static final float distance(Vec3 a, Vec3 b) {
		return a.sub(b).length();
	}

	public static final float dot(Vec3 a, Vec3 b) {
		return a.x * b.x + a.y * b.y + a.z * b.z;
	}

	// t 0 gives a, t 1 gives b.
	public static final Vec3 lerp(Vec3 a, Vec3 b, float t) {
		return new Vec3(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t, a.z + (b.z - a.z) * t);
	}
}
