/*
 * Builds and draws one square terrain tile, 800 units on a side, as M3G geometry. build samples an
 * 8-by-8 vertex grid from LevelData into static scratch arrays: heights, lit and brightened vertex
 * colors, and water flags. It then flattens the rows and columns the tile keeps into a land
 * buffer. Types 1 to 4 also get a textured overlay mesh over the dropped border band or corner.
 * When any sample sits on the waterline, cells are split into per-tile land and animated water
 * strip sets; otherwise render uses a shared grid strip set for the tile type. Scratch data,
 * textures, strips and appearances are static and shared, so build must run for one tile at a
 * time, and render needs the shared objects that the first build creates.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class TerrainTile {
    /**
     * Indexed by the type argument of build. Entry 0 becomes tileType (0 to 4), which picks the
     * border row, column or corner left out of the land grid. Entry 1 is the overlay texture
     * variant, where 100 selects the last two texCoordTable entries. Entry 2 is the rotation index
     * into rotationOrder.
     */
    private static final int[][] tileTable = {
        {0, 3, 0},
        {2, 100, 3},
        {0, 3, 0},
        {2, 100, 3},
        {3, 100, 0},
        {1, 0, 0},
        {3, 0, 1},
        {1, 2, 1},
        {0, 3, 0},
        {2, 0, 3},
        {4, 0, 2},
        {2, 2, 3},
        {3, 100, 0},
        {1, 2, 0},
        {3, 2, 2},
        {1, 3, 0}
    };

    /**
     * Eight signed offsets that applyJitter picks with a hash of a vertex's position; each is
     * divided by 32000, giving factors just under plus or minus 1.
     */
    private static final short[] jitterTable = {
        13461, -24532, 24532, -23463, 25994, 30000, -15343, 12438
    };

    /**
     * Tile type 0 to 4 from tileTable. Types 1 and 3 keep 7 columns, types 1 and 2 keep 7 rows,
     * and type 4 keeps the full grid minus its corner cell. It also indexes landStripsByType and
     * overlayStripsByType.
     */
    public int tileType;
    /**
     * Vertices per side kept in the land mesh, 8 or 7; flattened vertex (row, col) sits at row *
     * columns + col, as in cellIndex.
     */
    private int rows;
    private int columns;
    /**
     * Whether this tile lies on the outer border of the world on each side; isEdgeCell and
     * updateWaterColors use them to leave border vertices alone.
     */
    private boolean atFirstRow;
    private boolean atLastRow;
    private boolean atLastCol;
    private boolean atFirstCol;
    public Vector overlayList = new Vector(5);
    /**
     * Water color array, kept so updateWaterColors can rewrite it on every draw.
     */
    private VertexArray vertexColors;
    private VertexBuffer landBuffer;
    private VertexBuffer waterBuffer;
    /**
     * Water colors, three bytes per vertex in flattened order; filled uniformly by
     * buildWaterBuffer, and border vertices that updateWaterColors skips keep that color.
     */
    private byte[] colorData;
    /**
     * Overlay mesh for types 1 to 4; its positions come straight from vertexPositions, so it never
     * gets the jitter applied to land and water.
     */
    private VertexBuffer gridBuffer;
    /**
     * Per-tile strip sets, built only when the tile touches the waterline; while landStrips is
     * null, render uses the shared strips for tileType.
     */
    private IndexBuffer landStrips;
    private IndexBuffer waterStrips;
    /**
     * Objects updated from render on every call, whether or not terrain drawing is enabled.
     */
    public Vector updatables = new Vector();
    private static Appearance landAppearance;
    private static Appearance overlayAppearance;
    private static Appearance waterAppearance;
    private static Transform identityTransform;
    private static IndexBuffer[] landStripsByType;
    private static IndexBuffer[] overlayStripsByType;
    private static Texture2D overlayTexture;
    private static Texture2D landTexture;
    /**
     * Scratch for the current build, indexed [col][row][channel] like vertexPositions, while
     * waterCells is indexed [row][col]; the two orders differ.
     */
    private static byte[][][] cellColors;
    private static short[][][] vertexPositions;
    private static boolean[][] waterCells;
    /**
     * Cleared during sampling when any vertex is pressed to the waterline; it chooses between
     * shared grid strips and per-tile land and water strips.
     */
    private static boolean allLand;
    /**
     * Grid steps in 0..255 texture units: initGridSteps fills it with 0, 38, 76, 115, 153, 192 and
     * 230 for the 120-unit steps, and 255 for the 800 line.
     */
    private static short[] texCoordTable;
    private static int tileVariant;
    private static int tileRotation;
    private static float cellWidth;
    private static float cellHeight;
    /**
     * For rotation 0 to 3, row i gives the slot that corner i of the overlay quad is written to in
     * writeCellQuad, permuting which vertex gets which texture corner.
     */
    private static int[][] rotationOrder = {
        {0, 1, 2, 3},
        {2, 0, 3, 1},
        {3, 2, 1, 0},
        {1, 3, 0, 2}
    };
    /**
     * Index and strip-length accumulators shared by every build; buildTriangleStrips empties them
     * before addCellTriangles refills them.
     */
    private static Vector landTriIndices;
    private static Vector landTriCounts;
    private static Vector waterTriIndices;
    private static Vector waterTriCounts;
    /**
     * Grid coordinates of the tile being built; applyJitter reads them to find its neighbours in
     * LevelData.tiles.
     */
    private static int tileX;
    private static int tileY;

    static {
        // Scratch arrays sized for the fixed 8-by-8 sample grid, with one texCoordTable entry per
        // grid line.
        landStripsByType = new IndexBuffer[5];
        overlayStripsByType = new IndexBuffer[5];
        overlayTexture = null;
        landTexture = null;
        cellColors = new byte[8][8][3];
        vertexPositions = new short[8][8][3];
        waterCells = new boolean[8][8];
        texCoordTable = new short[8];
        landTriIndices = new Vector(100);
        landTriCounts = new Vector(40);
        waterTriIndices = new Vector(100);
        waterTriCounts = new Vector(40);
    }

    /**
     * Fills this tile from its grid position (tx, ty), a tileTable row and an overlay ground type,
     * which replaces the vertex color source when nonzero. Any exception ends the build quietly,
     * keeping whatever fields were already assigned.
     */
    public final void build(int tx, int ty, int type, int overlay) {
        try {
            tileX = tx;
            tileY = ty;
            // applyJitter reads these flags through isEdgeCell, and render reads them through
            // updateWaterColors.
            this.atFirstRow = tileY == 0;
            this.atLastRow = tileY == LevelData.tilesPerSide - 1;
            this.atFirstCol = tileX == 0;
            this.atLastCol = tileX == LevelData.tilesPerSide - 1;

            // Each tile covers 800 world units; tile (2, 3) starts at x 1600, z 2400.
            float baseX = tx * 800;
            float baseZ = ty * 800;
            // Must run before sampling, since the loop uses cellWidth and cellHeight.
            initGridSteps();
            tileType = tileTable[type][0];
            tileVariant = tileTable[type][1];
            tileRotation = tileTable[type][2];
            this.rows = 8;
            this.columns = 8;

            // Types 1 and 3 drop the last column and types 1 and 2 the last row; the overlay
            // strips from buildStrips cover that band instead.
            if (tileType == 3 || tileType == 1) {
                this.columns -= 1;
            }
            if (tileType == 2 || tileType == 1) {
                this.rows -= 1;
            }
            // Both textures are loaded once and shared by every tile.
            if (overlayTexture == null) {
                Image image = Device.loadImage(65546);
                overlayTexture = new Texture2D(new Image2D(99, image));
                overlayTexture.setFiltering(208, 209);
            }
            if (landTexture == null) {
                Image image = Device.loadImage(65547);
                landTexture = new Texture2D(new Image2D(99, image));
                landTexture.setFiltering(208, 209);
            }
            // Unnormalised light direction; the shade is the absolute dot product with an
            // unnormalised slope vector, clamped to 1.
            Vec3 light = new Vec3(20.0f, -10.0f, 5.0f);
            allLand = true;
            // Samples always cover the full 8-by-8 grid, even when fewer rows or columns are kept,
            // because the overlay strips read the last row and column.
            for (int row = 0; row < 8; row++) {
                for (int col = 0; col < 8; col++) {
                    short sx = (short)(baseX + col * cellWidth);
                    short sz = (short)(baseZ + row * cellHeight);
                    short lift = 0;
                    int flat = 1;
                    if (col == 7) {
                        sx = (short)(baseX + 800);
                    }
                    if (row == 7) {
                        sz = (short)(baseZ + 800);
                    }
                    // Example: a vertex 1000 units past the radius has an excess of 10. It is
                    // moved to 10 units inside the rim, along the angle from TrigTable, and
                    // lowered by 50. Setting flat to 0 skips lighting and the shoreline test.
                    if (Overworld.state == 0 && SoundPlayer.isRoundWorld()) {
                        // Pull vertices outside the world radius back onto the rim and sink them
                        Vec3 center = new Vec3(LevelData.worldSize * 0.5f, 0.0f, LevelData.worldSize * 0.5f);
                        Vec3 point;
                        float dist;
                        if ((dist = Vec3.distance(point = new Vec3(sx, 0.0f, sz), center)) > SoundPlayer.worldRadius) {
                            float angle = TrigTable.angle(center.x - point.x, center.z - point.z) * 3.1415927f * 2.0f + 3.1415927f;
                            float excess = (dist - SoundPlayer.worldRadius) * 0.01f;
                            sx = (short)(center.x + Math.sin(angle) * (SoundPlayer.worldRadius - excess));
                            sz = (short)(center.z + Math.cos(angle) * (SoundPlayer.worldRadius - excess));
                            lift = (short)((excess * -5.0f));
                            flat = 0;
                        }
                    }
                    float height = LevelData.heightAt(sx, sz);
                    vertexPositions[col][row][0] = sx;
                    // Height scaled by LevelData.heightScale plus the round-world drop; the
                    // shoreline test below may replace it with 0.
                    vertexPositions[col][row][1] = (short)(height * LevelData.heightScale + lift);
                    vertexPositions[col][row][2] = sz;
                    int groundType = LevelData.groundTypeAt(sx, sz);
                    int colorSource = groundType;
                    int color = groundType;
                    // Ground type 0 takes the fog color unlit; otherwise a nonzero overlay becomes
                    // the color source for lighting.
                    if (groundType == 0) {
                        color = DajmGraphics.getFogColor();
                        flat = 0;
                    } else if (overlay != 0) {
                        colorSource = overlay;
                    }
                    float halfStep = LevelData.sampleStep * 0.5f;
                    float hL = LevelData.heightAt(sx - halfStep, sz);
                    if (flat != 0) {
                        // Color source scaled to 60 percent; for example, 0x808080 becomes
                        // 0x4C4C4C.
                        int shaded = blendColors(0, colorSource, 0.4f);
                        float hR = LevelData.heightAt(sx + halfStep, sz);
                        float hD = LevelData.heightAt(sx, sz - halfStep);
                        float hU = LevelData.heightAt(sx, sz + halfStep);
                        // Slope from central differences half a sample step each side. Flat ground
                        // gives (0, 0.2, 0) and a dot of -2 with the light, clamped to 1, so the
                        // vertex takes the fully darkened color.
                        Vec3 normal = new Vec3(hL - hR, 0.2f, hD - hU);
                        boolean edge;
                        // A vertex whose height half a step toward -x is below 0.1 counts as
                        // shoreline. It is pressed to height 0, marked as water, given a fixed
                        // color, and sends the tile down the per-cell land and water path.
                        if (edge = (hL < 0.1f)) {
                            vertexPositions[col][row][1] = 0;
                            allLand = false;
                        }
                        waterCells[row][col] = edge;
                        float shade;
                        if ((shade = Math.abs(Vec3.dot(normal, light))) > 1.0f) {
                            shade = 1.0f;
                        }
                        // The shade weights toward the darkened color, so the larger the absolute
                        // dot product, the darker the vertex.
                        color = blendColors(shaded, colorSource, shade);
                        if (edge) {
                            color = 0xffec4c;
                        }
                    } else {
                        // Unlit vertices count as water when their stored height is below 0.1.
                        waterCells[row][col] = vertexPositions[col][row][1] < 0.1f;
                    }
                    // Packs the color into bytes, then raises each channel by 18, capped at 255;
                    // the & 255 reads each signed byte back as 0 to 255.
                    cellColors[col][row][0] = (byte)(color >> 16 & 255);
                    cellColors[col][row][1] = (byte)(color >> 8 & 255);
                    cellColors[col][row][2] = (byte)(color & 255);
                    for (int ch = 0; ch < 3; ch++) {
                        cellColors[col][row][ch] = (byte)Math.min(255, (cellColors[col][row][ch] & 255) + 18);
                    }
                }
            }
            // Flattens only the kept rows and columns, row by row, so vertex (row, col) lands at
            // row * columns + col, matching cellIndex and createGridStrips.
            short[] positions = new short[3 * this.rows * this.columns];
            byte[] colors = new byte[3 * this.rows * this.columns];
            int k = 0;
            for (int row = 0; row < this.rows; row++) {
                for (int col = 0; col < this.columns; col++) {
                    for (int ch = 0; ch < 3; ch++) {
                        positions[k] = vertexPositions[col][row][ch];
                        colors[k] = cellColors[col][row][ch];
                        k++;
                    }
                }
            }
            // The overlay mesh reads vertexPositions directly, so the jitter applied below never
            // reaches it.
            buildStrips();
            // Mixed tiles build per-cell strips and jitter the flattened positions. Land and water
            // then share that one array, so their common edges stay joined. When no cell is land,
            // no land buffer is built.
            if (!allLand) {
                buildTriangleStrips();
                applyJitter(positions);
                if (landStrips != null) {
                    buildLandBuffer(positions, colors);
                }
                buildWaterBuffer(positions, DajmGraphics.getFogColor());
            } else {
                buildLandBuffer(positions, colors);
            }
            // Shared strips, transform and appearances are created by the first build only; render
            // depends on them.
            if (landStripsByType[0] == null) {
                initStripBuffers();
            }
            if (identityTransform == null) {
                identityTransform = new Transform();
                identityTransform.setIdentity();
            }
            if (landAppearance == null) {
                initAppearances();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Writes the texture coordinates for the corner quad from copyEdgeVertices, placing corner i
     * at offset + 2 * rotationOrder[rotation][i]. Variant 100 takes U from texCoordTable[6] and
     * [7] (230 and 255) and V of 128 and 0. Any other variant v spans U 64v to 64v + 64 and V 128
     * to 256, so variant 2 covers U 128 to 192.
     */
    private static void writeCellQuad(short[] texCoords, int offset) {
        int rotation = tileRotation & 3;
        if (tileVariant == 100) {
            int last = texCoordTable.length - 2;
            int p0 = offset + rotationOrder[rotation][0] * 2;
            texCoords[p0++] = texCoordTable[last];
            texCoords[p0] = 128;
            int p1 = offset + rotationOrder[rotation][1] * 2;
            texCoords[p1++] = texCoordTable[last + 1];
            texCoords[p1] = 128;
            int p2 = offset + rotationOrder[rotation][2] * 2;
            texCoords[p2++] = texCoordTable[last];
            texCoords[p2] = 0;
            int p3 = offset + rotationOrder[rotation][3] * 2;
            texCoords[p3++] = texCoordTable[last + 1];
            texCoords[p3] = 0;
            return;
        }
        int uBase = tileVariant * 64;
        int p0 = offset + rotationOrder[rotation][0] * 2;
        texCoords[p0++] = (short)(64 + uBase);
        texCoords[p0] = 256;
        int p1 = offset + rotationOrder[rotation][1] * 2;
        texCoords[p1++] = (short)(0 + uBase);
        texCoords[p1] = 256;
        int p2 = offset + rotationOrder[rotation][2] * 2;
        texCoords[p2++] = (short)(64 + uBase);
        texCoords[p2] = 128;
        int p3 = offset + rotationOrder[rotation][3] * 2;
        texCoords[p3++] = (short)(0 + uBase);
        texCoords[p3] = 128;
    }

    /**
     * Copies the 2-by-2 block at indices end - 2 and end - 1 in both dimensions, 12 shorts from
     * offset. With end 8 that is (6,6), (6,7), (7,6), (7,7) in vertexPositions order, drawn as a
     * 4-vertex strip.
     */
    private static void copyEdgeVertices(short[] positions, int offset, int end) {
        for (int row = end - 2; row < end; row++) {
            for (int col = end - 2; col < end; col++) {
                for (int ch = 0; ch < 3; ch++) {
                    positions[offset++] = vertexPositions[row][col][ch];
                }
            }
        }
    }

    /**
     * Writes one strip of 2 * (count - 1) vertices, pairing vertexPositions[count-1][i] with
     * [count-2][i] for i from 0 to count - 2. For count 8 that is 14 vertices (42 shorts) and 28
     * texture values. U follows texCoordTable[i]; V is 128 on the first vertex of each pair and 0
     * on the second. The last cell is left to the corner quad.
     */
    private static void writeColumnStrip(short[] positions, short[] texCoords, int vIdx, int tIdx, int count) {
        for (int col = 0; col < count - 1; col++) {
            for (int row = count - 1; row >= count - 2; row--) {
                for (int ch = 0; ch < 3; ch++) {
                    positions[vIdx++] = vertexPositions[row][col][ch];
                }
            }
            texCoords[tIdx++] = texCoordTable[col];
            texCoords[tIdx++] = 128;
            texCoords[tIdx++] = texCoordTable[col];
            texCoords[tIdx++] = 0;
        }
    }

    /**
     * Same as writeColumnStrip with the dimensions swapped: pairs vertexPositions[i][count-2] with
     * [i][count-1], again 14 vertices for count 8.
     */
    private static void writeRowStrip(short[] positions, short[] texCoords, int vIdx, int tIdx, int count) {
        for (int row = 0; row < count - 1; row++) {
            for (int col = count - 2; col < count; col++) {
                for (int ch = 0; ch < 3; ch++) {
                    positions[vIdx++] = vertexPositions[row][col][ch];
                }
            }
            texCoords[tIdx++] = texCoordTable[row];
            texCoords[tIdx++] = 128;
            texCoords[tIdx++] = texCoordTable[row];
            texCoords[tIdx++] = 0;
        }
    }

    /**
     * Packs the overlay mesh in the same order as the strip lengths in overlayStripsByType. Type 1
     * holds both strips and the quad (14 + 14 + 4 = 32 vertices, 96 shorts). Types 2 and 3 hold
     * one strip and the quad (18 vertices), type 4 the quad alone, and type 0 builds nothing.
     */
    private void buildStrips() {
        short[] positions = null;
        short[] texCoords = null;
        switch (tileType) {
            case 1:
                positions = new short[96];
                texCoords = new short[64];
                writeColumnStrip(positions, texCoords, 0, 0, 8);
                // The second strip starts after the first 14 vertices, at 42 position shorts and
                // 28 texture shorts; the quad follows at 84 and 56.
                writeRowStrip(positions, texCoords, 42, 28, 8);
                copyEdgeVertices(positions, 84, 8);
                writeCellQuad(texCoords, 56);
                break;
            case 2:
                positions = new short[54];
                texCoords = new short[36];
                writeRowStrip(positions, texCoords, 0, 0, 8);
                copyEdgeVertices(positions, 42, 8);
                writeCellQuad(texCoords, 28);
                break;
            case 3:
                positions = new short[54];
                texCoords = new short[36];
                writeColumnStrip(positions, texCoords, 0, 0, 8);
                copyEdgeVertices(positions, 42, 8);
                writeCellQuad(texCoords, 28);
                break;
            case 4:
                positions = new short[12];
                texCoords = new short[8];
                copyEdgeVertices(positions, 0, 8);
                writeCellQuad(texCoords, 0);
                break;
        }
        if (positions != null) {
            buildGridBuffer(positions, texCoords);
        }
    }

    /**
     * Steps are (800 - 80) / 6 = 120. Entries 0 to 6 are 256 * offset / 800, truncated, for
     * offsets 0 to 720; entry 7 is fixed at 255 for the 800 line.
     */
    private static void initGridSteps() {
        float span = 80.0f;
        cellWidth = (800.0f - span) / 6.0f;
        cellHeight = (800.0f - span) / 6.0f;
        float offset = 0.0f;
        for (int i = 0; i < 7; i++) {
            texCoordTable[i] = (short)(256.0f * offset / 800.0f);
            offset += cellWidth;
        }
        texCoordTable[7] = 255;
    }

    /**
     * Wraps the flattened positions and colors and gives vertex (row, col) U = 2 *
     * texCoordTable[col] and V = 2 * texCoordTable[row], scaled by 1/256. Coordinates therefore
     * run from 0 to about 2 across the tile (510 / 256 at index 7). The loop assumes rows *
     * columns vertices.
     */
    private void buildLandBuffer(short[] positionValues, byte[] colorValues) {
        VertexArray positions = createVertexArray(positionValues.length / 3, 2);
        VertexArray colors = createVertexArray(colorValues.length / 3, 0);
        positions.set(0, positionValues.length / 3, positionValues);
        colors.set(0, colorValues.length / 3, colorValues);
        this.landBuffer = new VertexBuffer();
        this.landBuffer.setPositions(positions, 1.0f, null);
        this.landBuffer.setColors(colors);
        short[] texCoords = new short[2 * (positionValues.length / 3)];
        int k = 0;
        for (int row = 0; row < this.rows; row++) {
            for (int col = 0; col < this.columns; col++) {
                texCoords[k++] = (short)(texCoordTable[col] * 2);
                texCoords[k++] = (short)(texCoordTable[row] * 2);
            }
        }
        VertexArray texArray;
        (texArray = createVertexArray(texCoords.length / 2, 1)).set(0, texCoords.length / 2, texCoords);
        this.landBuffer.setTexCoords(0, texArray, 0.00390625f, null);
    }

    /**
     * Uses the same jittered positions as the land buffer plus a separate color array, filled here
     * with one uniform color. Those bytes reach vertexColors only when updateWaterColors runs,
     * which render does before every water draw.
     */
    private void buildWaterBuffer(short[] positionValues, int color) {
        VertexArray array = new VertexArray(positionValues.length / 3, 3, 2);
        this.vertexColors = new VertexArray(positionValues.length / 3, 3, 1);
        array.set(0, positionValues.length / 3, positionValues);
        this.waterBuffer = new VertexBuffer();
        this.waterBuffer.setPositions(array, 1.0f, null);
        this.waterBuffer.setColors(this.vertexColors);
        this.colorData = new byte[this.waterBuffer.getVertexCount() * 3];
        byte red = (byte)(color >> 16 & 255);
        byte green = (byte)(color >> 8 & 255);
        byte blue = (byte)(color >> 0 & 255);
        for (int k = 0; k < this.colorData.length; k += 3) {
            this.colorData[k] = red;
            this.colorData[k + 1] = green;
            this.colorData[k + 2] = blue;
        }
    }

    /**
     * Each vertex reads the sine table at phase + 146 * row + 292 * col, masked to 0..1023, so
     * neighbouring vertices ripple out of step. The value >> 5 is added to a base of 61, 158, 219,
     * and the byte cast wraps anything out of range. World-border rows and columns are skipped and
     * keep their fog color.
     */
    private void updateWaterColors(int phase) {
        int firstRow = 0;
        int firstCol = 0;
        int rowCount = this.rows;
        int colCount = this.columns;
        if (this.atFirstRow) {
            firstRow++;
        }
        if (this.atLastRow) {
            rowCount--;
        }
        if (this.atFirstCol) {
            firstCol++;
        }
        if (this.atLastCol) {
            colCount--;
        }
        for (int row = firstRow; row < rowCount; row++) {
            for (int col = firstCol; col < colCount; col++) {
                short value = TrigTable.sineTable[phase + row * 146 + col * 292 & 1023];
                // Same row-major order as cellIndex.
                int idx = (col + row * this.columns) * 3;
                this.colorData[idx++] = (byte)(61 + (value >> 5));
                this.colorData[idx++] = (byte)(158 + (value >> 5));
                this.colorData[idx] = (byte)(219 + (value >> 5));
            }
        }
        // Copies all bytes, skipped vertices included, into vertexColors.
        this.vertexColors.set(0, this.colorData.length / 3, this.colorData);
    }

    /**
     * The overlay buffer has positions and texture coordinates scaled by 1/256 but no per-vertex
     * colors.
     */
    private void buildGridBuffer(short[] positionValues, short[] texCoordValues) {
        this.gridBuffer = new VertexBuffer();
        VertexArray positions;
        (positions = createVertexArray(positionValues.length / 3, 2)).set(0, positionValues.length / 3, positionValues);
        this.gridBuffer.setPositions(positions, 1.0f, null);
        VertexArray texCoords;
        (texCoords = createVertexArray(texCoordValues.length / 2, 1)).set(0, texCoordValues.length / 2, texCoordValues);
        this.gridBuffer.setTexCoords(0, texCoords, 0.00390625f, null);
    }

    /**
     * True when grid point (col, row) lies on the outer border of the world, checked against
     * indices 0 and 7 of this tile.
     */
    private boolean isEdgeCell(int col, int row) {
        if (col == 0 && this.atFirstCol) {
            return true;
        }
        if (col == 7 && this.atLastCol) {
            return true;
        }
        if (row == 0 && this.atFirstRow) {
            return true;
        }
        if (row == 7 && this.atLastRow) {
            return true;
        }
        return false;
    }

    // Offsets inner water vertices by a position-derived pseudo-random amount
    private void applyJitter(short[] positions) {
        // The neighbours above and to the left decide whether this tile's first row or column may
        // move.
        TerrainTile left = null;
        TerrainTile up = null;
        if (tileX > 0) {
            left = LevelData.tiles[tileX - 1][tileY];
        }
        if (tileY > 0) {
            up = LevelData.tiles[tileX][tileY - 1];
        }
        // Offset scale: min(120, 80) = 80, times 4, shifted right by 3, giving 40, which is then
        // multiplied by a table factor.
        int step = (int)Math.min(cellWidth, 80.0f) * 4 >> 3;
        int rowStart = 0;
        // A tile above of type 2 or 1 draws the shared line in its overlay strip from unjittered
        // vertexPositions, so row 0 stays fixed here. A left tile of type 3 or 1 does the same for
        // column 0.
        if (up != null && (up.tileType == 2 || up.tileType == 1)) {
            rowStart++;
        }
        int colStart = 0;
        if (left != null && (left.tileType == 3 || left.tileType == 1)) {
            colStart++;
        }
        // With 7 kept rows or columns, the last kept one (index 6) is also used by the overlay
        // strips, so it is not moved.
        int colEnd = this.columns == 8 ? this.columns : this.columns - 1;
        int rowEnd = this.rows == 8 ? this.rows : this.rows - 1;
        for (; rowStart < rowEnd; rowStart++) {
            for (int col = colStart; col < colEnd; col++) {
                if (waterCells[rowStart][col] && !isEdgeCell(col, rowStart)) {
                    int base = cellIndex(rowStart, col) * 3;
                    // Offsets depend only on the vertex coordinates, so a point jittered by two
                    // tiles moves the same way in both. Example: x 800, z 1600 gives hash 50 + 200
                    // = 250. Slot 2 gives dx = 40 * 24532 / 32000, truncated to 30; slot 3 gives
                    // dz = -29.
                    int hash = (positions[base + 0] >> 4) + (positions[base + 2] >> 3);
                    float dx = jitterTable[hash & 7] / 32000.0f;
                    positions[base + 0] += (short)(step * dx);
                    hash++;
                    float dz = jitterTable[hash & 7] / 32000.0f;
                    positions[base + 2] += (short)(step * dz);
                }
            }
        }
    }

    private int cellIndex(int row, int col) {
        return row * this.columns + col;
    }

    /**
     * Counts water corners among (col, row), (col + 1, row), (col, row + 1) and (col + 1, row +
     * 1). Four give one water quad strip, and two or fewer give one land quad strip. Exactly three
     * give a land triangle at the dry corner and a water triangle over the rest, split along the
     * diagonal that avoids the dry corner.
     */
    private void addCellTriangles(int col, int row) {
        boolean tl = waterCells[row + 0][col + 0];
        boolean tr = waterCells[row + 0][col + 1];
        boolean bl = waterCells[row + 1][col + 0];
        boolean br = waterCells[row + 1][col + 1];
        int count = 0;
        if (tl) {
            count++;
        }
        if (tr) {
            count++;
        }
        if (bl) {
            count++;
        }
        if (br) {
            count++;
        }
        // Quads list (row, col), (row + 1, col), (row, col + 1), (row + 1, col + 1), which a strip
        // draws as two triangles.
        if (count == 4) {
            waterTriIndices.addElement(new Integer(cellIndex(row + 0, col + 0)));
            waterTriIndices.addElement(new Integer(cellIndex(row + 1, col + 0)));
            waterTriIndices.addElement(new Integer(cellIndex(row + 0, col + 1)));
            waterTriIndices.addElement(new Integer(cellIndex(row + 1, col + 1)));
            waterTriCounts.addElement(new Integer(4));
            return;
        }
        if (count < 3) {
            landTriIndices.addElement(new Integer(cellIndex(row + 0, col + 0)));
            landTriIndices.addElement(new Integer(cellIndex(row + 1, col + 0)));
            landTriIndices.addElement(new Integer(cellIndex(row + 0, col + 1)));
            landTriIndices.addElement(new Integer(cellIndex(row + 1, col + 1)));
            landTriCounts.addElement(new Integer(4));
            return;
        }
        if (!tl) {
            landTriIndices.addElement(new Integer(cellIndex(row + 0, col + 0)));
            landTriIndices.addElement(new Integer(cellIndex(row + 1, col + 0)));
            landTriIndices.addElement(new Integer(cellIndex(row + 0, col + 1)));
            landTriCounts.addElement(new Integer(3));
            waterTriIndices.addElement(new Integer(cellIndex(row + 1, col + 0)));
            waterTriIndices.addElement(new Integer(cellIndex(row + 1, col + 1)));
            waterTriIndices.addElement(new Integer(cellIndex(row + 0, col + 1)));
            waterTriCounts.addElement(new Integer(3));
            return;
        }
        if (!tr) {
            landTriIndices.addElement(new Integer(cellIndex(row + 1, col + 1)));
            landTriIndices.addElement(new Integer(cellIndex(row + 0, col + 1)));
            landTriIndices.addElement(new Integer(cellIndex(row + 0, col + 0)));
            landTriCounts.addElement(new Integer(3));
            waterTriIndices.addElement(new Integer(cellIndex(row + 1, col + 1)));
            waterTriIndices.addElement(new Integer(cellIndex(row + 0, col + 0)));
            waterTriIndices.addElement(new Integer(cellIndex(row + 1, col + 0)));
            waterTriCounts.addElement(new Integer(3));
            return;
        }
        if (!bl) {
            landTriIndices.addElement(new Integer(cellIndex(row + 0, col + 0)));
            landTriIndices.addElement(new Integer(cellIndex(row + 1, col + 0)));
            landTriIndices.addElement(new Integer(cellIndex(row + 1, col + 1)));
            landTriCounts.addElement(new Integer(3));
            waterTriIndices.addElement(new Integer(cellIndex(row + 0, col + 0)));
            waterTriIndices.addElement(new Integer(cellIndex(row + 1, col + 1)));
            waterTriIndices.addElement(new Integer(cellIndex(row + 0, col + 1)));
            waterTriCounts.addElement(new Integer(3));
            return;
        }
        if (!br) {
            landTriIndices.addElement(new Integer(cellIndex(row + 0, col + 1)));
            landTriIndices.addElement(new Integer(cellIndex(row + 1, col + 0)));
            landTriIndices.addElement(new Integer(cellIndex(row + 1, col + 1)));
            landTriCounts.addElement(new Integer(3));
            waterTriIndices.addElement(new Integer(cellIndex(row + 1, col + 0)));
            waterTriIndices.addElement(new Integer(cellIndex(row + 0, col + 1)));
            waterTriIndices.addElement(new Integer(cellIndex(row + 0, col + 0)));
            waterTriCounts.addElement(new Integer(3));
        }
    }

    /**
     * Rebuilds the per-tile land and water strips from waterCells. The shared accumulators are
     * emptied first, because the previous build left its contents there. A kind with no cells
     * leaves its field unassigned.
     */
    private void buildTriangleStrips() {
        landTriIndices.removeAllElements();
        landTriCounts.removeAllElements();
        waterTriIndices.removeAllElements();
        waterTriCounts.removeAllElements();
        for (int col = 0; col < this.columns - 1; col++) {
            for (int row = 0; row < this.rows - 1; row++) {
                // Type 4 skips the corner cell at (6, 6), which the overlay quad covers.
                if (tileType != 4 || col != this.columns - 2 || row != this.rows - 2) {
                    addCellTriangles(col, row);
                }
            }
        }
        if (landTriCounts.size() > 0) {
            int[] indices = new int[landTriIndices.size()];
            int[] counts = new int[landTriCounts.size()];
            for (int i = 0; i < indices.length; i++) {
                indices[i] = (Integer)landTriIndices.elementAt(i);
            }
            for (int i = 0; i < counts.length; i++) {
                counts[i] = (Integer)landTriCounts.elementAt(i);
            }
            this.landStrips = new TriangleStripArray(indices, counts);
        }
        if (waterTriCounts.size() > 0) {
            int[] indices = new int[waterTriIndices.size()];
            int[] counts = new int[waterTriCounts.size()];
            for (int i = 0; i < indices.length; i++) {
                indices[i] = (Integer)waterTriIndices.elementAt(i);
            }
            for (int i = 0; i < counts.length; i++) {
                counts[i] = (Integer)waterTriCounts.elementAt(i);
            }
            this.waterStrips = new TriangleStripArray(indices, counts);
        }
    }

    /**
     * Builds strips for a cols-by-rows grid in flattened order: one strip of 2 * cols indices per
     * pair of rows, alternating row r and row r + 1 at each column. With closeSeam, the last strip
     * is 2 indices shorter, dropping its final cell; for 8 by 8 that gives six strips of 16 and
     * one of 14.
     */
    private static IndexBuffer createGridStrips(int cols, int rows, boolean closeSeam) {
        int stride = cols * 2;
        int stripCount;
        int[] counts = new int[stripCount = rows - 1];
        for (int r = 0; r < stripCount; r++) {
            counts[r] = stride;
        }
        if (closeSeam) {
            counts[counts.length - 1] -= 2;
        }
        int[] indices = new int[stride * stripCount];
        for (int r = 0; r < stripCount; r++) {
            int quadCount = cols;
            if (closeSeam && r == stripCount - 1) {
                quadCount--;
            }
            for (int q = 0; q < quadCount; q++) {
                int idx = r * stride + q * 2;
                indices[idx + 1] = (r + 1) * cols + q;
                indices[idx + 0] = r * cols + q;
            }
        }
        return new TriangleStripArray(indices, counts);
    }

    /**
     * Shared strip sets indexed by tileType, sized to the rows and columns build keeps. Type 0 is
     * 8 by 8, type 1 is 7 by 7, type 3 is 7 columns by 8 rows, type 2 is 8 columns by 7 rows, and
     * type 4 is 8 by 8 without the corner. Overlay sets use implicit indices from 0 with lengths
     * matching buildStrips; type 0 has none.
     */
    private static void initStripBuffers() {
        landStripsByType[0] = createGridStrips(8, 8, false);
        landStripsByType[1] = createGridStrips(7, 7, false);
        landStripsByType[3] = createGridStrips(7, 8, false);
        landStripsByType[2] = createGridStrips(8, 7, false);
        landStripsByType[4] = createGridStrips(8, 8, true);
        overlayStripsByType[0] = null;
        overlayStripsByType[1] = new TriangleStripArray(0, new int[] {14, 14, 4});
        overlayStripsByType[3] = new TriangleStripArray(0, new int[] {14, 4});
        overlayStripsByType[2] = new TriangleStripArray(0, new int[] {14, 4});
        overlayStripsByType[4] = new TriangleStripArray(0, new int[] {4});
    }

    /**
     * Land and overlay are textured with perspective correction off. Water has no texture and
     * relies on its vertex colors. All three share DajmGraphics.fog as it stands when this first
     * runs.
     */
    private static void initAppearances() {
        landAppearance = new Appearance();
        landAppearance.setTexture(0, landTexture);
        PolygonMode mode;
        (mode = new PolygonMode()).setPerspectiveCorrectionEnable(false);
        landAppearance.setPolygonMode(mode);
        overlayAppearance = new Appearance();
        overlayAppearance.setTexture(0, overlayTexture);
        PolygonMode overlayMode;
        (overlayMode = new PolygonMode()).setPerspectiveCorrectionEnable(false);
        overlayAppearance.setPolygonMode(overlayMode);
        waterAppearance = new Appearance();
        landAppearance.setFog(DajmGraphics.fog);
        overlayAppearance.setFog(DajmGraphics.fog);
        waterAppearance.setFog(DajmGraphics.fog);
    }

    /**
     * Draws land, then overlay, then water, only while terrain is enabled. The identity transform
     * is used because positions are already in world units. Updatables run afterwards on every
     * call, and exceptions are caught and dropped.
     */
    public final void render() {
        try {
            if (DCWind3D.terrainVisible) {
                Graphics3D graphics3D = DajmGraphics.getRenderer();
                if (this.landBuffer != null) {
                    // Tiles with no shoreline use the shared strip set for their type.
                    if (this.landStrips == null) {
                        graphics3D.render(this.landBuffer, landStripsByType[this.tileType], landAppearance, identityTransform);
                    } else {
                        graphics3D.render(this.landBuffer, this.landStrips, landAppearance, identityTransform);
                    }
                }
                IndexBuffer overlayStrips;
                if ((overlayStrips = overlayStripsByType[this.tileType]) != null && this.gridBuffer != null) {
                    graphics3D.render(this.gridBuffer, overlayStrips, overlayAppearance, identityTransform);
                }
                if (this.waterBuffer != null && this.waterStrips != null) {
                    // The phase advances one step per 4 ms, so the 1024-step cycle repeats about
                    // every 4.1 seconds; a negative value from the int cast is still masked into
                    // range.
                    updateWaterColors((int)System.currentTimeMillis() >> 2);
                    graphics3D.render(this.waterBuffer, this.waterStrips, waterAppearance, identityTransform);
                }
            }
            // Null entries are skipped.
            for (int i = 0; i < this.updatables.size(); i++) {
                Updatable updatable;
                if ((updatable = (Updatable)this.updatables.elementAt(i)) != null) {
                    updatable.update();
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Mixes two packed RGB colors channel by channel as a * weight + b * (1 - weight), truncating
     * each channel; with a weight from 0 to 1, no channel spills into the next. Example:
     * blendColors(0, 0x808080, 0.4) gives 0x4C4C4C.
     */
    private static int blendColors(int colorA, int colorB, float weight) {
        return ((int)((colorA >> 16 & 255) * weight + (colorB >> 16 & 255) * (1.0f - weight)) << 16) + ((int)((colorA >> 8 & 255) * weight + (colorB >> 8 & 255) * (1.0f - weight)) << 8) + (int)((colorA & 255) * weight + (colorB & 255) * (1.0f - weight));
    }

    public final void addUpdatable(Updatable updatable) {
        this.updatables.addElement(updatable);
    }

    /**
     * Kind 0 gives 3-component byte arrays for colors, kind 1 gives 2-component short texture
     * coordinates, and kind 2 gives 3-component short positions; any other kind returns null.
     */
    private static VertexArray createVertexArray(int count, int kind) {
        VertexArray array = null;
        switch (kind) {
            case 0:
                array = new VertexArray(count, 3, 1);
                break;
            case 1:
                array = new VertexArray(count, 2, 2);
                break;
            case 2:
                array = new VertexArray(count, 3, 2);
                break;
        }
        return array;
    }
}
