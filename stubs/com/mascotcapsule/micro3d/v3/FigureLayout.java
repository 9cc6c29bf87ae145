// Stand-in for MascotCapsule v3's FigureLayout (com.mascotcapsule.micro3d.v3), which no registry
// serves: keeps only the affine transform it is given.
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
    private AffineTrans affineTrans;

    public FigureLayout() {
    }

    public void setAffineTrans(AffineTrans t) {
        affineTrans = t;
    }

    public AffineTrans getAffineTrans() {
        return affineTrans;
    }
}
