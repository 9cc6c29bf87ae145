// Stand-in for JSR-184 M3G (javax.microedition.m3g), which no registry serves: the base of all
// scene objects. This renderer draws nothing; objects only keep what they are given.
package javax.microedition.m3g;

public abstract class Object3D {

    // A new blank object of the same class. Fails with a RuntimeException for classes that have no
    // public no-arg constructor (VertexArray, TriangleStripArray). Mesh overrides it.
    public Object3D duplicate() {
        try {
            return (Object3D) getClass().newInstance();
        } catch (Exception e) {
            throw new RuntimeException("cannot duplicate " + getClass().getName());
        }
    }
}
