// Stand-in for JSR-184 M3G's TriangleStripArray (javax.microedition.m3g), which no registry serves:
// keeps copies of its indices (or its first index, when they are implicit) and strip lengths.
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {
    private int[] indices;
    private int firstIndex;
    private int[] stripLengths;

    public TriangleStripArray(int[] indices, int[] stripLengths) {
        this.indices = copy(indices);
        this.stripLengths = copy(stripLengths);
    }

    public TriangleStripArray(int firstIndex, int[] stripLengths) {
        this.firstIndex = firstIndex;
        this.stripLengths = copy(stripLengths);
    }

    // The sum of the strip lengths.
    public int getIndexCount() {
        int n = 0;
        for (int i = 0; i < stripLengths.length; i++) {
            n += stripLengths[i];
        }
        return n;
    }

    private static int[] copy(int[] a) {
        int[] b = new int[a.length];
        System.arraycopy(a, 0, b, 0, a.length);
        return b;
    }
}
