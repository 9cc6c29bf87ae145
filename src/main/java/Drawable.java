/** An object standing on a tile; once swallowed it spins up around the tornado. */
public final class Drawable {
	public int item;
	// 0 a target of the level, 1 any other object.
	public int type;
	public int group;
	public boolean collected;
	public float distance;
	public Vec3 position;
	private MeshCache model;
	private float time;
	private float angle;

	public Drawable(int item, int type, float x, float z) {
		this.item = item;
		this.type = type;
		position = new Vec3(x, Terrain.heightAt(x, z) * Terrain.heightScale, z);
		for (int g = 0; g < GameTables.indexGroups.length; ++g)
			for (int i = 0; i < GameTables.indexGroups[g].length; ++i)
				if (GameTables.indexGroups[g][i] == item)
					group = g;
		// Above 100 an arcade power-up, drawn as Stage3D's orbit items.
		model = DajmGraphics.findMesh(item > 100 ? 1 : GameTables.itemIds[item], 0, false);
	}

	public final void update(float dt) {
		if (time == 0.0F)
			angle = MathTables.angleOf(position.x - Stage3D.focusPos.x, position.z - Stage3D.focusPos.z);
		time += dt;
		angle += dt * (0.5F + time * 0.5F);
		float radius = (30.0F + 12.0F * Stage3D.stageLevel) * (1.0F + time * 0.3F);
		float a = angle * 6.2831855F;
		position.set(Stage3D.focusPos.x + (float)Math.sin(a) * radius, Stage3D.focusPos.y + time * 80.0F, Stage3D.focusPos.z + (float)Math.cos(a) * radius);
	}

	public final boolean isDone() {
		return time > 2.5F;
	}

	public final void render() {
		model.resetTransform();
		model.translate(position.x, position.y, position.z);
		if (collected) {
			model.rotate(time * 1.5F, 0.0F, 1.0F, 0.0F);
			model.rotate(time * 0.7F, 1.0F, 0.0F, 0.0F);
		}
		model.render();
	}
}
