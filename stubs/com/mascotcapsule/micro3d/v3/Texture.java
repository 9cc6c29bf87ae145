// Stand-in for MascotCapsule v3's Texture (com.mascotcapsule.micro3d.v3), which no registry
// serves. Callers only name it as a parameter type (and pass null), so it has no members.
package com.mascotcapsule.micro3d.v3;

public class Texture {
}
