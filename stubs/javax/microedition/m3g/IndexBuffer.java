// Stand-in for JSR-184 M3G's IndexBuffer (javax.microedition.m3g), which no registry serves: the
// base of index lists; TriangleStripArray is the only kind.
package javax.microedition.m3g;

public abstract class IndexBuffer extends Object3D {

    public abstract int getIndexCount();
}
