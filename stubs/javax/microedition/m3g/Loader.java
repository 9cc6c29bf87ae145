// Stand-in for JSR-184 M3G's Loader (javax.microedition.m3g), which no registry serves: it checks
// that the named resource exists but does not parse it, and hands back one empty World.
package javax.microedition.m3g;

import java.io.IOException;
import java.io.InputStream;

public class Loader {

    private Loader() {
    }

    public static Object3D[] load(String name) throws IOException {
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("resource not found: " + name);
        }
        in.close();
        return new Object3D[] { new World() };
    }
}
