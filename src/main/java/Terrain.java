/*
 * Loads one level from /levels.txt into shared static state and answers ground queries about it.
 * An L line opens each level; the H, R and G lines after it fill node heights, road flags and tile
 * colours, P lines add paths, and any other line lists objects. load then builds a Grid per tile,
 * passing the road arms at the tile's far corner, and puts each object into the tile that contains
 * it. heightAt and colourAt are valid only after load.
 */
import java.io.IOException;
import java.util.Vector;

/** The level: tiles of 800 units, their heights, colours and roads, and what stands on them. */
public final class Terrain {
	// Ground colours by the letters of the level file's G lines.
	private static final int[] colours = {6200890, 4159022, 13153632, 14207120, 9079424, 10132122};

	/**
	 * Tiles per side. heights and roads hold size + 1 nodes per side, one more than the tiles.
	 */
	public static int size;
	public static float extent;
	public static Grid[][] grids;
	public static boolean[][] roads;
	public static float heightScale = 200.0F;
	/**
	 * load and colourAt use the literal 800, so changing this alone would misplace objects and
	 * colours.
	 */
	public static float cellSize = 800.0F;
	private static float[][] heights;
	private static int[][] tileColours;

	public static int nameId;
	public static float startX;
	public static float startZ;
	// Cars, people, planes and chasers.
	public static int[] counts = new int[4];
	public static Vector paths;
	public static boolean[] pathLoops;
	public static int cleared;

	public static int levelCount() {
		int n = 0;
		try {
			String[] lines = Display2.readLines("/levels.txt");
			for (int i = 0; i < lines.length; ++i)
				if (lines[i].charAt(0) == 'L')
					n++;
		} catch (IOException e) {
		}
		return n;
	}

	public static void load(int level) {
		try {
			String[] lines = Display2.readLines("/levels.txt");
			Vector objects = new Vector();
			Vector loops = new Vector();
			// n counts L lines, so level numbers start at 0 and only the lines from that level's L
			// line up to the next L line are used.
			int n = -1;
			int h = 0;
			int r = 0;
			int g = 0;
			for (int i = 0; i < lines.length; ++i) {
				char tag = lines[i].charAt(0);
				if (tag == 'L')
					n++;
				if (n != level)
					continue;
				String s = lines[i].substring(2);
				if (tag == 'L') {
					int[] v = ints(s);
					nameId = v[0];
					size = v[1];
					extent = size * 800;
					// Positions in the file are in hundreds of units, so 5 becomes 500.
					startX = v[2] * 100;
					startZ = v[3] * 100;
					for (int k = 0; k < 4; ++k)
						counts[k] = v[4 + k];
					SettingsStore.boundaryRadius = v[8] * 100;
					Player.activeGroup = v[9];
					heights = new float[size + 1][size + 1];
					roads = new boolean[size + 1][size + 1];
					tileColours = new int[size][size];
					paths = new Vector();
				} else if (tag == 'H') {
					// Each H line is one z row of nodes, and each digit is a height in tenths, so
					// '7' gives 0.7. The h counter sets the row from the order of the lines.
					for (int x = 0; x <= size; ++x)
						heights[x][h] = (s.charAt(x) - '0') / 10.0F;
					h++;
				} else if (tag == 'R') {
					for (int x = 0; x <= size; ++x)
						roads[x][r] = s.charAt(x) == '+';
					r++;
				} else if (tag == 'G') {
					for (int x = 0; x < size; ++x)
						tileColours[x][g] = colours[s.charAt(x) - 'a'];
					g++;
				} else if (tag == 'P') {
					int[] v = ints(s);
					// In a P line the first number is the loop flag (1 loops); the remaining
					// numbers are coordinates in hundreds of units.
					float[] path = new float[v.length - 1];
					for (int k = 0; k < path.length; ++k)
						path[k] = v[k + 1] * 100;
					paths.addElement(path);
					loops.addElement(new Boolean(v[0] == 1));
				} else {
					objects.addElement(lines[i]);
				}
			}
			pathLoops = new boolean[loops.size()];
			for (int k = 0; k < pathLoops.length; ++k)
				pathLoops[k] = ((Boolean)loops.elementAt(k)).booleanValue();
			grids = new Grid[size][size];
			for (int x = 0; x < size; ++x) {
				for (int z = 0; z < size; ++z) {
					grids[x][z] = new Grid();
					// Tile (x, z) is given the road arms of node (x + 1, z + 1), its far corner.
					grids[x][z].buildTile(x, z, roadArms(x + 1, z + 1), 0);
				}
			}
			for (int i = 0; i < objects.size(); ++i) {
				String line = (String)objects.elementAt(i);
				int[] v = ints(line.substring(2));
				// An object line holds triples of id, x and z in hundreds. A tile spans 800 units,
				// that is 8 hundreds, so x 19 (1900 units) falls in tile 2. Lines tagged T make
				// kind 0 and every other tag makes kind 1; a trailing incomplete triple is
				// skipped.
				for (int k = 0; k + 2 < v.length; k += 3) {
					Drawable d = new Drawable(v[k], line.charAt(0) == 'T' ? 0 : 1, v[k + 1] * 100, v[k + 2] * 100);
					Grid grid = grids[v[k + 1] / 8][v[k + 2] / 8];
					grid.objects.addElement(d);
					grid.addRenderable(d);
				}
			}
			cleared = 0;
		} catch (IOException e) {
		}
	}

