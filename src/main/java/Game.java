/*
 * Runs one round of the tornado game through static state shared with Stage3D, Player, Terrain and
 * the walkers and boids. selectRound sets the mode and level and marks a round to be loaded, and
 * begin then builds it: the terrain, the target count, the player's lives, the chasers and the
 * music. tick drives a timer through the waiting states and calls play while the round is in
 * progress. play moves the storm, swallows objects within reach, scores them and decides the end.
 * paint draws the nearby tiles, the HUD and the state's panel, and binds the pause soft key.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A round of play. States: 0 a round is to be loaded, 3 get ready, 1 playing, 6 playing with the
 * last career target left, 4 the result, 2 over. Modes: 0 career, 1 arcade, 2 tutorial, 3 test
 * level, 4 played like arcade.
 */
public final class Game {
	public static int state;
	public static int mode;
	// The difficulty setting (0 easy, 1 normal, 2 hard), saved by DCWind3D.
	public static int difficultySetting = 1;
	public static int points;
	// Index into GameTables' speed, jump and drag tables.
	public static int difficulty;
	public static boolean musicOn;
	public static boolean testMode = false;
	public static TextPanel infoPanel;
	// The chasers stand still and do no harm.
	public static boolean frozen;
	public static boolean hidden;

	private static int level;
	private static float timer;
	private static float spawnTimer;
	private static boolean won;
	private static int targetsLeft;
	private static int lives;
	private static Vector walkers = new Vector();
	private static Vector boids = new Vector();

	public static boolean isLastTarget() {
		return state == 6;
	}

	public static void selectRound(int mode, int level) {
		Game.mode = mode;
		Game.level = level;
		state = 0;
	}

	// Loads a new round when one is to be loaded, otherwise resumes.
	public static void begin() {
		// The speed, jump and drag tables are indexed at twice the setting, so hard (2) uses index
		// 4.
		difficulty = difficultySetting * 2;
		// A round that is already loaded is resumed as it stands, so returning from the pause menu
		// does not rebuild the terrain or reset the score.
		if (state != 0) {
			musicOn = true;
			return;
		}
		// A negative career level means the furthest level reached, capped at the last one:
		// progress 7 with 5 levels gives level 4.
		if (mode == 0 && level < 0)
			level = Math.min(SettingsStore.progress, Terrain.levelCount() - 1);
		if (level < 0)
			level = 0;
		frozen = mode == 2;
		hidden = mode == 2;
		points = 0;
		DajmGraphics.setFogColor(10534088);
		// Meshes 1 and 2 go in front of every item mesh so that all of them are preloaded in one
		// call.
		int[] ids = new int[GameTables.itemIds.length + 2];
		ids[0] = 1;
		ids[1] = 2;
		System.arraycopy(GameTables.itemIds, 0, ids, 2, GameTables.itemIds.length);
		DajmGraphics.preloadMeshes(ids, 0);
		DajmGraphics.preloadMeshes(new int[]{352, 353, 354, 355, 356, 357, 358, 364, 365, 373, 376, 385, 386}, 2);
		Terrain.load(level);
		// Only targets (type 0) of the player's active group are counted, and in career a round is
		// won when this count reaches zero.
		targetsLeft = 0;
		for (int x = 0; x < Terrain.size; ++x)
			for (int z = 0; z < Terrain.size; ++z)
				for (int i = 0; i < Terrain.grids[x][z].objects.size(); ++i) {
					Drawable d = (Drawable)Terrain.grids[x][z].objects.elementAt(i);
					if (d.type == 0 && d.group == Player.activeGroup)
						targetsLeft++;
				}
		Player.lives = lives = 3;
		Player.reserve = 40.0F;
		Player.health = 100.0F;
		Player.respawnTimer = 0.0F;
		Player.targets = new Vector();
		Vec3 start = new Vec3(Terrain.startX, Terrain.heightAt(Terrain.startX, Terrain.startZ) * Terrain.heightScale, Terrain.startZ);
		Stage3D.start(start);
		// In career a level's number caps how far the storm can grow, never above 5; the other
		// modes always allow 5.
		Stage3D.maxStageIndex = mode == 0 ? Math.min(GameTables.levelNumbers[level], 5) : 5;
		Walker.buildSpawnTable();
		Walker.setPaths(Terrain.paths, Terrain.pathLoops);
		walkers.removeAllElements();
		for (int kind = 0; kind < 3; ++kind)
			for (int i = 0; i < Terrain.counts[kind]; ++i)
				walkers.addElement(new Walker(kind));
		boids.removeAllElements();
		// Each boid position is drawn again until it lies at least 2000 units from the start, so
		// no flock begins on top of the player.
		for (int i = 0; i < Terrain.counts[3]; ++i) {
			Vec3 p;
			do {
				p = new Vec3(Terrain.random((int)Terrain.extent), start.y, Terrain.random((int)Terrain.extent));
			} while (Vec3.distance(p, start) < 2000.0F);
			boids.addElement(new Boid(p));
		}
		// A loop count of -1 makes this the round's music, which comes back after short sounds
		// end.
		Display2.playSound(mode == 0 && SettingsStore.hasProgress() ? 65539 : 65540, -1);
		musicOn = true;
		setState(3);
	}

