// Stand-in for JSR-184 M3G's Fog (javax.microedition.m3g), which no registry serves: keeps its
// mode, linear range and colour.
package javax.microedition.m3g;

public class Fog extends Object3D {
    public static final int LINEAR = 81;

    private int mode = LINEAR;
    private float near;
    private float far;
    private int color;

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setLinear(float near, float far) {
        this.near = near;
        this.far = far;
    }

    public void setColor(int rgb) {
        color = rgb;
    }

    public int getColor() {
        return color;
    }
}
