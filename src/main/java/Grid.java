/*
 * Builds and draws one 800 by 800 tile of the terrain as M3G buffers. buildTile samples a 4 by 4
 * lattice, reads height and ground colour from Terrain, shades each point by slope, and packs the
 * kept rows and columns into one position and colour buffer. Strip types that drop the last row or
 * column also get an overlay buffer made from the edge points. Index buffers, appearances, the
 * transform, the lattice scratch arrays and the strip lists are static and shared by all tiles, so
 * tiles are built one at a time. render draws the terrain, the overlay, an animated layer and
 * attached drawables.
 */
import java.util.Vector;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class Grid {

	/**
	 * Taken from column 0 of a stripTable row. 1 drops the last row and column, 2 only the last
	 * row, 3 only the last column, and 0 and 4 keep all sixteen points. 4 also leaves the
	 * bottom-right cell to the overlay corner.
	 */
	public int stripType;

	/**
	 * Lattice rows and columns kept in the packed buffers, 4 or 3 each. Vertex (row, col) sits at
	 * packed index row*colCount+col.
	 */
	private int rowCount;
	private int colCount;

	/**
	 * True when the tile lies on the first or last row or column of the Terrain grid. The
	 * animation and jitter leave those border vertices alone.
	 */
	private boolean atStartY;
	private boolean atEndY;
	private boolean atEndX;
	private boolean atStartX;

	public Vector objects = new Vector(5);

	/**
	 * Colour array of animatedBuffer, rewritten from animatedColors by updateAnimColors on each
	 * render.
	 */
	private VertexArray vertexArray;
	private VertexBuffer terrainBuffer;
	private VertexBuffer animatedBuffer;
	private byte[] animatedColors;
	private VertexBuffer gridBuffer;
	private IndexBuffer triStrips;
	private IndexBuffer animatedStrips;
	/**
	 * Drawables added through addRenderable and drawn after the terrain on every render; null
	 * entries are skipped.
	 */
	public Vector renderables = new Vector();
	private static Appearance terrainAppearance;
	private static Appearance gridAppearance;
	private static Appearance animatedAppearance;
	private static Transform identityTransform;
	/**
	 * Shared buffers indexed by stripType and filled once by initStripIndices. Slot 0 of
	 * gridIndices stays null, so type 0 tiles draw no overlay.
	 */
	private static IndexBuffer[] stripIndices = new IndexBuffer[5];
	private static IndexBuffer[] gridIndices = new IndexBuffer[5];

	// Scratch data for the tile being built
	private static byte[][][] vertexColors = new byte[4][4][3];
	/**
	 * Positions are indexed [column][row][component], with components x, height, z; animatedVertex
	 * is indexed [row][column].
	 */
	private static short[][][] vertexPositions = new short[4][4][3];
	private static boolean[][] animatedVertex = new boolean[4][4];

	/**
	 * Set true by every buildTile call before the mesh is assembled; it picks the branch taken
	 * after buildStrips.
	 */
	private static boolean gridMode;

	private static short[] gridOffsets = new short[4];
	private static float stepX;
	private static float stepY;

	/**
	 * Filled by addCellStrips and emptied at the start of buildTriStrips. Being static, they are
	 * shared by all tiles.
	 */
	private static Vector stripIndexList = new Vector(100);
	private static Vector stripLengthList = new Vector(40);
	private static Vector animIndexList = new Vector(100);
	private static Vector animLengthList = new Vector(40);

	/**
	 * Cell of the tile being built, read by jitterVertices to find its left and lower neighbours.
	 */
	private static int tileX;
	private static int tileY;

	/**
	 * Builds this tile at grid cell (x, y). striptype selects a stripTable row, and a nonzero
	 * color replaces the ground colour before shading. An exception during the build is caught and
	 * dropped, leaving any buffers already set.
	 */
	public final void buildTile(int x, int y, int striptype, int color) {
		try {
			tileX=x;
			tileY=y;
	
			this.atStartY = tileY == 0;
			this.atEndY = tileY == Terrain.size - 1;
			this.atStartX = tileX == 0;
			this.atEndX = tileX == Terrain.size - 1;
			float originX = (x * 800);
			float originY = (y * 800);

			// Sets the lattice spacing to (800 - 80) / 2 = 360 on both axes.
			initGrid();

			this.stripType = stripTable[striptype][0];

			this.rowCount = 4;
			this.colCount = 4;

			// Example: stripType 1 gives a 3 by 3 lattice, 2 gives 3 rows by 4 columns, and 3
			// gives 4 rows by 3 columns.
			if(this.stripType == 3 || this.stripType == 1)
				this.colCount--;

			if(this.stripType == 2 || this.stripType == 1)
				this.rowCount--;

			Vec3 light = new Vec3(20.0F, -10.0F, 5.0F);
			gridMode = true;

			// All sixteen points are computed even when a row or column is dropped, because the
			// overlay copies read row and column 3.
			for(int y1 = 0; y1 < 4; ++y1) {
				for(int x2 = 0; x2 < 4; ++x2) {
					short destx = (short)(originX + x2 * stepX);
					short desty = (short)(originY + y1 * stepY);
					short height = 0;
					boolean unshaded = false;
					
					// The last column and row are pinned to the tile's far edge, because 3 * 360 =
					// 1080 would overrun it. Points therefore sit at offsets 0, 360, 720 and 800.
					if(x2 == 3)
						destx = (short)(originX + 800);
					
					if(y1 == 3)
						desty = (short)(originY + 800);
					
					// Vertices outside the radius are pulled back onto it and sunk.
					if (Game.mode == 0 && SettingsStore.boundaryEnabled()){
						Vec3 vec = new Vec3(Terrain.extent*0.5f, 0, Terrain.extent*0.5f);
						Vec3 px = new Vec3(destx, 0, desty);
						
						float distance = Vec3.distance(px, vec);
						// angleOf returns turns measured from +z toward +x, so scaling by 2π and
						// adding π makes (sin, cos) point from the centre out toward the original
						// point. Example: a point 100 units past the radius has depth 1, so it
						// moves to radius - 1 and sinks 5 units.
						if(distance > SettingsStore.boundaryRadius)	{
							float ang=MathTables.angleOf(vec.x-px.x, vec.z-px.z);
							
							ang=ang*(float)Math.PI*2.0f+(float)Math.PI;
							float depth=0.01f*(distance-SettingsStore.boundaryRadius);

							destx = (short)(vec.x+Math.sin(ang)*(SettingsStore.boundaryRadius-depth));
							desty = (short)(vec.z+Math.cos(ang)*(SettingsStore.boundaryRadius-depth));
							height=(short)(depth*-5.0f);
							unshaded=true;
						}
					}
					
					
					float ypos=Terrain.heightAt(destx, desty);
					
					vertexPositions[x2][y1][0] = destx;
					// Terrain height is scaled by heightScale, then the boundary sink is added;
					// the sink is zero inside the radius.
					vertexPositions[x2][y1][1] = (short)(ypos*Terrain.heightScale+height);
					vertexPositions[x2][y1][2] = desty;

					int groundColor = Terrain.colourAt(destx, desty);
					int baseColor = groundColor;
					int finalColor = groundColor;

					// A zero ground colour paints the point in the fog colour and skips shading.
					if(groundColor == 0) {
						finalColor = DajmGraphics.getFogColor();
						unshaded = true;
					} else if(color != 0)
						baseColor = color;

					// Slope estimate: height differences half a cell to either side along x and z
					// form the normal, with a fixed vertical part of 0.2.
					float halfCell = Terrain.cellSize*0.5f;
					float xdiff=Terrain.heightAt(destx-halfCell, desty);

					if(!unshaded) {
						int darkColor = blendColor(0, baseColor, 0.4f);

						float ydiff1=Terrain.heightAt(destx+halfCell, desty);
						float ydiff2=Terrain.heightAt(destx, desty-halfCell);
						float ydiff3=Terrain.heightAt(destx, desty+halfCell);

						Vec3 norm = new Vec3(xdiff-ydiff1, 0.2f, ydiff2-ydiff3);

						animatedVertex[y1][x2]=false;

						// blend is the absolute dot product with the fixed light vector, capped at
						// 1. Blending toward darkColor, which is 60% of base, gives base*(1 -
						// 0.4*blend). Example: a channel of 200 with blend 0.5 becomes 160.
						float blend = Math.abs(Vec3.dot(norm, light));
						blend=blend>1.0f?1.0f:blend;

						finalColor = blendColor(darkColor, baseColor, blend);
					} else 
						animatedVertex[y1][x2] = false;
					
					vertexColors[x2][y1][0] = (byte)(finalColor >> 16 & 255);
					vertexColors[x2][y1][1] = (byte)(finalColor >> 8 & 255);
					vertexColors[x2][y1][2] = (byte)(finalColor & 255);
				}			
			}

			// Packs only the kept rowCount by colCount points, row by row, so a dropped row or
			// column is absent from the terrain mesh.
			short[] vertices = new short[3 * this.rowCount * this.colCount];
			byte[] colors = new byte[3 * this.rowCount * this.colCount];
			int index = 0;

			for(int row = 0; row < this.rowCount; ++row) {
				for(int col = 0; col < this.colCount; ++col) {
					for(int k = 0; k < 3; ++k) {
						vertices[index] = vertexPositions[col][row][k];
						colors[index] = vertexColors[col][row][k];
						++index;
					}
				}
			}

			// The overlay copies the edge points next to the dropped row or column, plus the far
			// corner cell.
			this.buildStrips();

			if(!gridMode) {
				this.buildTriStrips();
				this.jitterVertices(vertices);
				if(triStrips != null)
					this.setupMesh(vertices, colors);
				this.createColoredBuffer(vertices, DajmGraphics.getFogColor());
			} else
				this.setupMesh(vertices, colors);

			// The shared index buffers, transform and appearances are created on the first build.
			// render needs them, so at least one tile must be built before any render.
			if(stripIndices[0] == null)
				initStripIndices();

			if(identityTransform == null) {
				identityTransform = new Transform();
				identityTransform.setIdentity();
			}

			if(terrainAppearance == null)
				initAppearances();
		} catch (Exception e) {
		}

	}

	/**
	 * Copies the 2 by 2 block of lattice points at the far corner, column by column, as 4 vertices
	 * (12 shorts) starting at out[n]. In gridIndices this block is drawn as one 4-vertex strip.
	 */
	private static void copyCornerVertices(short[] out, int n, int size){
		for(int x = size - 2; x < size; ++x)
			for(int y=size-2;y<size;y++)
				for(int k = 0; k < 3; ++k)
					out[n++] = vertexPositions[x][y][k];

	}

	/**
	 * For rows 0..size-2, copies the last then the second-to-last column point. For size 4 that is
	 * 6 vertices (18 shorts), forming one 6-vertex strip along that edge.
	 */
	private static void copyEdgeColumns(short[] out, int n, int size) {
		for(int y = 0; y < size - 1; ++y)
			for(int x = size-1; x > size-3; --x)
				for(int k = 0; k < 3; ++k)
					out[n++] = vertexPositions[x][y][k];
	}

	/**
	 * For columns 0..size-2, copies the second-to-last then the last row point. For size 4 that is
	 * 6 vertices (18 shorts).
	 */
	private static void copyEdgeRows(short[] out, int n, int size) {
		for(int x=0; x < size - 1; ++x) {
			for(int y =size - 2; y < size; ++y ) {
				for(int k = 0; k < 3; ++k) {
					out[n++] = vertexPositions[x][y][k];
					
				}
			}
		}
	}

	/**
	 * Layouts match the strip lengths in gridIndices. Type 1 is 18 + 18 + 12 = 48 shorts for
	 * strips of 6, 6 and 4 vertices; types 2 and 3 are 18 + 12 = 30 shorts for 6 and 4; type 4 is
	 * the corner alone. Type 0 builds no overlay.
	 */
	private void buildStrips() {
		short[] vertices = null;
		switch(this.stripType) {
		case 1:
			copyEdgeColumns(vertices = new short[48], 0, 4);
			copyEdgeRows(vertices, 18, 4);
			copyCornerVertices(vertices, 36, 4);
			break;
		case 2:
			copyEdgeRows(vertices = new short[30], 0, 4);
			copyCornerVertices(vertices, 18, 4);
			break;
		case 3:
			copyEdgeColumns(vertices = new short[30], 0, 4);
			copyCornerVertices(vertices, 18, 4);
			break;
		case 4:
			copyCornerVertices(vertices = new short[12], 0, 4);
			break;
		default:
			break;
		}

		if(vertices != null)
			this.createGridBuffer(vertices);
	}

	/**
	 * Sets both lattice steps to 360. gridOffsets gets each step's position scaled to 0..256,
	 * which is 0, 115 and 230, then 255 for the far edge.
	 */
	private static void initGrid() {
		float trackWidth = 80.0F;
		stepX = (800.0F - trackWidth) / 2.0F;
		stepY = (800.0F - trackWidth) / 2.0F;
		float offset = 0.0F;
		
		for(int i = 0; i < 3; ++i) {
			short value = (short)(256.0F * offset / 800.0F);
			gridOffsets[i] = value;
			offset += stepX;
		}

		gridOffsets[3] = 255;
	}

	/**
	 * Wraps the packed positions (3 shorts each, scale 1, no bias) and colours (3 bytes each) into
	 * a new terrainBuffer, replacing any earlier one.
	 */
	private void setupMesh(short[] vertices, byte[] colors) {
		VertexArray positions = newVertexArray(vertices.length / 3, 2);
		VertexArray colorArray = newVertexArray(colors.length / 3, 0);
		positions.set(0, vertices.length / 3, vertices);
		colorArray.set(0, colors.length / 3, colors);
		this.terrainBuffer = new VertexBuffer();
		this.terrainBuffer.setPositions(positions, 1.0F, (float[])null);
		this.terrainBuffer.setColors(colorArray);
	}

	/**
	 * Builds animatedBuffer with its own writable colour array and seeds every entry of
	 * animatedColors with color. updateAnimColors later overwrites the entries it visits.
	 */
	private void createColoredBuffer(short[] vertices, int color) {
		VertexArray positions = new VertexArray(vertices.length / 3, 3, 2);
		this.vertexArray = new VertexArray(vertices.length / 3, 3, 1);
		positions.set(0, vertices.length / 3, vertices);
		this.animatedBuffer = new VertexBuffer();
		this.animatedBuffer.setPositions(positions, 1.0F, (float[])null);
		this.animatedBuffer.setColors(this.vertexArray);
		this.animatedColors = new byte[this.animatedBuffer.getVertexCount() * 3];
		byte colorR = (byte)(color >> 16 & 255);
		byte colorG = (byte)(color >> 8 & 255);
		byte colorB = (byte)(color & 255);

		for(int i = 0; i < this.animatedColors.length; i += 3) {
			this.animatedColors[i] = colorR;
			this.animatedColors[i + 1] = colorG;
			this.animatedColors[i + 2] = colorB;
		}

	}

	/**
	 * Gives each visited vertex a colour that waves with freq. The sine phase advances 341 steps
	 * per row and 682 per column, masked to the 1024-entry table. sineval >> 5 then moves each
	 * channel by -32 to 31 around its base. Rows and columns on a world border are skipped and
	 * keep their seeded colour.
	 */
	private void updateAnimColors(int freq) {
		int startX = 0;
		int startY = 0;
		int endX = this.rowCount;
		int endY = this.colCount;

		if(this.atStartY)
			++startX;

		if(this.atEndY)
			--endX;

		if(this.atStartX)
			++startY;

		if(this.atEndX)
			--endY;

		for(int x = startX; x < endX; ++x) {
			for(int y = startY; y < endY; ++y) {
				short sineval = MathTables.sineTable[freq + x * 341 + y * 682 & 1023];
				int colorIndex = 3 * (y + x * this.colCount);
				this.animatedColors[colorIndex++] = (byte)(61 + (sineval >> 5));
				this.animatedColors[colorIndex++] = (byte)(158 + (sineval >> 5));
				this.animatedColors[colorIndex] = (byte)(219 + (sineval >> 5));
			}
		}

		// Pushes the new colours into the buffer's colour array so that this render shows them.
		this.vertexArray.set(0, this.animatedColors.length / 3, this.animatedColors);
	}

	/**
	 * Overlay vertices carry no colour array, so the buffer's default colour applies to all of
	 * them.
	 */
	private void createGridBuffer(short[] vertices) {
		this.gridBuffer = new VertexBuffer();
		this.gridBuffer.setDefaultColor(5592405);
		VertexArray gridPositions = newVertexArray(vertices.length / 3, 2);
		gridPositions.set(0, vertices.length / 3, vertices);
		this.gridBuffer.setPositions(gridPositions, 1.0F, (float[])null);
	}

	/**
	 * Tells whether lattice column x or row y lies on the outer border of the whole terrain.
	 */
	private boolean isOnEdge(int x, int y) {
		if(x == 0 && this.atStartX) return true;
		if(x == 3 && this.atEndX) return true;
		if(y == 0 && this.atStartY) return true;
		if(y == 3 && this.atEndY) return true;
		return false;
	}

	/**
	 * Moves marked interior vertices in x and z by up to amplitude = (int)min(360, 80) * 4 >> 3 =
	 * 40 units. The first row or column is skipped when the lower or left neighbour has dropped
	 * its last row or column. A reduced lattice also stops one point short of its end.
	 */
	private void jitterVertices(short[] vertices) {
		Grid left = null;
		Grid below = null;

		if(tileX > 0)
			left = Terrain.grids[tileX - 1][tileY];		

		if(tileY > 0)
			below = Terrain.grids[tileX][tileY - 1];

		int amplitude = (int)Math.min(stepX,80.0F) * 4 >> 3;
		int startRow = 0;

		if(below != null && (below.stripType == 2 || below.stripType == 1))
			startRow = 1;

		int startCol = 0;

		if(left != null && (left.stripType == 3 || left.stripType == 1))
			startCol = 1;

		int endCol = this.colCount == 4?this.colCount:this.colCount - 1;
		int endRow = this.rowCount == 4?this.rowCount:this.rowCount - 1;

		for(int row = startRow; row < endRow; ++row) {
			for(int col = startCol; col < endCol; ++col) {
				if(animatedVertex[row][col] && !this.isOnEdge(col, row)) {
					int base = 3 * this.cellIndex(row, col);
					// The table index comes from the vertex position, so equal coordinates get the
					// same offset. Example: entry 0 gives 13461 / 32000 ≈ 0.42, times 40,
					// truncated to 16 units.
					int sinindex = (vertices[base + 0] >> 4) + (vertices[base + 2] >> 3);
					float sin1 = jitterTable[sinindex & 7] / 32000.0F;
					vertices[base + 0] += (short)(amplitude * sin1);
					float sin2 = jitterTable[sinindex + 1 & 7] / 32000.0F;
					vertices[base + 2] += (short)(amplitude * sin2);
				}
			}
		}

	}

	/**
	 * Packed vertex index of lattice row x, column y.
	 */
	private int cellIndex(int x, int y) {
		return x * this.colCount + y;
	}

	/**
	 * Splits the cell at row x, column y by how many of its corners are marked. All four send the
	 * whole quad, as a 4-index strip, to the animated list. Fewer than three send it to the plain
	 * list. Exactly three send the triangle holding the unmarked corner to the plain list and the
	 * other, all-marked triangle to the animated list.
	 */
	private void addCellStrips(int x, int y) {
		boolean corner00 = animatedVertex[x + 0][y + 0];
		boolean corner01 = animatedVertex[x + 0][y + 1];
		boolean corner10 = animatedVertex[x + 1][y + 0];
		boolean corner11 = animatedVertex[x + 1][y + 1];
		int count = 0;
		if(corner00) ++count;
		if(corner01) ++count;
		if(corner10) ++count;
		if(corner11) ++count;

		if(count == 4) {
			animIndexList.addElement(new Integer(this.cellIndex(x + 0, y + 0)));
			animIndexList.addElement(new Integer(this.cellIndex(x + 1, y + 0)));
			animIndexList.addElement(new Integer(this.cellIndex(x + 0, y + 1)));
			animIndexList.addElement(new Integer(this.cellIndex(x + 1, y + 1)));
			animLengthList.addElement(new Integer(4));
		} else if(count < 3) {
			stripIndexList.addElement(new Integer(this.cellIndex(x + 0, y + 0)));
			stripIndexList.addElement(new Integer(this.cellIndex(x + 1, y + 0)));
			stripIndexList.addElement(new Integer(this.cellIndex(x + 0, y + 1)));
			stripIndexList.addElement(new Integer(this.cellIndex(x + 1, y + 1)));
			stripLengthList.addElement(new Integer(4));
		} else if(!corner00) {
			stripIndexList.addElement(new Integer(this.cellIndex(x + 0, y + 0)));
			stripIndexList.addElement(new Integer(this.cellIndex(x + 1, y + 0)));
			stripIndexList.addElement(new Integer(this.cellIndex(x + 0, y + 1)));
			stripLengthList.addElement(new Integer(3));
			animIndexList.addElement(new Integer(this.cellIndex(x + 1, y + 0)));
			animIndexList.addElement(new Integer(this.cellIndex(x + 1, y + 1)));
			animIndexList.addElement(new Integer(this.cellIndex(x + 0, y + 1)));
			animLengthList.addElement(new Integer(3));
		} else if(!corner01) {
			stripIndexList.addElement(new Integer(this.cellIndex(x + 1, y + 1)));
			stripIndexList.addElement(new Integer(this.cellIndex(x + 0, y + 1)));
			stripIndexList.addElement(new Integer(this.cellIndex(x + 0, y + 0)));
			stripLengthList.addElement(new Integer(3));
			animIndexList.addElement(new Integer(this.cellIndex(x + 1, y + 1)));
			animIndexList.addElement(new Integer(this.cellIndex(x + 0, y + 0)));
			animIndexList.addElement(new Integer(this.cellIndex(x + 1, y + 0)));
			animLengthList.addElement(new Integer(3));
		} else if(!corner10) {
			stripIndexList.addElement(new Integer(this.cellIndex(x + 0, y + 0)));
			stripIndexList.addElement(new Integer(this.cellIndex(x + 1, y + 0)));
			stripIndexList.addElement(new Integer(this.cellIndex(x + 1, y + 1)));
			stripLengthList.addElement(new Integer(3));
			animIndexList.addElement(new Integer(this.cellIndex(x + 0, y + 0)));
			animIndexList.addElement(new Integer(this.cellIndex(x + 1, y + 1)));
			animIndexList.addElement(new Integer(this.cellIndex(x + 0, y + 1)));
			animLengthList.addElement(new Integer(3));
		} else if(!corner11) {
			stripIndexList.addElement(new Integer(this.cellIndex(x + 0, y + 1)));
			stripIndexList.addElement(new Integer(this.cellIndex(x + 1, y + 0)));
			stripIndexList.addElement(new Integer(this.cellIndex(x + 1, y + 1)));
			stripLengthList.addElement(new Integer(3));
			animIndexList.addElement(new Integer(this.cellIndex(x + 1, y + 0)));
			animIndexList.addElement(new Integer(this.cellIndex(x + 0, y + 1)));
			animIndexList.addElement(new Integer(this.cellIndex(x + 0, y + 0)));
			animLengthList.addElement(new Integer(3));
		}

	}

	/**
	 * The shared lists are cleared first because earlier tiles leave their cells in them. Type 4
	 * skips the last cell, which the overlay's corner covers. A buffer is created only when its
	 * list holds at least one strip; otherwise the field keeps its previous value.
	 */
	private void buildTriStrips() {
		stripIndexList.removeAllElements();
		stripLengthList.removeAllElements();
		animIndexList.removeAllElements();
		animLengthList.removeAllElements();

		for(int y = 0; y < this.colCount - 1; ++y)
			for(int x = 0; x < this.rowCount - 1; ++x)
				if(this.stripType != 4 || y != this.colCount - 2 || x != this.rowCount - 2)
					this.addCellStrips(x, y);

		if(stripLengthList.size() > 0) {
			int[] indices = new int[stripIndexList.size()];
			int[] lengths = new int[stripLengthList.size()];

			for(int i = 0; i < indices.length; ++i)
				indices[i] = ((Integer)stripIndexList.elementAt(i)).intValue();

			for(int i = 0; i < lengths.length; ++i)
				lengths[i] = ((Integer)stripLengthList.elementAt(i)).intValue();

			this.triStrips = new TriangleStripArray(indices, lengths);
		}

		if(animLengthList.size() > 0) {
			int[] indices = new int[animIndexList.size()];
			int[] lengths = new int[animLengthList.size()];

			for(int i = 0; i < indices.length; ++i)
				indices[i] = ((Integer)animIndexList.elementAt(i)).intValue();

			for(int i = 0; i < lengths.length; ++i)
				lengths[i] = ((Integer)animLengthList.elementAt(i)).intValue();

			this.animatedStrips = new TriangleStripArray(indices, lengths);
		}

	}

	/**
	 * Builds one triangle strip per pair of adjacent rows, alternating row i and row i+1 column by
	 * column. Example: cols 4, rows 4 gives 3 strips of 8, the first being 0, 4, 1, 5, 2, 6, 3, 7.
	 * With lastRowReversed the final strip is 2 shorter and stops one column early, leaving its
	 * last cell undrawn.
	 */
	private static IndexBuffer createStripIndices(int cols, int rows, boolean lastRowReversed) {
		int vertsPerStrip = cols * 2;
		int stripCount = rows - 1;
		int[] stripLengths = new int[stripCount];

		for(int i = 0; i < stripCount; ++i)
			stripLengths[i] = vertsPerStrip;

		if(lastRowReversed)
			stripLengths[stripLengths.length - 1] -= 2;

		int[] indices = new int[stripCount * vertsPerStrip];

		for(int i = 0; i < stripCount; ++i) {
			int vertsInRow = cols;

			if(lastRowReversed && i == stripCount - 1)
				--vertsInRow;

			for(int j = 0; j < vertsInRow; ++j) {
				int baseIdx = i * vertsPerStrip + j * 2;
				indices[baseIdx + 1] = (i + 1) * cols + j;
				indices[baseIdx + 0] = i * cols + j;
			}
		}

		return new TriangleStripArray(indices, stripLengths);
	}

	private static void initStripIndices() {
		// Index buffers for each strip type of a tile
		stripIndices[0] = createStripIndices(4, 4, false);
		// Arguments are (columns, rows) and match each type's colCount and rowCount, since
		// vertices are packed row by row.
		stripIndices[1] = createStripIndices(3, 3, false);
		stripIndices[3] = createStripIndices(3, 4, false);
		stripIndices[2] = createStripIndices(4, 3, false);
		stripIndices[4] = createStripIndices(4, 4, true);
		
		gridIndices[0] = null;
		// Implicit strips starting at vertex 0, with lengths matching the overlay layouts from
		// buildStrips.
		gridIndices[1] = new TriangleStripArray(0, new int[]{6, 6, 4});
		gridIndices[3] = new TriangleStripArray(0, new int[]{6, 4});
		gridIndices[2] = new TriangleStripArray(0, new int[]{6, 4});
		gridIndices[4] = new TriangleStripArray(0, new int[]{4});
	}

	private static void initAppearances() {
		terrainAppearance = new Appearance();
		gridAppearance = new Appearance();
		animatedAppearance = new Appearance();
	}

	/**
	 * Draws the terrain with this tile's own strips when buildTriStrips made them, otherwise the
	 * shared buffer for its strip type. The overlay and the animated layer follow, with animated
	 * colours refreshed from the clock on each call. Attached drawables are drawn even when the
	 * terrain is hidden. An exception stops the rest of the call and is not passed on.
	 */
	public final void render() {
		try {
			if(DCWind3D.terrainVisible) {
				Graphics3D g3d = DajmGraphics.getRenderer();
				if(this.terrainBuffer != null) {
					if(this.triStrips == null) {
						g3d.render(this.terrainBuffer, stripIndices[this.stripType], terrainAppearance, identityTransform);
					} else {
						g3d.render(this.terrainBuffer, this.triStrips, terrainAppearance, identityTransform);
					}
				}

				
				IndexBuffer gridStrip = gridIndices[this.stripType];
				if(gridStrip!=null) {
					if(this.gridBuffer != null)
						g3d.render(this.gridBuffer, gridStrip, gridAppearance, identityTransform);
				}

				if(this.animatedBuffer != null && animatedStrips != null) {
					// Milliseconds, cast to int and divided by 4, serve as the sine phase.
					// updateAnimColors masks the phase, so any int, negative included, gives a
					// valid index.
					int time = (int)System.currentTimeMillis() >> 2;
					this.updateAnimColors(time);

					g3d.render(this.animatedBuffer, animatedStrips, animatedAppearance, identityTransform);
				}
			}

			for(int i = 0; i < this.renderables.size(); ++i) {
				Drawable renderable;
				if((renderable = (Drawable)this.renderables.elementAt(i)) != null)
					renderable.render();
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Blends per channel as shade*weight + clr*(1 - weight), so weight 1 gives shade and 0 gives
	 * clr. Example: shade 0, clr 200 and weight 0.4 give 120.
	 */
	private static int blendColor(int shade, int clr, float weight) {
		return ((int)((shade >> 16 & 255) * weight + (clr >> 16 & 255) * (1.0F - weight)) << 16) + ((int)((shade >> 8 & 255) * weight + (clr >> 8 & 255) * (1.0F - weight)) << 8) + (int)((shade & 255) * weight + (clr & 255) * (1.0F - weight));
	}

	public final void addRenderable(Drawable renderable) {
		this.renderables.addElement(renderable);
	}

	/**
	 * type 0 gives 3 byte components (colours), 1 gives 2 short components, and 2 gives 3 short
	 * components (positions). Any other type returns null.
	 */
	private static VertexArray newVertexArray(int newArrayNum, int type) {
		VertexArray array = null;
		switch(type) {
		case 0:
			array = new VertexArray(newArrayNum, 3, 1);
			break;
		case 1:
			array = new VertexArray(newArrayNum, 2, 2);
			break;
		case 2:
			array = new VertexArray(newArrayNum, 3, 2);
		}

		return array;
	}

	private static final int[][] stripTable;
	private static final short[] jitterTable;

	static {
		// Each row is chosen by buildTile's striptype argument, which reads its first entry as the
		// tile's stripType.
		stripTable = new int[][]{{0, 3, 0}, {2, 100, 3}, {0, 3, 0}, {2, 100, 3}, {3, 100, 0}, {1, 0, 0}, {3, 0, 1}, {1, 2, 1}, {0, 3, 0}, {2, 0, 3}, {4, 0, 2}, {2, 2, 3}, {3, 100, 0}, {1, 2, 0}, {3, 2, 2}, {1, 3, 0}};

		// Eight offsets read by jitterVertices and divided by 32000, which gives factors below 1
		// in size.
		jitterTable = new short[]{13461, -24532, 24532, -23463, 25994, 30000, -15343, 12438};
	}
}
