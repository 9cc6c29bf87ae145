// Stand-in for MascotCapsule v3's Effect3D (com.mascotcapsule.micro3d.v3), which no registry
// serves: keeps the values it is given. The light is an Object as no Light stand-in exists.
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
    private Object light;
    private int shading;
    private boolean transparency;
    private Texture texture;

    public Effect3D(Object light, int shading, boolean isEnableTrans, Texture tex) {
        this.light = light;
        this.shading = shading;
        transparency = isEnableTrans;
        texture = tex;
    }
}
