// Stand-in for JSR-184 M3G's Camera (javax.microedition.m3g), which no registry serves: it keeps
// the perspective it is given; nothing reads a projection back, so getProjection gives identity.
package javax.microedition.m3g;

public class Camera extends Node {
    private float[] perspective;

    public void setPerspective(float fovy, float aspect, float near, float far) {
        perspective = new float[] {fovy, aspect, near, far};
    }

    public int getProjection(Transform t) {
        t.setIdentity();
        return 0;
    }
}
