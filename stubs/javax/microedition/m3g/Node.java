// Stand-in for JSR-184 M3G's Node (javax.microedition.m3g), which no registry serves: keeps the
// rendering-enable flag and nothing else.
package javax.microedition.m3g;

public abstract class Node extends Transformable {
    private boolean renderingEnabled = true;

    public void setRenderingEnable(boolean enable) {
        renderingEnabled = enable;
    }

    public boolean isRenderingEnabled() {
        return renderingEnabled;
    }
}
