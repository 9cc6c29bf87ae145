/*
 * Moves and draws scenery objects of three kinds. Kind 0 travels the road grid from edge spawn
 * points, kind 1 follows waypoint paths, and kind 2 wanders to random points or off the map with a
 * roll. update picks a new target once the walker is within 80 units of the current one, eases
 * speed toward a per-kind value, turns toward the target and follows terrain height.
 * buildSpawnTable and setPaths fill static tables that kinds 0 and 1 read at construction, and
 * meshes must already be cached. Once caught, advanceTime, renderCaught and isFaded run a
 * spin-and-shrink animation.
 */
import java.util.Vector;

public final class Walker{
	private static final float[] farSpeeds = { 140, 100, 200};
	private static final float[] nearSpeeds = { 35, 70, 150 };
	private static final float[] turnRates = { .18f, .3f, .3f };
	private static int spawnCursor = 0;
	private static final int[] directions = { 0, 1, 1, 0, -1, 0, 0, -1 };
	public Vec3 position = new Vec3();
	public float heading;
	public float speed;
	public float roll;
	public float targetX, targetY;
	public int cellX, cellY;
	private MeshCache model;
	private int kind;
	private float elapsed;
	private int pathIndex;
	private int pathId;
	private int gridX, gridY;
	private int dirX, dirY;
	private int prevDirX, prevDirY;
	public static int[] spawnTable;
	private static float[][] paths;
	private static boolean[] pathLoops;
	private Vec3 caughtOffset = null;
	
	/**
	 * Maps grid direction to a spawn heading: +x gives 0, -x gives 0.5, -y gives 0.75, otherwise
	 * 0.25.
	 */
	private float preferredHeading(){
		if( dirX > 0 ) return 0f;
		if( dirX < 0 ) return .5f;
		if ( dirY < 0 ) return .75f;
		return .25f;
	}
	
	/**
	 * Snaps the walker to the current waypoint at height 0 and faces it toward the next one, so
	 * pathIndex must not be the last point.
	 */
	private void aimAtNextWaypoint(){
		position.set(targetX, 0, targetY);
		float nextX = paths[pathId][2 * pathIndex + 2 + 0];
		float nextY = paths[pathId][2 * pathIndex + 2 + 1];
		heading = .25f - MathTables.angleOf(nextX - targetX, nextY - targetY);
	}
	
	public Walker(int kind){
		this.kind = kind;
		switch( this.kind ) {
			case 0:
				nextSpawnPoint();
				float x = targetX;
				float y = targetY;
				heading = preferredHeading();
				float height = Terrain.heightAt(x, y);
				position.set(x, height, y);
				int id = 358;
				if( Terrain.random(2) == 0 ) id = 376;
				// findMesh is called without loading, so the mesh must have been preloaded or
				// model stays null.
				model = DajmGraphics.findMesh(id, 2, false);
				break;
			case 1:
				pathId = Terrain.random(paths.length);
				// (length - 2) >> 1 is the point count minus one, leaving room for the successor
				// that aimAtNextWaypoint reads.
				pathIndex = Terrain.random((paths[pathId].length - 2) >> 1);
				targetX = paths[pathId][2 * pathIndex + 0];
				targetY = paths[pathId][2 * pathIndex + 1];
				aimAtNextWaypoint();
				model = DajmGraphics.findMesh(364, 2, false);
				break;
			case 2:
				randomizeTarget();
				roll = 0f;
				position.x = targetX;
				position.y = 0f;
				position.z = targetY;
				model = DajmGraphics.findMesh(373, 2, false);
				break;
		}
		speed = 0f;
		elapsed = 0f;
	}
	
	private void randomizeTarget(){
		int r;
		// r above 15 (4 of 20 values) sends the target to a corner 800 beyond the world edge, with
		// its bits choosing the corner; e.g. extent 4000 gives -800 or 4800. Otherwise the
		// target lies at least 200 from each edge, which needs extent above 400.
		if( ( r = Terrain.random(20)) > 15 ){
			float distance = Terrain.extent * 0.5f + 800f;
			targetX = (r & 1) == 0 ? -distance : distance;
			targetY = (r & 2) == 0 ? -distance : distance;
			targetX += (Terrain.extent)/2;
			targetY += (Terrain.extent)/2;
		}else{
			targetX = Terrain.random((int) Terrain.extent - 400) + 200;
			targetY = Terrain.random((int) Terrain.extent - 400) + 200;
		}
	}
	
	/**
	 * Planar distance over x and z, with target y paired with z.
	 */
	private float targetDistanceSq(){
		float dx = targetX - position.x;
		float dy = targetY - position.z;
		if( Math.abs(dx) < .01f ) dx = 0f;
		if( Math.abs(dy) < .01f ) dy = 0f;
		return dx * dx + dy * dy;
	}
	
