// Stand-in for JSR-184 M3G's VertexBuffer (javax.microedition.m3g), which no registry serves: keeps
// the arrays and values it is given.
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {
    private VertexArray positions;
    private float positionScale;
    private float[] positionBias;
    private VertexArray colors;
    private int defaultColor = 0xFFFFFFFF;

    public VertexBuffer() {
    }

    public void setPositions(VertexArray a, float scale, float[] bias) {
        positions = a;
        positionScale = scale;
        positionBias = bias;
    }

    public void setColors(VertexArray a) {
        colors = a;
    }

    public void setDefaultColor(int argb) {
        defaultColor = argb;
    }

    // The positions array's vertex count, 0 when there is none.
    public int getVertexCount() {
        return positions == null ? 0 : positions.getVertexCount();
    }
}
