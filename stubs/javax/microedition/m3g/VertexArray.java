// Stand-in for JSR-184 M3G's VertexArray (javax.microedition.m3g), which no registry serves: keeps
// a copy of its values, in a byte[] when componentSize is 1 and in a short[] when it is 2.
package javax.microedition.m3g;

public class VertexArray extends Object3D {
    private int vertexCount;
    private int componentCount;
    private byte[] bytes;
    private short[] shorts;

    public VertexArray(int numVertices, int numComponents, int componentSize) {
        vertexCount = numVertices;
        componentCount = numComponents;
        if (componentSize == 1) {
            bytes = new byte[numVertices * numComponents];
        } else {
            shorts = new short[numVertices * numComponents];
        }
    }

    public void set(int first, int count, short[] values) {
        System.arraycopy(values, 0, shorts, first * componentCount, count * componentCount);
    }

    public void set(int first, int count, byte[] values) {
        System.arraycopy(values, 0, bytes, first * componentCount, count * componentCount);
    }

    public int getVertexCount() {
        return vertexCount;
    }
}