	// Places the target inside the current cell, offset by the combined current and previous direction.
	private void updateTargetFromCell(){
		// Each offset ranges from 20 to 60. For example, previous direction (0, 1) and current (1,
		// 0) give dx 1 and dy 1, so the target lies 60 and 20 units short of (gridX*800,
		// gridY*800).
		int dx = prevDirY + dirY;
		int dy = prevDirX + dirX;
		dx = Math.max(-1, dx);
		dy = Math.max(-1, dy);
		dx = Math.min(1, dx);
		dy = Math.min(1, dy);
		float offsetX = (2 + dx) * 20;
		float offsetY = (2 - dy) * 20;
		targetX = (gridX * 800) - offsetX;
		targetY = (gridY * 800) - offsetY;
	}
	
	private boolean isWalkable(int dx, int dy){
		// The grid is treated as square, with roads.length used for both axes.
		int gridSize = Terrain.roads.length;
		int nx = gridX + dx;
		int ny = gridY + dy;
		if( nx < 0 || ny < 0 || nx >= gridSize || ny >= gridSize )
			return false;
		return Terrain.roads[nx][ny];
	}
	
	private void chooseDirection(){
		// Starting from a random direction, each of the four is tried once in turn, skipping
		// U-turns and non-road neighbours. If none fits, the direction becomes (0, 0), which
		// advance answers with a respawn.
		int offset = Terrain.random(4);
		for( int i = 0; i < 4; ++i ){
			int dx = directions[offset * 2 + 0];
			int dy = directions[offset * 2 + 1];
			if( (dx == -dirX && dy == -dirY) || !isWalkable(dx, dy) ){
				offset = (offset + 1) & 3;
				continue;
			}
			prevDirX = dirX;
			prevDirY = dirY;
			dirX = dx;
			dirY = dy;
			return;
		}
		dirX = 0;
		dirY = 0;
	}
	
	private void advance(){
		switch( kind ){
			case 0:
				if (dirX == 0 && dirY == 0 ){
					nextSpawnPoint();
					position.x = targetX;
					position.z = targetY;
					heading = preferredHeading();
				}
				// Steps into the next cell, then picks the exit direction and the target inside
				// it.
				gridX += dirX;
				gridY += dirY;
				chooseDirection();
				updateTargetFromCell();
				break;
			case 1:
				float[] path = paths[pathId];
				pathIndex++;
				// A looping path jumps back to point 0 facing point 1. A non-looping path also
				// restarts at point 0, but the walker travels back to it.
				if( pathIndex >= path.length >> 1 ){
					pathIndex = 0;
					if( pathLoops[pathId] ){
						targetX = path[pathIndex * 2 + 0];
						targetY = path[pathIndex * 2 + 1];
						aimAtNextWaypoint();
					}
				}
				targetX = path[pathIndex * 2 + 0];
				targetY = path[pathIndex * 2 + 1];
				break;
			case 2:
				randomizeTarget();
				break;
		}
	}
	
	/**
	 * Returns 0 for lengths under 1, so a walker on its target gets no turn instead of dividing by
	 * near zero.
	 */
	private static float inverseLength(float x, float y){
		if( Math.abs(x) < .01f ) x = 0f;
		if( Math.abs(y) < .01f ) y = 0f;
		float dist;
		if( (dist = x * x + y * y) < 1f ){
			return 0f;
		}
		return 1f / (float) Math.sqrt(dist);
	}
	
	public final void update(float dt){
		float distSq;
		// 6400 is 80² and 44100 is 210²: within 80 units the next target is chosen, and within 210
		// the near speed applies.
		if( (distSq = targetDistanceSq()) < 6400f ){
			advance();
		}
		float target = farSpeeds[kind];
		if( distSq < 44100f ) target = nearSpeeds[kind];
		// Each call closes fraction dt of the gap; for example, speed 0, target 140 and dt 0.1
		// give 14. A dt above 1 overshoots.
		speed -= (speed - target) * dt;
		float x = MathTables.cos(heading * 2f);
		float y = MathTables.sin(heading * 2f);
		float tx = targetX - position.x;
		float ty = targetY - position.z;
		float tinv = inverseLength(tx, ty);
		// Twice the cross product of the heading and the unit vector to the target, clamped to
		// -1..1. Its sign sets the turn direction.
		float diff = Math.max(-1f, Math.min(1f, ((x * (ty * tinv) - y * (tx * tinv)) * 2f)));
		heading += diff * dt * turnRates[kind];
		x = MathTables.cos(heading * 2f);
		y = MathTables.sin(heading * 2f);
		position.x += x * speed * dt;
		position.z += y * speed * dt;
		if( kind == 2 ){
			// Roll eases toward 0.2 times the turn by at most 0.2 per time unit.
			float roll_target = diff * .2f;
			float droll = roll_target - roll;
			float droll_frame = .2f * dt;
			if( Math.abs(droll) < droll_frame ){
				roll = roll_target;
			}else{
				roll += droll > 0 ? droll_frame : -droll_frame;
			}
		}
		position.y = Terrain.heightAt(position.x, position.z) * Terrain.heightScale;
		cellX = (int) (position.x / 800f);
		cellY = (int) (position.z / 800f);
	}
	
