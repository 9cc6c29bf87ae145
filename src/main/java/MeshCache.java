import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Transform;

/** One mesh with its own transform. Angles are in turns. */
public final class MeshCache {
	public static int lightCount;

	public Mesh node;
	private Transform transform = new Transform();

	public MeshCache(Object3D mesh) {
		node = (Mesh)mesh;
	}

	public final void prepare() {
		for (int i = 0; i < node.getSubmeshCount(); ++i)
			node.getAppearance(i).setFog(DajmGraphics.fog);
	}

	public final MeshCache copy() {
		return new MeshCache(node.duplicate());
	}

	public final void resetTransform() {
		transform.setIdentity();
	}

	public final void translate(float x, float y, float z) {
		transform.postTranslate(x, y, z);
	}

	public final void rotate(float turns, float ax, float ay, float az) {
		transform.postRotate(turns * 360.0F, ax, ay, az);
	}

	public final void scale(float x, float y, float z) {
		transform.postScale(x, y, z);
	}

	public final void render() {
		DajmGraphics.getRenderer().render(node, transform);
	}

	public final void copyTransformTo(MeshCache other) {
		other.transform.set(transform);
	}

	// The node keeps the transform, for a render of the group that holds it.
	public final void storeTransform() {
		node.setTransform(transform);
	}

	// Hides the node in its group for this frame; show shows it again.
	public final void hide() {
		node.setRenderingEnable(false);
	}

	public final void show() {
		node.setRenderingEnable(true);
	}
}
