// Stand-in for JSR-184 M3G's Background (javax.microedition.m3g), which no registry serves: keeps
// its clear flags and colour; Graphics3D.clear draws nothing with it.
package javax.microedition.m3g;

public class Background extends Object3D {
    private boolean colorClear = true;
    private boolean depthClear = true;
    private int color;

    public void setColorClearEnable(boolean enable) {
        colorClear = enable;
    }

    public void setDepthClearEnable(boolean enable) {
        depthClear = enable;
    }

    public void setColor(int argb) {
        color = argb;
    }

    public int getColor() {
        return color;
    }
}
