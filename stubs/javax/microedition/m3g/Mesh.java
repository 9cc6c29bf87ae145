// Stand-in for JSR-184 M3G's Mesh (javax.microedition.m3g), which no registry serves: holds only
// its appearances. A mesh made here is blank (no submeshes), since no file is parsed.
package javax.microedition.m3g;

public class Mesh extends Node {
    private Appearance[] appearances = new Appearance[0];

    public Mesh() {
    }

    public int getSubmeshCount() {
        return appearances.length;
    }

    public Appearance getAppearance(int i) {
        return appearances[i];
    }

    // A new mesh sharing this one's appearances.
    public Object3D duplicate() {
        Mesh m = new Mesh();
        m.appearances = appearances;
        return m;
    }
}