	/**
	 * Each change of state restarts the timer that the waits in tick measure, and reaching state 2
	 * records the score.
	 */
	private static void setState(int s) {
		state = s;
		timer = 0.0F;
		if (s == 2)
			DCWind3D.updateScore(points);
	}

	public static void tick(int elapsed) {
		// Elapsed milliseconds become seconds: a 40 ms frame gives 0.04, and Display caps it at
		// 0.2.
		float dt = elapsed / 1000.0F;
		timer += dt;
		// Get ready lasts 2 s and the result 3 s unless a key press cuts them short.
		if (state == 3 && timer > 2.0F)
			setState(1);
		else if (state == 4 && timer > 3.0F)
			setState(2);
		else if (state == 1 || state == 6)
			play(dt);
	}

	private static void play(float dt) {
		Stage3D.update(dt, false);
		if (mode == 1)
			spawn(dt);
		// The pivot the tornado circles drifts, so the tornado travels.
		Vec3 pivot = Stage3D.cameraPos;
		// The drift moves the pivot 60 times its size each second.
		pivot.x += Stage3D.drift.x * 60.0F * dt;
		pivot.z += Stage3D.drift.z * 60.0F * dt;
		if (mode == 0 && SettingsStore.boundaryEnabled()) {
			// Pulled back toward the centre near the round boundary, as Stage3D does at the edges.
			Vec3 out = pivot.sub(new Vec3(Terrain.extent * 0.5F, pivot.y, Terrain.extent * 0.5F));
			// With a boundary radius of 1000 the pull starts at a distance of 800 from the centre;
			// at 900, over is 100 and the pivot is pushed back 150 units a second.
			float over = out.length() - (SettingsStore.boundaryRadius - 200.0F);
			if (over > 0.0F) {
				out.normalize();
				pivot.x -= out.x * over * dt * 1.5F;
				pivot.z -= out.z * over * dt * 1.5F;
			}
		}
		for (int x = 0; x < Terrain.size; ++x) {
			for (int z = 0; z < Terrain.size; ++z) {
				Grid grid = Terrain.grids[x][z];
				// The loop walks backwards because swallowed objects are removed at index i.
				for (int i = grid.objects.size() - 1; i >= 0; --i) {
					Drawable d = (Drawable)grid.objects.elementAt(i);
					d.distance = Vec3.distance(d.position, Stage3D.focusPos);
					// A power-up is lifted as the lightest, smallest item.
					int item = d.item > 100 ? 0 : d.item;
					// An object is swallowed when its weight is at most the stage level plus one
					// and it lies within reach. At stage 2 an item of radius 3 is caught inside 50
					// + 50 + 30 = 130 units.
					if (GameTables.itemWeights[item] <= Stage3D.stageLevel + 1
							&& d.distance < 50.0F + 25.0F * Stage3D.stageLevel + 10.0F * GameTables.itemRadii[item]) {
						d.collected = true;
						// Removing the object from both lists stops the tile drawing it, because
						// Stage3D now carries it.
						grid.objects.removeElementAt(i);
						grid.renderables.removeElement(d);
						Stage3D.swallow(d);
						if (d.item > 100)
							powerUp(d.item);
						else
							points += (int)(GameTables.itemValues[d.item] * 10.0F);
						if (d.type == 0 && d.group == Player.activeGroup)
							targetsLeft--;
					}
				}
			}
		}
		// Walkers are also walked backwards, since the collected ones are removed and handed to
		// Stage3D as effects.
		for (int i = walkers.size() - 1; i >= 0; --i) {
			Walker w = (Walker)walkers.elementAt(i);
			w.update(dt);
			if (w.tryCollect()) {
				walkers.removeElementAt(i);
				Stage3D.addEffect(w);
			}
		}
		for (int i = 0; i < boids.size(); ++i)
			((Boid)boids.elementAt(i)).update(dt, boids);
		if (Player.respawnTimer > 0.0F)
			Player.respawnTimer -= dt;
		// A lost life shows as Player.lives dropping below the cached count, and each loss starts
		// a 3 s respawn.
		if (Player.lives < lives) {
			lives = Player.lives;
			Player.respawnTimer = 3.0F;
		}
		// Health is checked first, so losing wins over winning in the same tick. Outside career a
		// round is won at stage 5, or at stage 2 in the tutorial.
		if (Player.health <= 0.0F)
			end(false);
		else if (mode == 0 ? targetsLeft <= 0 : Stage3D.stageLevel >= (mode == 2 ? 2 : 5))
			end(true);
		else if (mode == 0 && targetsLeft == 1 && state == 1) {
			// This happens only from state 1, so the last-target music starts once.
			state = 6;
			Display2.playSound(65541, -1);
		}
	}

