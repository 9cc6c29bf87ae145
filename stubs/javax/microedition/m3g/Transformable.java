// Stand-in for JSR-184 M3G's Transformable (javax.microedition.m3g), which no registry serves:
// keeps a copy of the transform it is given.
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {
    private Transform transform = new Transform();

    // null means identity.
    public void setTransform(Transform t) {
        if (t == null) {
            transform.setIdentity();
        } else {
            transform.set(t);
        }
    }
}