	public final void render(){
		model.resetTransform();
		model.translate(position.x, position.y + (kind == 2 ? 200f : 5f), position.z);
		model.rotate(heading - .25f, 0f, -1f, 0f);
		if(kind == 0 || kind == 2){
			float x = MathTables.cos(heading * 2f);
			float y = MathTables.sin(heading * 2f);
			// Sampled 15 units ahead, v is the height drop over that span. v - v³/3 begins the
			// arctangent series, and the result is divided by 2π to pitch the model.
			float height = Terrain.heightAt(position.x + 15f * x, position.z + 15f * y) * Terrain.heightScale;
			float v = (position.y - height) / 15f;
			float orientation = (float) (( v - v * v * v / 3 ) / (2 * Math.PI));
			model.rotate(orientation, 1f, 0f, 0f);
		}
		if( kind == 2 ){
			model.scale( .3f, .3f, .3f );
			model.rotate( roll, 0, 0, 1 );
		}
		model.render();
	}
	
	public final void advanceTime(float dt){
		heading -= dt;
		elapsed += dt;
	}
	
	public final void renderCaught(){
		// The offset from the player is captured once, on the first call, so the object then
		// follows the player.
		if( caughtOffset == null ){
			caughtOffset = new Vec3(position.sub(Stage3D.focusPos));
			caughtOffset.y += kind == 2 ? 200f : 5f ;
		}
		model.resetTransform();
		model.translate(Stage3D.focusPos.x, Stage3D.focusPos.y + 10 * elapsed, Stage3D.focusPos.z);
		// The object stays full size until elapsed reaches 2, then shrinks to 0 at 3 (0.5 at 2.5),
		// matching isFaded.
		float scale = 3 - elapsed;
		if( scale > 1 ) scale = 1;
		if( scale > .001f ){
			model.rotate( elapsed * 1.1f, 0f, 1f, 0f );
			model.translate(caughtOffset.x, caughtOffset.y, caughtOffset.z);
			if( kind == 2 ) scale *= .3f;
			model.scale( scale, scale, scale);
			model.rotate(heading - .25f, 0f, -1f, 0f);
			model.render();
		}
	}
	
	public final boolean isFaded(){
		if( elapsed > 3f ) return true;
		return false;
	}
	
	public final boolean tryCollect(){
		float dist = Vec3.distance(position, Stage3D.focusPos);
		// Kind 2 is collectable only from stage level 5 on; anything else within 90 units of the
		// focus scores 50.
		if( kind == 2 && Stage3D.stageLevel < 5 ) return false;
		if( dist < 90f ){
			Game.points += 50;
			return true;
		}
		return false;
	}
	
	// Each entry holds four ints: grid x, grid y, direction x, direction y.
	public static void buildSpawnTable(){
		// Border cells are scanned without the corners, each with an inward direction; for
		// example, a road at roads[3][0] adds (3, 0, 0, 1). The table must end up non-empty before
		// kind 0 walkers are built.
		spawnCursor = 0;
		int size = Terrain.roads.length;
		Vector temp = new Vector(100);
		for (int s = 1; s < size - 1; ++s ){
			if( Terrain.roads[s][0] ){
				temp.addElement(new Integer(s));
				temp.addElement(new Integer(0));
				temp.addElement(new Integer(0));
				temp.addElement(new Integer(1));
			}
			if( Terrain.roads[0][s] ){
				temp.addElement(new Integer(0));
				temp.addElement(new Integer(s));
				temp.addElement(new Integer(1));
				temp.addElement(new Integer(0));
			}
			if( Terrain.roads[s][size - 1] ){
				temp.addElement(new Integer(s));
				temp.addElement(new Integer(size - 1));
				temp.addElement(new Integer(0));
				temp.addElement(new Integer(-1));
			}
			if( Terrain.roads[size - 1][s] ){
				temp.addElement(new Integer(size - 1));
				temp.addElement(new Integer(s));
				temp.addElement(new Integer(-1));
				temp.addElement(new Integer(0));
			}
		}
		spawnTable = new int[temp.size()];
		for( int i = 0; i < temp.size(); ++i )
			spawnTable[i] = ((Integer) temp.elementAt(i)).intValue();
	}
	
	/**
	 * Each path is a flat array of x, y pairs, and loops holds one flag per path in the same
	 * order.
	 */
	public static void setPaths(Vector pathVector, boolean[] loops){
		pathLoops = loops;
		int s;
		paths = new float[s = pathVector.size()][];
		for (int i = 0; i < s; ++i )
			paths[i] = (float[]) pathVector.elementAt(i);
	}
	
	/**
	 * Hands out entries round-robin through a cursor shared by all walkers, wrapping to 0 after
	 * the last entry.
	 */
	private void nextSpawnPoint(){
		int step = spawnCursor * 4;
		int n = ++spawnCursor;
		if( n >= spawnTable.length >> 2 ) spawnCursor = 0;
		gridX = spawnTable[step++];
		gridY = spawnTable[step++];
		dirX = spawnTable[step++];
		dirY = spawnTable[step];
		updateTargetFromCell();
	}
}