	// Arcade: an object is due spawnRate times a second and appears with spawnChance 300 units off
	// the storm; its kind is drawn from the chanceTable rows whose points the round has reached.
	private static void spawn(float dt) {
		// The timer builds up rate times seconds: a rate of 0.5 makes one spawn due every 2 s, and
		// at most one is handled each tick.
		spawnTimer += dt * Stage3D.spawnRate;
		if (spawnTimer < 1.0F)
			return;
		spawnTimer -= 1.0F;
		if (Terrain.randomFloat() >= Stage3D.spawnChance)
			return;
		// Rows are counted while their point threshold has been reached, and the kind is drawn
		// from those first rows only.
		int rows = 0;
		while (rows < GameTables.chanceTable.length && GameTables.chanceTable[rows][0] <= points)
			rows++;
		float a = Terrain.randomFloat() * 6.2831855F;
		// Clamping to the map keeps the tile index below valid: tiles are 800 units wide.
		float x = Math.min(Math.max(Stage3D.focusPos.x + (float)Math.cos(a) * 300.0F, 0.0F), Terrain.extent - 1.0F);
		float z = Math.min(Math.max(Stage3D.focusPos.z + (float)Math.sin(a) * 300.0F, 0.0F), Terrain.extent - 1.0F);
		Drawable d = new Drawable(GameTables.chanceTable[Terrain.random(rows)][1], 1, x, z);
		Grid grid = Terrain.grids[(int)(x / 800.0F)][(int)(z / 800.0F)];
		grid.objects.addElement(d);
		grid.addRenderable(d);
	}

	// Power-ups 101-105 start Stage3D's parts in the order it declares them (boost, invulnerability
	// and slow timers for 10 s, an orbit item, the drops), 106 the first again.
	private static void powerUp(int kind) {
		// The kind counts from 101 in steps of five: 104 adds an orbit item and 106 starts the
		// boost again.
		switch ((kind - 101) % 5) {
			case 0:
				Stage3D.boostTimer = 10.0F;
				break;
			case 1:
				Stage3D.invulnTimer = 10.0F;
				break;
			case 2:
				Stage3D.slowTimer = 10.0F;
				break;
			case 3:
				Stage3D.orbitCount++;
				break;
			default:
				Stage3D.triggerCombo();
		}
	}

	private static void end(boolean win) {
		won = win;
		// Only a career win advances the saved progress.
		if (win && mode == 0)
			SettingsStore.levelWon(level);
		Display2.stopSound();
		setState(4);
	}

