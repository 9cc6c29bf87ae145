// Stand-in for JSR-184 M3G's World (javax.microedition.m3g), which no registry serves. Loader
// parses no file, so a world holds nothing and find yields a new blank Mesh for any id.
package javax.microedition.m3g;

public class World extends Group {

    public Object3D find(int userID) {
        return new Mesh();
    }
}
