// Stand-in for JSR-184 M3G's Graphics3D (javax.microedition.m3g), which no registry serves: a plain
// renderer that draws nothing. It keeps the bound target and the camera it is given.
package javax.microedition.m3g;

public class Graphics3D {
    private static Graphics3D instance;

    private Object target;
    private Camera camera;
    private Transform cameraTransform = new Transform();

    private Graphics3D() {
    }

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target, boolean depthBuffer, int hints) {
        this.target = target;
    }

    public void releaseTarget() {
        target = null;
    }

    public void clear(Background bg) {
        // draws nothing
    }

    public void resetLights() {
        // no lights are kept
    }

    // t null means identity.
    public void setCamera(Camera c, Transform t) {
        camera = c;
        if (t == null) {
            cameraTransform.setIdentity();
        } else {
            cameraTransform.set(t);
        }
    }

    public void render(Node node, Transform t) {
        // draws nothing
    }

    public void render(VertexBuffer vb, IndexBuffer ib, Appearance ap, Transform t) {
        // draws nothing
    }
}