	public static void handleKey(int key, int type) {
		if (state == 1 || state == 6) {
			// The pause soft key: DCWind3D's pause menu stops the music.
			if (type == 3 && key == 9)
				musicOn = false;
			Stage3D.onKey(key, type);
		} else if (state == 3 && type == 0) {
			setState(1);
		} else if (state == 4 && type == 0) {
			setState(2);
		}
	}

	public static void paint(Graphics g) {
		int w = Display2.width();
		int h = Display2.height();
		g.setColor(DajmGraphics.getFogColor());
		g.fillRect(0, 0, w, h);
		if (state == 0)
			return;
		Vec3 f = Stage3D.focusPos;
		// The camera rises and backs off as the storm grows: at stage 2 it sits 380 above the
		// focus and 570 behind it in z.
		float up = 300.0F + 40.0F * Stage3D.stageLevel;
		float ex = Stage3D.cameraPos.x;
		float ey = f.y + up;
		float ez = Stage3D.cameraPos.z + up * 1.5F;
		DajmGraphics.setCameraFrame(ex, ey, ez, f.x - ex, f.y - ey, f.z - ez, 0.0F, 1.0F, 0.0F);
		DajmGraphics.beginClearedFrame(g);
		// Only the 5 by 5 block of tiles around the focus tile is drawn, clipped at the map's
		// edges.
		int tx = (int)(f.x / 800.0F);
		int tz = (int)(f.z / 800.0F);
		for (int x = Math.max(tx - 2, 0); x <= Math.min(tx + 2, Terrain.size - 1); ++x)
			for (int z = Math.max(tz - 2, 0); z <= Math.min(tz + 2, Terrain.size - 1); ++z)
				Terrain.grids[x][z].render();
		for (int i = 0; i < walkers.size(); ++i)
			((Walker)walkers.elementAt(i)).render();
		for (int i = 0; i < boids.size(); ++i)
			((Boid)boids.elementAt(i)).render();
		Stage3D.render();
		DajmGraphics.endFrame(g);

		Stage3D.paintHud(g);
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		g.setFont(font);
		int lh = font.getHeight();
		label(g, Display2.text(407) + " " + points, 4, 4);
		label(g, Display2.text(409) + " " + Player.lives, 4, 4 + lh);
		// The reserve of the life in play, then the health once the lives are gone.
		int bar = Player.lives > 0 ? (int)(Player.reserve * 60.0F / 40.0F) : (int)(Player.health * 60.0F / 100.0F);
		g.setColor(0);
		g.fillRect(4, 6 + 2 * lh, 62, 6);
		g.setColor(Player.lives > 0 ? 16763904 : 16711680);
		g.fillRect(5, 7 + 2 * lh, Math.max(bar, 0), 4);
		if (mode == 0)
			label(g, Display2.text(408) + " " + targetsLeft, 4, 14 + 2 * lh);

		String panel = null;
		if (state == 3) {
			panel = Display2.text(400) + "\n" + Display2.text(Terrain.nameId) + "\n"
					+ (mode == 0 ? Display2.text(401) + " " + targetsLeft : Display2.text(mode == 2 ? 403 : 402));
		} else if (state == 4 || state == 2) {
			panel = Display2.text(won ? 405 : 406) + "\n" + Display2.text(407) + " " + points + "\n"
					+ Display2.text(410) + " " + Terrain.cleared;
		}
		if (panel != null) {
			// The panel text is split at each line break and centred vertically on a black box.
			Vector lines = new Vector();
			int start = 0;
			int end;
			while ((end = panel.indexOf('\n', start)) >= 0) {
				lines.addElement(panel.substring(start, end));
				start = end + 1;
			}
			lines.addElement(panel.substring(start));
			int top = (h - lines.size() * lh) >> 1;
			g.setColor(0);
			g.fillRect(8, top - 6, w - 16, lines.size() * lh + 12);
			g.setColor(16777215);
			for (int i = 0; i < lines.size(); ++i)
				g.drawString((String)lines.elementAt(i), w >> 1, top + i * lh, Graphics.TOP | Graphics.HCENTER);
		}
		// The right soft key is bound to command 9, the pause, only while playing.
		Display2.drawSoftKeys(g, -1, state == 1 || state == 6 ? 9 : -1);
	}

	private static void label(Graphics g, String s, int x, int y) {
		g.setColor(0);
		g.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
		g.setColor(16777215);
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
