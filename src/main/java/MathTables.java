/**
 * Static trigonometry lookup tables plus a linear congruential random sequence. init must run
 * first: it fills a 1024-entry cosine table scaled to ±1023 over one turn and a 128-entry arcsine
 * table in turns. cos, sin and angleOf read those tables, taking half-turns and returning whole
 * turns.
 */
public final class MathTables {

	private static int seed;

	private static int tableSize = 128;
	private static float maxAtan = 0.70710677F;
	private static float two_pi = 6.2831855F;

	public static short[] sineTable;
	private static float[] atanTable;

	/**
	 * Sets seed to seed*k + k, with the same constant k, wrapping through int overflow, and
	 * returns the new seed.
	 */
	public static final int randomInt() {
		seed = (-1644122275 * seed - 1644122275);
		return seed;
	}

	public static void init() {
		initSineTable();
		initAtanTable();
	}

	private static final void initSineTable() {
		sineTable = new short[1024];

		int sin = 0;
		int cos = 32768;

		// Each step rotates the (cos, sin) pair by a small fixed angle in 15-bit fixed point,
		// feeding the updated sin into the cos update. The value is capped at 1023 and written to
		// four mirrored slots.
		for(int i = 1; i <= 256; ++i) {
			sin += 201 * cos >> 15;
			cos -= 201 * sin >> 15;
			short value = (short)(sin >> 5);
			if(value > 1023)
				value = 1023;

			sineTable[256 - i] = value;
			sineTable[767 + i] = value;
			sineTable[255 + i] = (short)(-value);
			sineTable[768 - i] = (short)(-value);
		}

		// Exact values at the quarter points overwrite the accumulated ones.
		sineTable[0] = 1023;
		sineTable[256] = 0;
		sineTable[512] = -1023;
		sineTable[768] = 0;
	}

	private static final void initAtanTable() {
		atanTable = new float[tableSize];

		for(int i = 0; i < tableSize; ++i)
			atanTable[i] = approxArcsin(i * maxAtan / tableSize) / two_pi;
	}

	/**
	 * First four terms of the arcsine series: x + x³/6 + 3x⁵/40 + 15x⁷/336.
	 */
	private static float approxArcsin(float x) {
		float square = x * x;
		float cube = x * square;
		float fifth = cube * square;
		float seventh = fifth * square;
		x += 0.16666667F * cube;
		x += 0.075F * fifth;
		x += 0.04464286F * seventh;
		return x;
	}

	// cos(PI * a) from the table.
	public static final float cos(float a) {
		return sineTable[(int)(a * 512.0F) & 1023] / 1023.0F;
	}

	// sin(PI * a) from the table.
	public static final float sin(float a) {
		return sineTable[(int)(a * 512.0F) - 256 & 1023] / 1023.0F;
	}

	/**
	 * Returns turns in [0, 1), with 0 on +y and 0.25 on +x. The vector is rotated into the first
	 * quadrant, adding 0.25 per quarter turn. Steep cases use 0.25 minus the other component's
	 * arcsine, so table inputs stay below 0.7071. Example: (1, 0) gives 0.25.
	 */
	public static final float angleOf(float x, float y) {
		float invLength = 1.0F / (float)Math.sqrt(x * x + y * y);
		float nx = x * invLength;
		float ny = y * invLength;
		float quadrant;
		if(nx >= 0.0F) {
			if(ny >= 0.0F) {
				quadrant = 0.0F;
			} else {
				quadrant = 0.25F;
				float temp = ny;
				ny = nx;
				nx = -temp;
			}
		} else if(ny < 0.0F) {
			quadrant = 0.5F;
			nx = -nx;
			ny = -ny;
		} else {
			quadrant = 0.75F;
			float temp = nx;
			nx = ny;
			ny = -temp;
		}

		float fraction;
		int index;
		if(nx > maxAtan) {
			if((index = (int)(ny * ((float)tableSize / maxAtan))) < 0)
				index = 0;

			if(index >= tableSize)
				index = tableSize - 1;

			fraction = 0.25F - atanTable[index];
		} else {
			if((index = (int)(nx * ((float)tableSize / maxAtan))) < 0)
				index = 0;

			if(index >= tableSize)
				index = tableSize - 1;

			fraction = atanTable[index];
		}

		return quadrant + fraction;
	}
}
