// Stand-in for MascotCapsule v3's Graphics3D (com.mascotcapsule.micro3d.v3), which no registry
// serves: a plain renderer that draws nothing and only counts the primitives it is handed.
package com.mascotcapsule.micro3d.v3;

public class Graphics3D {
    // Total of numPrimitives over all renderPrimitives calls.
    public int primitiveCount;

    public Graphics3D() {
    }

    public void renderPrimitives(Texture texture, int x, int y, FigureLayout layout, Effect3D effect,
            int command, int numPrimitives, int[] vertexCoords, int[] normals, int[] textureCoords,
            int[] colors) {
        primitiveCount += numPrimitives;
    }
}
