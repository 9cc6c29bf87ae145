/*
 * Builds and draws one 800 by 800 square of terrain as textured quads. build looks up a layout row
 * and samples a 6 by 6 grid of positions and shades into static scratch arrays that all instances
 * share. buildMesh then copies them into this instance's main quad arrays, plus edge and corner
 * quads chosen by the edge type. render draws the main quads, then the edge quads, then each added
 * Drawable. build must run before render, because build creates the shared effect and transforms,
 * and one build must finish before another starts, because the scratch arrays are static.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;

import java.util.Vector;

public final class TerrainMesh
{

	// edge type, tile index (100 = blended tile), tile rotation
	private static final int[][] layoutTable = 
	{
			{ 0 , 3   , 0 } ,
			{ 2 , 100 , 3 } ,
			{ 0 , 3   , 0 } ,
			{ 2 , 100 , 3 } ,
			{ 3 , 100 , 0 } ,
			{ 1 , 0   , 0 } ,
			{ 3 , 0   , 1 } ,
			{ 1 , 2   , 1 } ,
			{ 0 , 3   , 0 } ,
			{ 2 , 0   , 3 } ,
			{ 4 , 0   , 2 } ,
			{ 2 , 2   , 3 } ,
			{ 3 , 100 , 0 } ,
			{ 1 , 2   , 0 } ,
			{ 3 , 2   , 2 } ,
			{ 1 , 3   , 0 } 
	};

	/**
	 * Evenly spaced cells per side; the grid has CELLS+2 points per side, and the last point is
	 * moved to the square's far edge.
	 */
	private static final int CELLS = 4;

	/**
	 * 0 to 4 from layoutTable; it picks the shorter grid side and the edge quads in buildMesh, and
	 * renderMesh reads it again.
	 */
	public int edgeType;

	private int rows;
	private int cols;

	public Vector objects = new Vector( 5 );

	public Vector drawables = new Vector();
	
	/**
	 * Per grid point, indexed [x column][z row]: byte 0 is a 0 to 63 shade, byte 1 a fixed 0xC0;
	 * buildMesh copies only these two.
	 */
	private static byte[][][] colors = new byte[CELLS + 2][CELLS + 2][3];
	
	/**
	 * Per grid point, indexed [x column][z row]: world x, scaled height, z; rewritten by every
	 * build.
	 */
	private static short[][][] vertices = new short[CELLS + 2][CELLS + 2][3];

	private static boolean[][] shadowed = new boolean[CELLS + 2][CELLS + 2];
	
	/**
	 * Offset of each grid column within the square, scaled to 0..255, for edge texture u values.
	 */
	private static short[] uvSteps = new short[CELLS + 2];

	private static int tileIndex;

	private static int tileRotation;

	private static float stepX;

	private static float stepZ;

	// corner order of the corner tile for each rotation
	private static int[][] cornerOrder = { { 0 , 1 , 2 , 3 } ,
			{ 2 , 0 , 3 , 1 } ,
			{ 3 , 2 , 1 , 0 } ,
			{ 1 , 3 , 0 , 2 } 
	};

	private static int gridX;

	private static int gridY;

	private int[] meshVertices;

	private int[] meshColors;

	private int[] edgeVertices;

	private int[] edgeTexCoords;

	private static Effect3D effect;

	private static AffineTrans localTrans;

	private static AffineTrans viewTrans;

	static
	{
		short[] values = { 13461 , -24532 , 24532 , -23463 , 25994 , 30000 , -15343 , 12438 };
		new Vector( 100 );
		new Vector( 40 );
		new Vector( 100 );
		new Vector( 40 );
	}

	/**
	 * Only table is read of the last two arguments; ax and ay place the square at ax*800, ay*800
	 * in world units.
	 */
	public final void build( int ax , int ay , int table , int param )
	{
		try
		{
			gridX = ax;
			gridY = ay;

			float wx = ax * 800;
			float wz = ay * 800;
			initSteps();

			edgeType = layoutTable[table][0];

			tileIndex = layoutTable[table][1];
			tileRotation = layoutTable[table][2];

			// cols bounds the first (x) index and rows the second (z) index in buildMesh; dropping
			// one leaves that side's last band for edge quads. Edge type 1 gives 5 by 5 points, so
			// 4 by 4 = 16 main quads.
			rows = CELLS + 2;
			cols = CELLS + 2;

			if ( edgeType == 3 || edgeType == 1 ) cols--;
			if ( edgeType == 2 || edgeType == 1 ) rows--;

			Vec3 lightDir = new Vec3( 20.0f , -10.0f , 5.0f );
			for ( int ix = 0 ; ix < CELLS + 2 ; ix++ )
			{
				for ( int iy = 0 ; iy < CELLS + 2 ; iy++ )
				{
					// Points fall at 0, 180, 360, 540 and 720 from the origin; the sixth is moved
					// to 800 below so neighbouring squares share an edge.
					short x = (short) (int) ( wx + iy * stepX );
					short z = (short) (int) ( wz + ix * stepZ );
					short offset_y = 0;

					boolean valid = true;

					if ( iy == CELLS + 1 ) x = (short) (int) ( wx + 800 );
					if ( ix == CELLS + 1 ) z = (short) (int) ( wz + 800 );

					if ( GameMode.current == 0
							&& Player.hasBoundary() )
					{
						// pull vertices outside the boundary radius back onto it and sink them
						Vec3 center = new Vec3( Terrain.size * 0.5f , 0.0f , Terrain.size * 0.5f );
						Vec3 pos = new Vec3( x , 0.0f , z );

						float dist = Vec3.distance( pos , center );
						// A point 200 past the radius gets _dist 2, is placed at radius minus 2
						// and sunk by 10; it also gets no lighting.
						if ( dist > Player.boundaryRadius )
						{
							float yaw = MathUtil.angle( center.x - pos.x , center.z - pos.z ) * (float) Math.PI * 2 + (float) Math.PI;
							float _dist = ( dist - Player.boundaryRadius ) * 0.01f;
							x = (short) (int) ( center.x + Math.sin( yaw ) * ( Player.boundaryRadius - _dist ) );
							z = (short) (int) ( center.z + Math.cos( yaw ) * ( Player.boundaryRadius - _dist ) );
							offset_y = (short) (int) ( _dist * -5.0f );

							valid = false;
						}
					}

					float y = Terrain.heightAt( x , z );

					vertices[iy][ix][0] = x;
					vertices[iy][ix][1] = (short) (int) ( y * Terrain.heightScale + offset_y );
					vertices[iy][ix][2] = z;

					// Tile 0 also makes a point unlit.
					int tile = Terrain.tileAt( x , z );
					if ( tile == 0 )
					{
						valid = false;
					}

					float col = 0.0f;
					float _col = 0.0f;

					float offset = Terrain.cellSize * 0.5f;

					float y1 = Terrain.heightAt( x - offset , z );

					if ( valid )
					{
						float y2 = Terrain.heightAt( x + offset , z );
						float y3 = Terrain.heightAt( x , z - offset );
						float y4 = Terrain.heightAt( x , z + offset );

						// Finite differences over half a cell each way; the fixed 0.2 y part keeps
						// flat ground from giving a zero normal.
						Vec3 normal = new Vec3( y1 - y2 , 0.1f * 2 , y3 - y4 );
						shadowed[ix][iy] = false;

						_col = Math.abs( Vec3.dot( normal , lightDir ) );
						if ( _col > 1.0f ) _col = 1.0f;
					}
					else
						shadowed[ix][iy] = false;

					// Unlit points get 63; a clamped product of 1 gives 0, so more light gives a
					// smaller shade value.
					col = 63.0f - _col * 63.0f;

					colors[iy][ix][0] = (byte) (int) col;
					colors[iy][ix][1] = (byte) 0xC0;
					colors[iy][ix][2] = 0x00;
				}
			}

			short[] strip = new short[3 * rows * cols];
			byte[] strip_c = new byte[3 * rows * cols];

			int m = 0;
			for ( int iy = 0 ; iy < rows ; iy++ )
			{
				for ( int ix = 0 ; ix < cols ; ix++ )
				{
					for ( int i = 0 ; i < 3 ; i++ )
					{
						strip[m] = vertices[ix][iy][i];
						strip_c[m] = colors[ix][iy][i];
						m++;
					}
				}
			}

			buildMesh();

			// Created only once and shared by every mesh's render.
			if ( effect == null )
			{
				effect = new Effect3D( null , 0 , true , null );

				localTrans = new AffineTrans();
				viewTrans = new AffineTrans();

			}
		}
		catch ( Exception e )
		{
		}
	}

	// fills the last quad of the edge arrays with the corner tile
	private void buildCornerTile()
	{

		// The corner is always the last quad, 12 position ints and 8 texture ints, whatever the
		// edge type.
		int mofs = edgeVertices.length - 12;
		int cofs = edgeTexCoords.length - 8;

		for ( int i = 0 ; i < 3 ; i++ )
		{
			// Quad corners by [x][z] are (4,4), (4,5), (5,5), (5,4), the grid's outermost cell.
			edgeVertices[mofs + 0 + i] = vertices[4][4][i];
			edgeVertices[mofs + 3 + i] = vertices[4][5][i];
			edgeVertices[mofs + 6 + i] = vertices[5][5][i];
			edgeVertices[mofs + 9 + i] = vertices[5][4][i];

		}

		// The mask keeps the rotation inside cornerOrder's four rows; each texture corner k is
		// written to slot cornerOrder[rot][k].
		int rot = tileRotation & 3;
		if ( tileIndex == 100 )
		{
			// Uses the last band's columns: uvSteps 230 and 255 give u 217 and 222, with v 0xC0 to
			// 0xCF, the row the edge strips use.
			int last = uvSteps.length - 2;
			int idx = 0;

			idx = cofs + cornerOrder[rot][0] * 2;
			edgeTexCoords[idx++] = 0xA0 + 0x40 * uvSteps[last] / 0x100;
			edgeTexCoords[idx] = 0xCF;

			idx = cofs + cornerOrder[rot][1] * 2;
			edgeTexCoords[idx++] = 0xA0 + 0x40 * uvSteps[last + 1] / 0x100 - 1;
			edgeTexCoords[idx] = 0xCF;

			idx = cofs + cornerOrder[rot][2] * 2;
			edgeTexCoords[idx++] = 0xA0 + 0x40 * uvSteps[last] / 0x100;
			edgeTexCoords[idx] = 0xC0;

			idx = cofs + cornerOrder[rot][3] * 2;
			edgeTexCoords[idx++] = 0xA0 + 0x40 * uvSteps[last + 1] / 0x100 - 1;
			edgeTexCoords[idx] = 0xC0;

		}
		else
		{
			// Tile n spans u 0xA0+16n to 0xAF+16n and v 0xD0 to 0xDF; tile 2 gives u 0xC0 to 0xCF.
			int tex = tileIndex << 4;
			int idx = 0;

			idx = cofs + cornerOrder[rot][0] * 2;
			edgeTexCoords[idx++] = 0xB0 + tex - 1;
			edgeTexCoords[idx] = 0xDF;

			idx = cofs + cornerOrder[rot][1] * 2;
			edgeTexCoords[idx++] = 0xA0 + tex;
			edgeTexCoords[idx] = 0xDF;

			idx = cofs + cornerOrder[rot][2] * 2;
			edgeTexCoords[idx++] = 0xB0 + tex - 1;
			edgeTexCoords[idx] = 0xD0;

			idx = cofs + cornerOrder[rot][3] * 2;
			edgeTexCoords[idx++] = 0xA0 + tex;
			edgeTexCoords[idx] = 0xD0;

		}

		// Swaps the texture coordinates of slots 2 and 3 after rotation, so the swap applies for
		// every rotation.
		for ( int i = 0 ; i < 2 ; i++ )
		{
			int t = edgeTexCoords[cofs + 4 + i];
			edgeTexCoords[cofs + 4 + i] = edgeTexCoords[cofs + 6 + i];
			edgeTexCoords[cofs + 6 + i] = t;
		}

	}

	private void buildMesh()
	{

		// Four vertices per quad: 25 quads for edge types 0 and 4, 20 for types 2 and 3, 16 for
		// type 1.
		int rcnt = ( rows - 1 ) * ( cols - 1 ) * 4;

		meshVertices = new int[rcnt * 3];
		meshColors = new int[rcnt * 2];
		
		int m = 0; int c = 0;
		// x is the outer loop, so the last quad written is cell (4,4); renderMesh drops exactly
		// that quad for edge type 4.
		for ( int ix = 0 ; ix < cols - 1 ; ix++ )
		{
			for ( int iy = 0 ; iy < rows - 1 ; iy++ )
			{

				for ( int i = 0 ; i < 3 ; i++ )
				{
					meshVertices[m + i + 0] = vertices[ix + 0][iy + 0][i];
					meshVertices[m + i + 3] = vertices[ix + 1][iy + 0][i];
					meshVertices[m + i + 6] = vertices[ix + 1][iy + 1][i];
					meshVertices[m + i + 9] = vertices[ix + 0][iy + 1][i];
				}

				m += 3 * 4;

				for ( int i = 0 ; i < 2 ; i++ )
				{
					// Masking gives 0xC0 as 192 rather than the signed byte value -64.
					meshColors[c + i + 0] = colors[ix + 0][iy + 0][i] & 0xFF;
					meshColors[c + i + 2] = colors[ix + 1][iy + 0][i] & 0xFF;
					meshColors[c + i + 4] = colors[ix + 1][iy + 1][i] & 0xFF;
					meshColors[c + i + 6] = colors[ix + 0][iy + 1][i] & 0xFF;
				}

				c += 2 * 4;

			}
		}

		edgeVertices = null;
		switch ( edgeType )
		{
		case 1:
		{
			// Nine quads: four along the last x band, four along the last z band, then the corner.
			edgeVertices = new int[9 * 3 * 4];
			edgeTexCoords = new int[9 * 2 * 4];
			int ofs = 0; int mc = 0;
			for ( int i = 0 ; i < CELLS ; i++ )
			{
				for ( int k = 0 ; k < 3 ; k++ )
				{
					edgeVertices[ofs + 0 + k] = vertices[CELLS][i + 0][k];
					edgeVertices[ofs + 3 + k] = vertices[CELLS + 1][i + 0][k];
					edgeVertices[ofs + 6 + k] = vertices[CELLS + 1][i + 1][k];
					edgeVertices[ofs + 9 + k] = vertices[CELLS][i + 1][k];
				}

				ofs += 12;

				// u = 0xA0 + 0x40*step/0x100, with integer division after the multiply; step 57
				// gives 160 + 14 = 174, so the band maps to u 160..223.
				edgeTexCoords[mc + 0] = 0xA0 + 0x40 * uvSteps[i] / 0x100;
				edgeTexCoords[mc + 2] = 0xA0 + 0x40 * uvSteps[i] / 0x100;
				edgeTexCoords[mc + 4] = 0xA0 + 0x40 * uvSteps[i + 1] / 0x100;
				edgeTexCoords[mc + 6] = 0xA0 + 0x40 * uvSteps[i + 1] / 0x100;
				edgeTexCoords[mc + 1] = 0xC0;
				edgeTexCoords[mc + 3] = 0xD0;
				edgeTexCoords[mc + 5] = 0xD0;
				edgeTexCoords[mc + 7] = 0xC0;

				mc += 8;

			}

			for ( int i = 0 ; i < CELLS ; i++ )
			{
				for ( int k = 0 ; k < 3 ; k++ )
				{
					edgeVertices[ofs + 0 + k] = vertices[i + 1][CELLS][k];
					edgeVertices[ofs + 3 + k] = vertices[i + 1][CELLS + 1][k];
					edgeVertices[ofs + 6 + k] = vertices[i + 0][CELLS + 1][k];
					edgeVertices[ofs + 9 + k] = vertices[i + 0][CELLS][k];
				}

				ofs += 12;

				edgeTexCoords[mc + 0] = 0xA0 + 0x40 * uvSteps[i + 1] / 0x100;
				edgeTexCoords[mc + 2] = 0xA0 + 0x40 * uvSteps[i + 1] / 0x100;
				edgeTexCoords[mc + 4] = 0xA0 + 0x40 * uvSteps[i] / 0x100;
				edgeTexCoords[mc + 6] = 0xA0 + 0x40 * uvSteps[i] / 0x100;
				edgeTexCoords[mc + 1] = 0xC0;
				edgeTexCoords[mc + 3] = 0xD0;
				edgeTexCoords[mc + 5] = 0xD0;
				edgeTexCoords[mc + 7] = 0xC0;

				mc += 8;

			}

			buildCornerTile();

			break;
		}

		case 2:
		{
			// Four quads along the last z band plus the corner; the main quads already cover the
			// full x range.
			edgeVertices = new int[5 * 3 * 4];
			edgeTexCoords = new int[5 * 2 * 4];
			int ofs = 0; int mc = 0;
			for ( int i = 0 ; i < CELLS ; i++ )
			{
				for ( int k = 0 ; k < 3 ; k++ )
				{
					edgeVertices[ofs + 0 + k] = vertices[i + 1][CELLS][k];
					edgeVertices[ofs + 3 + k] = vertices[i + 1][CELLS + 1][k];
					edgeVertices[ofs + 6 + k] = vertices[i + 0][CELLS + 1][k];
					edgeVertices[ofs + 9 + k] = vertices[i + 0][CELLS][k];
				}
				ofs += 12;

				edgeTexCoords[mc + 0] = 0xA0 + 0x40 * uvSteps[i + 1] / 0x100;
				edgeTexCoords[mc + 2] = 0xA0 + 0x40 * uvSteps[i + 1] / 0x100;
				edgeTexCoords[mc + 4] = 0xA0 + 0x40 * uvSteps[i] / 0x100;
				edgeTexCoords[mc + 6] = 0xA0 + 0x40 * uvSteps[i] / 0x100;
				edgeTexCoords[mc + 1] = 0xC0;
				edgeTexCoords[mc + 3] = 0xD0;
				edgeTexCoords[mc + 5] = 0xD0;
				edgeTexCoords[mc + 7] = 0xC0;

				mc += 8;
			}
			buildCornerTile();

			break;
		}

		case 3:
		{
			// Four quads along the last x band plus the corner.
			edgeVertices = new int[5 * 3 * 4];
			edgeTexCoords = new int[5 * 2 * 4];
			int ofs = 0; int mc = 0;
			for ( int i = 0 ; i < CELLS ; i++ )
			{
				for ( int k = 0 ; k < 3 ; k++ )
				{
					edgeVertices[ofs + 0 + k] = vertices[CELLS][i + 0][k];
					edgeVertices[ofs + 3 + k] = vertices[CELLS + 1][i + 0][k];
					edgeVertices[ofs + 6 + k] = vertices[CELLS + 1][i + 1][k];
					edgeVertices[ofs + 9 + k] = vertices[CELLS][i + 1][k];
				}
				ofs += 12;

				edgeTexCoords[mc + 0] = 0xA0 + 0x40 * uvSteps[i] / 0x100;
				edgeTexCoords[mc + 2] = 0xA0 + 0x40 * uvSteps[i] / 0x100;
				edgeTexCoords[mc + 4] = 0xA0 + 0x40 * uvSteps[i + 1] / 0x100;
				edgeTexCoords[mc + 6] = 0xA0 + 0x40 * uvSteps[i + 1] / 0x100;
				edgeTexCoords[mc + 1] = 0xC0;
				edgeTexCoords[mc + 3] = 0xD0;
				edgeTexCoords[mc + 5] = 0xD0;
				edgeTexCoords[mc + 7] = 0xC0;

				mc += 8;
			}
			buildCornerTile();

			break;
		}

		case 4:
		{
			// Only the corner quad; the main grid is full size, but its last quad is not drawn.
			edgeVertices = new int[1 * 3 * 4];
			edgeTexCoords = new int[1 * 2 * 4];
			buildCornerTile();

			break;
		}
		}
	}

	private static void initSteps()
	{
		float range = 800.0f;
		float margin = 80.0f;

		// 720 / 4 = 180 units per cell, which leaves an 80-unit last band up to the far edge.
		stepX = ( range - margin ) / CELLS;
		stepZ = ( range - margin ) / CELLS;

		float ofs = 0;

		for ( int i = 0 ; i < CELLS + 1 ; i++ )
		{
			uvSteps[i] = (short) ( 0x100 * ofs / range );
			ofs += stepX;
		}

		// The far edge would give 0x100*800/800 = 256; 0xFF keeps it inside 0..255.
		uvSteps[CELLS + 1] = 0xFF;
	}

	/**
	 * Any exception, including one from calling render before build, ends the call with no report,
	 * and the remaining drawables are not drawn.
	 */
	public final void render()
	{
		try
		{
			renderMesh();

			for ( int i = 0 ; i < drawables.size() ; i++ )
			{
				Drawable drawable = (Drawable) drawables.elementAt( i );
				if ( drawable == null ) continue;

				drawable.draw();
			}
		}
		catch ( Exception e )
		{
		}
	}

	private void renderMesh()
	{

		localTrans.setIdentity();

		// The mesh already holds world coordinates, so the view transform is the camera transform
		// times identity.
		viewTrans.mul( ModelLoader.getCameraTrans() , localTrans );

		FigureLayout l;
		( l = ModelLoader.getLayout() ).setAffineTrans( viewTrans );

		// edge type 4 leaves out the last grid quad
		int vofs = ( edgeType == 4 ) ? -1 : 0;
		// The quad count is meshVertices.length / 12; the same meshColors array is passed for all
		// three per-vertex arguments.
		ModelLoader.getGraphics().renderPrimitives( ModelLoader.getTexture( 0 ) ,
				0 ,
				0 ,
				ModelLoader.getLayout() ,
				effect ,
				0x4003004 ,
				meshVertices.length / 12 + vofs ,
				meshVertices ,
				meshColors ,
				meshColors ,
				meshColors );

		// Stays null for edge type 0, so only the main quads are drawn.
		if ( edgeVertices != null )
		{
			ModelLoader.getGraphics().renderPrimitives( ModelLoader.getTexture( 0 ) ,
					0 ,
					0 ,
					ModelLoader.getLayout() ,
					effect ,
					0x4003004 ,
					edgeVertices.length / 12 ,
					edgeVertices ,
					edgeTexCoords ,
					edgeTexCoords ,
					edgeTexCoords );
		}
	}

	/**
	 * Drawables are drawn in the order added, after the terrain; render skips null entries.
	 */
	public final void add( Drawable drawable )
	{
		drawables.addElement( drawable );
	}

}
