// Stand-in for MascotCapsule v3's AffineTrans (com.mascotcapsule.micro3d.v3), which no registry
// serves: a 3x4 matrix, row-major, in fixed point where 4096 is 1.0. Nothing is drawn with it.
package com.mascotcapsule.micro3d.v3;

public class AffineTrans {
    private int[] m = new int[12];

    public AffineTrans() {
    }

    public void setIdentity() {
        for (int i = 0; i < 12; i++) {
            m[i] = (i % 5 == 0) ? 4096 : 0;
        }
    }
}
