// Stand-in for JSR-184 M3G's Appearance (javax.microedition.m3g), which no registry serves: keeps
// only its fog.
package javax.microedition.m3g;

public class Appearance extends Object3D {
    private Fog fog;

    public Appearance() {
    }

    public void setFog(Fog f) {
        fog = f;
    }

    public Fog getFog() {
        return fog;
    }
}