	// The road arms at node (x, z): bit 0 toward -x, bit 1 toward +x, bit 2 toward -z, bit 3 toward +z.
	private static int roadArms(int x, int z) {
		// x - 1 and z - 1 are read without a check because load always passes at least 1.
		if (!roads[x][z])
			return 0;
		int mask = 0;
		if (roads[x - 1][z])
			mask |= 1;
		if (x < size && roads[x + 1][z])
			mask |= 2;
		if (roads[x][z - 1])
			mask |= 4;
		if (z < size && roads[x][z + 1])
			mask |= 8;
		return mask;
	}

	private static int[] ints(String s) {
		Vector v = new Vector();
		int i = 0;
		while (i < s.length()) {
			int j = s.indexOf(' ', i);
			if (j < 0)
				j = s.length();
			if (j > i)
				v.addElement(new Integer(Integer.parseInt(s.substring(i, j))));
			i = j + 1;
		}
		int[] result = new int[v.size()];
		for (int k = 0; k < result.length; ++k)
			result[k] = ((Integer)v.elementAt(k)).intValue();
		return result;
	}

	public static boolean inBounds(float x, float z) {
		return x >= 0.0F && z >= 0.0F && x <= extent && z <= extent;
	}

	// Bilinear between the heights of the grid nodes; 0 outside.
	public static float heightAt(float x, float z) {
		if (!inBounds(x, z))
			return 0.0F;
		float fx = x / cellSize;
		float fz = z / cellSize;
		// The clamp keeps the far edge inside the last tile. With size 4 and x = 3200, fx is 4, ix
		// becomes 3 and the fraction is 1, so the far node's height is used.
		int ix = Math.min((int)fx, size - 1);
		int iz = Math.min((int)fz, size - 1);
		fx -= ix;
		fz -= iz;
		float near = heights[ix][iz] + (heights[ix + 1][iz] - heights[ix][iz]) * fx;
		float far = heights[ix][iz + 1] + (heights[ix + 1][iz + 1] - heights[ix][iz + 1]) * fx;
		return near + (far - near) * fz;
	}

	// The ground colour of the tile at x, z; 0 outside.
	public static int colourAt(float x, float z) {
		if (!inBounds(x, z))
			return 0;
		return tileColours[Math.min((int)(x / 800.0F), size - 1)][Math.min((int)(z / 800.0F), size - 1)];
	}

	public static int random(int n) {
		// Shifting right by 8 with >>> keeps the top 24 bits as a non-negative number; randomFloat
		// divides them by 2^24 to get a value in [0, 1).
		return (MathTables.randomInt() >>> 8) % n;
	}

	public static float randomFloat() {
		return (MathTables.randomInt() >>> 8) / 16777216.0F;
	}

	public static void objectCleared() {
		cleared++;
	}
}
