// Stand-in for JSR-184 M3G's Transform (javax.microedition.m3g), which no registry serves: it keeps
// the matrix it is set to. The renderer stand-in draws nothing and nothing reads a composed
// transform back, so the operations that compose one do no math.
package javax.microedition.m3g;

public class Transform {
    private float[] m = new float[16];

    public Transform() {
        setIdentity();
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) {
            m[i] = (i % 5 == 0) ? 1.0f : 0.0f;
        }
    }

    public void set(Transform t) {
        System.arraycopy(t.m, 0, m, 0, 16);
    }

    public void set(float[] matrix) {
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    public void get(float[] matrix) {
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    public void invert() {
    }

    public void transform(float[] vectors) {
    }

    public void postTranslate(float x, float y, float z) {
    }

    public void postRotate(float angle, float ax, float ay, float az) {
    }

    public void postScale(float sx, float sy, float sz) {
    }
}
