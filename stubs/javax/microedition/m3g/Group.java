// Stand-in for JSR-184 M3G's Group (javax.microedition.m3g), which no registry serves: keeps its
// children in a Vector.
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
    private Vector children = new Vector();

    public void addChild(Node child) {
        children.addElement(child);
    }
}
