/** A segment of the tornado: the head sits on the ground, each next one higher up. */
public final class TrackNode {
	public Vec3 position;
	public TrackNode next;
	public TrackNode prev;
	public boolean hidden;
	private static int phase;

	public TrackNode() {
	}

	public TrackNode(TrackNode prev) {
		this.prev = prev;
		position = new Vec3(prev.position);
	}

	// Nodes from this one to the tail, hidden ones included.
	public final int count() {
		int n = 0;
		for (TrackNode node = this; node != null; node = node.next)
			n++;
		return n;
	}

	// Each node after this one eases toward the one before it, swaying a little more the higher it is.
	public final void update(float dt, int tickMillis) {
		phase = tickMillis;
		float follow = Math.min(dt * 6.0F, 1.0F);
		int i = 1;
		for (TrackNode node = next; node != null; node = node.next, i++) {
			float sway = 4.0F * i / 1023.0F;
			Vec3 p = node.prev.position;
			node.position.x += (p.x + MathTables.sineTable[tickMillis + i * 128 & 1023] * sway - node.position.x) * follow;
			node.position.y += (p.y - node.position.y) * follow;
			node.position.z += (p.z + MathTables.sineTable[tickMillis + i * 128 + 256 & 1023] * sway - node.position.z) * follow;
		}
	}

	public final void applyTo(MeshCache model) {
		int index = 0;
		for (TrackNode node = prev; node != null; node = node.prev)
			index++;
		float s = GameTables.scaleFactors[index];
		model.resetTransform();
		model.translate(position.x, position.y + index * 40.0F, position.z);
		model.rotate(phase / 256.0F + index * 0.1F, 0.0F, 1.0F, 0.0F);
		model.scale(s, s, s);
		if (!hidden)
			model.render();
	}
}
