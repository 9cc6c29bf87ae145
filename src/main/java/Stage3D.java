/*
 * Keeps the whole 3D stage as static state and steps and draws it. The state covers a camera
 * centre that the focus point circles, a chain of track nodes that grows or shrinks with progress,
 * 24 rising triangle particles, a ribbon trail, lists of swallowed drawables and effects, and an
 * arrow pointing at the nearest target. start() must run first, since its first call allocates the
 * meshes and buffers that everything else indexes. After that, update() moves the simulation in
 * fixed 33 ms step() calls and moves the stage level from progress. render() and paintHud() only
 * read the results.
 */
import com.mascotcapsule.micro3d.v3.Effect3D;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Stage3D {
    /**
     * One mesh per track node; renderWalls hands them out from the last node backwards. Index 0 is
     * a copy of mesh 2 and the rest are copies of mesh 1, so the tail node gets the distinct one.
     */
    public static MeshCache[] wallModels = new MeshCache[7];
    /**
     * Index 1 is used when Game.isLastTarget() is true and index 0 otherwise; each arrow has a
     * matching marker.
     */
    private static MeshCache[] arrowModels;
    private static MeshCache[] markerModels;
    /**
     * Six copies used in pairs, a base and a top part, for the orbiting items; this is why update
     * clamps orbitCount to 3.
     */
    private static MeshCache[] effectModels;
    /**
     * Centre the focus point swings around; focusPos sits cameraDistance away from it along yaw.
     */
    public static Vec3 cameraPos;
    public static Vec3 focusPos;
    /**
     * Grows sideways to heading by dt*0.5 per update and is renormalised whenever its length
     * passes 1.
     */
    public static Vec3 drift;
    /**
     * Eases toward maxDistance at 20 units per second from either side and never overshoots it.
     */
    public static float cameraDistance;
    public static float maxDistance;
    /**
     * Radians; starts at pi/2 and changes by the same step as heading, so the two stay in step
     * except when setReversed adds pi.
     */
    public static float yaw;
    public static float swingRate;
    public static float heading;
    /**
     * Ranges 0 to 5; growTrack and shrinkTrack derive it from the track node count and set the
     * tuning values below from it.
     */
    public static int stageLevel;
    /**
     * Progress is capped at scoreThresholds[maxStageIndex], and the HUD draws bars only up to this
     * level.
     */
    public static int maxStageIndex;
    public static float spawnRate;
    public static float spawnChance;
    public static float animPhase;
    public static float elapsedTime;
    public static TrackNode trackHead;
    /**
     * Gains 500 per simulated second and is passed to the track head's update.
     */
    private static int tickMillis;
    public static boolean reversed;
    public static Vector swallowed;
    public static Vector effects;
    /**
     * Per-drop height; a value of 0 or below marks the drop as inactive and free to respawn.
     */
    private static float[] dropY;
    private static short[] dropAngle;
    private static float[] dropSpeed;
    /**
     * 24 drops times 3 vertices times 3 coordinates gives 216; colors hold 72 entries cycled from
     * palette.
     */
    private static int[] dropVertices;
    private static int[] dropColors;
    /**
     * Ring of 20 sampled trail positions with the cosine and sine of heading at each sample; index
     * 0 is the newest.
     */
    private static Vec3[] trailPoints;
    private static float[] trailCos;
    private static float[] trailSin;
    private static float trailTimer;
    /**
     * initTrailBuffers overwrites this before first use.
     */
    private static float trailInterval = 0.3F;
    public static Effect3D effect3D;
    /**
     * 19 ribbon quads times 4 vertices times 3 coordinates gives 228, with one color per quad.
     */
    private static int[] ribbonVertices;
    private static int[] ribbonColors;
    /**
     * Time not yet consumed by fixed steps; it ends at 0 or below after each update, so the
     * overshoot is paid back on the next call.
     */
    private static float updateAccum;
    public static float progress;
    public static int cameraMode = 1;
    public static float boostTimer;
    public static float scoreBonus;
    public static float invulnTimer;
    /**
     * In mode 1 it is kept within 1 to 1.5 and scales both the swing speed and the trail sampling
     * clock.
     */
    public static float speedScale;
    public static float slowTimer;
    public static float rotationAngle;
    public static int orbitCount; // Number of orbiting items
    public static float shakeTimer;
    public static float chainTimer;
    public static int comboScore;
    public static int liveDrops;
    public static final int[] palette = {3945259, 10589577, 8880244, 7367263, 11443338, 11774350, 9403497, 3814955,
            13223356, 12170399, 13416027, 11638863};

    /**
     * The first call loads meshes and buffers, guarded by effectModels being null; every call
     * resets camera, timers, track and particles to the start position. effectModels is assigned
     * only after loadWallModels returns, so a failure there leaves the guard open for a retry.
     */
    public static void start(Vec3 startPos) {
        try {
            if (effectModels == null) {
                loadWallModels();
                effectModels = new MeshCache[6];
                for (int i = 0; i < 6; i++) {
                    effectModels[i] = DajmGraphics.findMesh(1, 0, false).copy();
                }
                initMarkerModels();
                initDropBuffers();
                initTrailBuffers();
            }
            updateAccum = 0.0F;
            Stage3D.cameraPos = new Vec3(startPos);
            Stage3D.focusPos = new Vec3(startPos);
            Stage3D.drift = new Vec3();
            Stage3D.swallowed = new Vector();
            Stage3D.effects = new Vector();
            Stage3D.maxDistance = 100.0F;
            Stage3D.cameraDistance = 50.0F;
            Stage3D.swingRate = 0.4F;
            Stage3D.reversed = false;
            cameraMode = 1;
            boostTimer = 0.0F;
            invulnTimer = 0.0F;
            speedScale = 1.0F;
            slowTimer = 0.0F;
            orbitCount = 0;
            Stage3D.progress = 0.0F;
            Stage3D.stageLevel = 0;
            Stage3D.yaw = 1.5707964F;
            Stage3D.heading = 1.5707964F;
            // A fresh head plus the one node growTrack appends gives two nodes, so stageLevel
            // comes out as min(2 - 2, 5) = 0.
            trackHead = new TrackNode();
            trackHead.position = new Vec3(Stage3D.cameraPos);
            growTrack();
            // With every trail sample at the start point, the first ribbon collapses to a line
            // instead of stretching back to stale positions.
            for (int i = 0; i < 20; i++) {
                trailPoints[i] = new Vec3(startPos);
                trailCos[i] = 0.0F;
                trailSin[i] = 0.0F;
            }
            chainTimer = 0.0F;
            comboScore = 0;
            liveDrops = 0;
            // -10 marks each drop inactive; the angle is an index into the 1024-entry wrapped sine
            // table used in buildDrops.
            for (int i = 0; i < 24; i++) {
                dropY[i] = -10.0F;
                dropAngle[i] = (short) Terrain.random(1024);
                dropSpeed[i] = 25.0F + 25.0F * Terrain.randomFloat();
            }
        } catch (Throwable ex) {
            // Any failure during setup is only printed, leaving whatever state was already
            // assigned.
            ex.printStackTrace();
        }
    }

    private static void initMarkerModels() {
        arrowModels = new MeshCache[2];
        markerModels = new MeshCache[2];
        markerModels[0] = DajmGraphics.findMesh(365, 2, false);
        markerModels[1] = DajmGraphics.findMesh(386, 2, false);
        arrowModels[0] = DajmGraphics.findMesh(352, 2, false);
        arrowModels[1] = DajmGraphics.findMesh(385, 2, false);
    }

    /**
     * Colors are fixed once here; only the vertex array is rewritten each frame.
     */
    private static void initDropBuffers() {
        dropY = new float[24];
        dropAngle = new short[24];
        dropSpeed = new float[24];
        dropVertices = new int[216];
        dropColors = new int[72];
        for (int i = 0; i < dropColors.length; i++) {
            dropColors[i] = palette[i % palette.length];
        }
    }

    private static void initTrailBuffers() {
        trailInterval = 0.20833333F;
        trailTimer = trailInterval;
        trailPoints = new Vec3[20];
        trailCos = new float[20];
        trailSin = new float[20];
        ribbonVertices = new int[228];
        ribbonColors = new int[19];
        effect3D = new Effect3D(null, 0, true, null);
        for (int i = 0; i < 19; i++) {
            ribbonColors[i] = 15591363;
        }
    }

    private static void loadWallModels() {
        wallModels[0] = DajmGraphics.findMesh(2, 0, false).copy();
        for (int i = 1; i < wallModels.length; i++) {
            wallModels[i] = DajmGraphics.findMesh(1, 0, false).copy();
        }
    }

    /**
     * Adds one node while the chain has fewer than 7, matching the 7 wall models. It walks to the
     * first hidden node, or to the last node if none is hidden, and either reveals that node or
     * appends after it. For example, at stageLevel 3 the tuning gives swingRate 0.66, maxDistance
     * 105, spawnRate 1.5 and spawnChance 0.8.
     */
    private static void growTrack() {
        TrackNode node;
        if (trackHead.count() < 7) {
            node = trackHead;
            while (node.next != null) {
                if (node.hidden) {
                    break;
                }
                node = node.next;
            }
            if (node.hidden) {
                node.hidden = false;
            } else {
                node.next = new TrackNode(node);
            }
            Stage3D.stageLevel = Math.min(trackHead.count() - 2, 5);
            Stage3D.swingRate = 0.6F + 0.02F * Stage3D.stageLevel;
            Stage3D.maxDistance = 60.0F + 15.0F * Stage3D.stageLevel;
            Stage3D.spawnRate = 0.6F + 0.3F * Stage3D.stageLevel;
            Stage3D.spawnChance = 0.2F + 0.2F * Stage3D.stageLevel;
        }
    }

    /**
     * Walks to the last visible node, the one whose successor is hidden or absent, and hides it.
     * The head is never hidden, so the chain stays at least two nodes long. Unlike growTrack, the
     * level is taken from count minus 3, floored at 0.
     */
    private static void shrinkTrack() {
        TrackNode node;
        if (trackHead.count() > 2) {
            node = trackHead;
            while (node.next != null) {
                if (node.next.hidden) {
                    break;
                }
                node = node.next;
            }
            if (node != trackHead) {
                node.hidden = true;
            }
            Stage3D.stageLevel = Math.max(trackHead.count() - 3, 0);
            Stage3D.swingRate = 0.6F + 0.02F * Stage3D.stageLevel;
            Stage3D.maxDistance = 60.0F + 15.0F * Stage3D.stageLevel;
            Stage3D.spawnRate = 0.6F + 0.3F * Stage3D.stageLevel;
            Stage3D.spawnChance = 0.2F + 0.2F * Stage3D.stageLevel;
        }
    }

    /**
     * Runs steps preview updates of 0.01 s each, forcing progress to the next threshold before
     * every one so that the track grows. Preview steps skip the swing and the trail. Since a fixed
     * step is 0.033 s, a step runs only when the accumulator goes positive. Starting from 0, the
     * accumulator goes 0.01 (step) to -0.023, -0.013, -0.003, then 0.007 (step), so about one step
     * per three or four calls.
     */
    public static void advanceFrames(int steps) {
        Stage3D.maxStageIndex = 5;
        for (int i = 0; i < steps; i++) {
            progress = stageLevel + 1 < GameTables.scoreThresholds.length ? GameTables.scoreThresholds[stageLevel + 1] : GameTables.scoreThresholds[GameTables.scoreThresholds.length - 1];
            update(0.01F, true);
        }
    }

    /**
     * Only game action 53 is handled: press value 0 sets reversed, 1 clears it, and other values
     * do nothing.
     */
    public static void onKey(int key, int press) {
        if (Display2.gameAction(key) == 53) {
            if (press == 0) {
                setReversed(true);
            } else if (press == 1) {
                setReversed(false);
            }
        }
    }

    /**
     * Either way, the centre moves to its mirror image across the focus point and yaw turns by pi.
     * The new focus is cameraPos + 2d*dir - d*dir, which is the old focus, so the focus stays put
     * while step starts swinging the other way. The centre's y is forced to 0.
     */
    public static void setReversed(boolean value) {
        if (reversed != value) {
            reversed = value;
            if (reversed) {
                Stage3D.cameraPos.set(cameraPos.x + (float) Math.cos(Stage3D.yaw) * cameraDistance * 2.0F, 0.0F,
                        cameraPos.z + (float) Math.sin(Stage3D.yaw) * cameraDistance * 2.0F);
                Stage3D.yaw = (float) (Stage3D.yaw + Math.PI);
                Stage3D.elapsedTime = 0.0F;
            } else {
                Stage3D.cameraPos.set(cameraPos.x + (float) Math.cos(Stage3D.yaw) * cameraDistance * 2.0F, 0.0F,
                        cameraPos.z + (float) Math.sin(Stage3D.yaw) * cameraDistance * 2.0F);
                Stage3D.yaw = (float) (Stage3D.yaw + Math.PI);
                Stage3D.elapsedTime = 0.0F;
            }
        }
    }

    /**
     * Blends from 23*stageLevel at phase 0 to 20*stageLevel at phase 1. At level 2 and phase 0.5
     * it gives 0.0625*46 + 0.125*40 = 7.875.
     */
    private static float easeCurve(float phase) {
        return (1.0F - phase) * (1.0F - phase) * (1.0F - phase) * (1.0F - phase) * (23 * Stage3D.stageLevel)
                + phase * phase * phase * (20 * Stage3D.stageLevel);
    }

    /**
     * Clamps value to 0.4..0.6, then scales by 1629 and dt. With dt 0.033, the angle advance per
     * step runs from 21 up to 32 table units.
     */
    private static short dropStep(float value, float scale) {
        return (short) (1629.0F * Math.min(Math.max(value, 0.4F), 0.6F) * scale);
    }

    /**
     * Maps a height onto 0..1 of the drop column, which is 62 units per stage level. At stage 0
     * the divisor is 0, so any positive height gives Infinity, which clamps to 1.
     */
    private static float normalizeDistance(float distance) {
        return Math.max(Math.min(distance / (62.0F * Stage3D.stageLevel), 1.0F), 0.0F);
    }

    /**
     * Each call runs whole 33 ms steps, then does the per-frame work with the real dt: border
     * push-back, drift, progress limits, at most one stage change, and pruning finished objects
     * and effects. Exceptions are swallowed, so a failure skips the rest of that frame.
     */
    public static void update(float dt, boolean preview) {
        int checkpointMin;
        int checkpointMax;
        try {
            // simulation runs in fixed 33 ms steps
            updateAccum += dt;
            // The loop runs while time is positive, so it overshoots; dt 0.05 gives two steps,
            // 0.05 to 0.017 to -0.016, and the -0.016 carries over.
            while (updateAccum > 0.0F) {
                Stage3D.step(0.033F, preview);
                updateAccum -= 0.033F;
            }
            // push the camera back from the terrain border
            if (Stage3D.cameraPos.x < 200.0F) {
                // Moves 1.5*dt of the gap back toward the 200-unit margin each frame; x = 150 with
                // dt 0.1 gains 7.5.
                Stage3D.cameraPos.x = Stage3D.cameraPos.x + (200.0F - Stage3D.cameraPos.x) * dt * 1.5F;
            }
            if (Stage3D.cameraPos.z < 200.0F) {
                Stage3D.cameraPos.z = Stage3D.cameraPos.z + (200.0F - Stage3D.cameraPos.z) * dt * 1.5F;
            }
            if (Stage3D.cameraPos.x > Terrain.extent - 200.0F) {
                Stage3D.cameraPos.x = Stage3D.cameraPos.x
                        - (200.0F - (Terrain.extent - Stage3D.cameraPos.x)) * dt * 1.5F;
            }
            if (Stage3D.cameraPos.z > Terrain.extent - 200.0F) {
                Stage3D.cameraPos.z = Stage3D.cameraPos.z
                        - (200.0F - (Terrain.extent - Stage3D.cameraPos.z)) * dt * 1.5F;
            }
            Stage3D.elapsedTime += dt;
            Stage3D.drift = Stage3D.drift.add(new Vec3(
                    (float) Math.cos(Stage3D.heading + 1.5707963267948966), 0.0F,
                    (float) Math.sin(Stage3D.heading + 1.5707963267948966)).scale(dt * 0.5F));
            if (Stage3D.drift.length() > 1.0F) {
                Stage3D.drift.normalize();
            }
            if (Stage3D.progress < 0.0F) {
                Stage3D.progress = 0.0F;
            }
            if (Stage3D.progress > GameTables.scoreThresholds[5]) {
                Stage3D.progress = GameTables.scoreThresholds[5];
            }
            // Both caps apply, so progress never passes scoreThresholds[5] or the threshold at
            // maxStageIndex.
            Stage3D.progress = Math.min(Stage3D.progress, GameTables.scoreThresholds[Stage3D.maxStageIndex]);
            checkpointMin = Stage3D.stageLevel > 0 ? GameTables.scoreThresholds[Stage3D.stageLevel - 1] : 0;
            checkpointMax = GameTables.scoreThresholds[Stage3D.stageLevel];
            // Falling below the previous threshold removes a node, and reaching the current
            // threshold adds one; only one change happens per update, so a large jump takes
            // several frames.
            if (Stage3D.progress < checkpointMin && Stage3D.stageLevel > 0) {
                shrinkTrack();
            }
            if (Stage3D.progress >= checkpointMax && Stage3D.stageLevel <= Stage3D.maxStageIndex) {
                growTrack();
            }
            // A finished object plays a sound, is removed and reported to Terrain; i is stepped
            // back so the element shifted into slot i is not skipped.
            for (int i = 0; i < Stage3D.swallowed.size(); i++) {
                Drawable object;
                if ((object = (Drawable) swallowed.elementAt(i)) != null) {
                    object.update(dt);
                    if (object.isDone()) {
                        Display2.playSound(65542, 1);
                        swallowed.removeElement(object);
                        i--;
                        Terrain.objectCleared();
                    }
                }
            }
            for (int i = 0; i < Stage3D.effects.size(); i++) {
                Walker effect;
                if ((effect = (Walker) Stage3D.effects.elementAt(i)) != null) {
                    effect.advanceTime(dt);
                    if (effect.isFaded()) {
                        // The post-decrement removes slot i and then rechecks that same index on
                        // the next pass.
                        Stage3D.effects.removeElementAt(i--);
                    }
                }
            }
            // The power-up timers run only in mode 1. Once boostTimer runs out it resets
            // cameraMode to 1, and speedScale drifts up while slowTimer is active and back toward
            // 1 otherwise.
            if (Game.mode == 1) {
                boostTimer -= dt;
                if (boostTimer < 0.0F) {
                    cameraMode = 1;
                    boostTimer = 0.0F;
                }
                if (invulnTimer > 0.0F) {
                    invulnTimer -= dt;
                }
                if (slowTimer > 0.0F) {
                    slowTimer -= dt;
                    speedScale += dt * 0.3F;
                } else {
                    speedScale -= dt * 0.3F;
                }
                speedScale = Math.max(speedScale, 1.0F);
                speedScale = Math.min(speedScale, 1.5F);
                rotationAngle += dt * 2.0F;
                orbitCount = Math.min(orbitCount, 3);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Starts a one-second chain that updateCombo pays out as 8 drop spawns.
     */
    public static void triggerCombo() {
        chainTimer = 1.0F;
        comboScore = 8;
    }

    /**
     * Returns how many of the 8 units ran out since the last call, computed from the whole eighths
     * left on the timer. The first 33 ms step leaves 0.967, so 7 remain and 1 is returned. Once
     * chainTimer reaches 0 or below, the cast truncates toward zero, so the last payout empties
     * comboScore and calls stop paying.
     */
    private static int updateCombo(float dt) {
        int gained = 0;
        if (chainTimer > 0.0F) {
            chainTimer -= dt;
            int remaining = (int) (chainTimer * 8.0F);
            gained = comboScore - remaining;
            comboScore = remaining;
        }
        return gained;
    }

    /**
     * One fixed step: swing the focus, update the track, ease the distance, move and spawn drops,
     * sample the trail and advance animPhase. Preview skips only the swing and the trail sampling.
     */
    private static void step(float dt, boolean preview) {
        try {
            // With swingRate 0.6 and speedScale 1, each 33 ms step turns about 0.062 rad, roughly
            // 1.9 rad per second.
            float yawStep = dt * 3.1415927F * swingRate * speedScale;
            tickMillis = (int) (tickMillis + dt * 500.0F);
            if (!preview) {
                if (Stage3D.reversed) {
                    yawStep *= -1.0F;
                }
                Stage3D.yaw += yawStep;
                Stage3D.heading += yawStep;
                float nx;
                float nz;
                // The focus sits on the circle around cameraPos, 10 units above the terrain height
                // there; the track head is then pinned to it.
                Stage3D.focusPos.set(nx = Stage3D.cameraPos.x + (float) Math.cos(Stage3D.yaw) * Stage3D.cameraDistance, Terrain.heightAt(nx, nz = Stage3D.cameraPos.z + (float) Math.sin(Stage3D.yaw) * Stage3D.cameraDistance) * Terrain.heightScale + 10.0F, nz);
                Stage3D.trackHead.position.set(Stage3D.focusPos.x, Stage3D.focusPos.y, Stage3D.focusPos.z);
            }
            Stage3D.trackHead.update(dt, tickMillis);
            if (Stage3D.cameraDistance < maxDistance) {
                Stage3D.cameraDistance += dt * 20.0F;
                if (Stage3D.cameraDistance > maxDistance) {
                    Stage3D.cameraDistance = Stage3D.maxDistance;
                }
            }
            if (Stage3D.cameraDistance > maxDistance) {
                Stage3D.cameraDistance -= dt * 20.0F;
                if (Stage3D.cameraDistance < maxDistance) {
                    Stage3D.cameraDistance = Stage3D.maxDistance;
                }
            }
            int spawnBudget = updateCombo(dt);
            // Active drops rise 80 units per second and spin faster the higher they are. Drops
            // above the stage column height reset to inactive. Inactive drops respawn just above 0
            // while the combo budget lasts, so spawns come only from triggerCombo.
            for (int i = 0; i < 24; i++) {
                if (dropY[i] > 0.0F) {
                    dropY[i] += dt * 80.0F;
                    dropAngle[i] += dropStep(normalizeDistance(dropY[i]), dt);
                }
                if (dropY[i] > Stage3D.stageLevel * 62.0F) {
                    dropY[i] = -10.0F;
                }
                if (spawnBudget > 0 && dropY[i] < 0.0F) {
                    dropY[i] = Terrain.randomFloat() * 10.0F;
                    dropAngle[i] = (short) Terrain.random(1024);
                    dropSpeed[i] = Terrain.randomFloat() * 25.0F;
                    spawnBudget--;
                }
            }
            if (!preview) {
                // Samples are spaced by gameplay time, so a higher speedScale samples more often.
                trailTimer -= dt * speedScale;
                if (trailTimer <= 0.0F) {
                    trailTimer = trailInterval;
                    // Shifts entries 1..18 into 2..19 and drops the oldest. The new sample fills
                    // both 0 and 1, so the first two segments start out degenerate.
                    for (int i = 19; i > 1; i--) {
                        trailPoints[i] = trailPoints[i - 1];
                        trailCos[i] = trailCos[i - 1];
                        trailSin[i] = trailSin[i - 1];
                    }
                    trailPoints[0] = trailPoints[1] = new Vec3(focusPos.x, focusPos.y + 15.0F, focusPos.z);
                    trailCos[0] = trailCos[1] = (float) Math.cos(heading);
                    trailSin[0] = trailSin[1] = (float) Math.sin(heading);
                }
            }
            Stage3D.animPhase += dt * 0.5F;
            if (Stage3D.animPhase > 1.0F) {
                // animPhase wraps within 0..1, one cycle every 2 seconds, driving the target
                // arrow's bob and spin.
                Stage3D.animPhase--;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Each accepted object or effect adds 7 progress. In mode 0, type-0 objects are also queued in
     * Player.targets.
     */
    public static void swallow(Drawable object) {
        if (object != null) {
            Stage3D.swallowed.addElement(object);
            // Every added object or effect also adds 7 progress.
            Stage3D.progress += 7.0F;
            if (object.type == 0 && Game.mode == 0) {
                Player.targets.addElement(object);
            }
        }
    }

    public static void addEffect(Walker effect) {
        if (effect != null) {
            Stage3D.effects.addElement(effect);
            Stage3D.progress += 7.0F;
        }
    }

    /**
     * Fills one quad per segment, 12 ints at seg*12, with side 0 the near edge and side 1 the far
     * edge. Each edge is two points offset both ways along the heading stored with its sample. The
     * half-width (1 - (seg + side)/20) * 11.25 is capped at 10, so seg 0 gives 10 and seg 10, side
     * 1 gives about 5.06. The far edge of segment 0 uses the live focus, so the ribbon reaches the
     * current position between samples.
     */
    private static void buildTrail() {
        try {
            for (int seg = 0; seg < 19; seg++) {
                for (int side = 0; side < 2; side++) {
                    int base = seg * 3 * 4 + side * 6;
                    float width;
                    float min = Math.min(width = (1.0F - (seg + side) / 20.0F) * 15.0F * 0.75F, 10.0F);
                    if (seg == 0) {
                        if (side == 1) {
                            ribbonVertices[base + 0] = (short) (Stage3D.focusPos.x + trailCos[0] * min);
                            ribbonVertices[base + 1] = (short) (Stage3D.focusPos.y + 15.0F);
                            ribbonVertices[base + 2] = (short) (Stage3D.focusPos.z + trailSin[0] * min);
                            ribbonVertices[base + 3] = (short) (Stage3D.focusPos.x - trailCos[0] * min);
                            ribbonVertices[base + 4] = (short) (Stage3D.focusPos.y + 15.0F);
                            ribbonVertices[base + 5] = (short) (Stage3D.focusPos.z - trailSin[0] * min);
                        } else if (side == 0) {
                            ribbonVertices[base + 0] = (short) (Stage3D.trailPoints[0].x + trailCos[0] * min);
                            ribbonVertices[base + 1] = (short) Stage3D.trailPoints[0].y;
                            ribbonVertices[base + 2] = (short) (Stage3D.trailPoints[0].z + trailSin[0] * min);
                            ribbonVertices[base + 3] = (short) (Stage3D.trailPoints[0].x - trailCos[0] * min);
                            ribbonVertices[base + 4] = (short) Stage3D.trailPoints[0].y;
                            ribbonVertices[base + 5] = (short) (Stage3D.trailPoints[0].z - trailSin[0] * min);
                        }
                    } else if (seg < 19) {
                        // For side 1 the plus and minus points swap places, so the quad's vertices
                        // go around its outline instead of crossing.
                        int offset = side == 0 ? 0 : 3;
                        ribbonVertices[base + 0 + offset] = (short) (Stage3D.trailPoints[seg + side].x + trailCos[seg + side] * min);
                        ribbonVertices[base + 1 + offset] = (short) Stage3D.trailPoints[seg + side].y;
                        ribbonVertices[base + 2 + offset] = (short) (Stage3D.trailPoints[seg + side].z + trailSin[seg + side] * min);
                        ribbonVertices[base + 3 - offset] = (short) (Stage3D.trailPoints[seg + side].x - trailCos[seg + side] * min);
                        ribbonVertices[base + 4 - offset] = (short) Stage3D.trailPoints[seg + side].y;
                        ribbonVertices[base + 5 - offset] = (short) (Stage3D.trailPoints[seg + side].z - trailSin[seg + side] * min);
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Follows next to the end, including hidden nodes.
     */
    private static TrackNode findLast() {
        TrackNode node;
        for (node = trackHead; node.next != null; node = node.next) {
        }
        return node;
    }

    /**
     * Builds one triangle per drop, 9 ints each, around the focus. It is raised by the drop
     * height, pushed out by dropSpeed plus easeCurve, and shifted by norm times the head-to-tail
     * vector, so rising drops lean toward the track tail. Two vertices straddle the radius by
     * 10*stageLevel/5 and the third sits 30 units sideways. Inactive drops become zero-area
     * triangles at the origin, and liveDrops counts the rest.
     */
    private static void buildDrops() {
        try {
            float stageFactor = Stage3D.stageLevel / 5.0F;
            TrackNode last;
            float dirX = (last = findLast()).position.x - trackHead.position.x;
            float dirZ = last.position.z - trackHead.position.z;
            liveDrops = 0;
            for (int i = 0; i < 24; i++) {
                int base = i * 3 * 3;
                float height;
                if ((height = dropY[i]) > 0.0F) {
                    liveDrops++;
                    short baseY = (short) height;
                    float norm = normalizeDistance(height);
                    float cosA = MathTables.sineTable[dropAngle[i] & 0x3ff] / 1024.0F;
                    // Reads the entry 256 places further on in the 1024-entry wrapped table; both
                    // values are scaled down by 1024.
                    float sinA = MathTables.sineTable[dropAngle[i] + 256 & 0x3ff] / 1024.0F;
                    float radius = dropSpeed[i] + easeCurve(norm);
                    short offX = (short) (norm * dirX);
                    short offZ = (short) (norm * dirZ);
                    dropVertices[base + 0] = (int) (Stage3D.focusPos.x + cosA * (radius + 10.0F * stageFactor) + offX);
                    dropVertices[base + 1] = (int) (Stage3D.focusPos.y + baseY);
                    dropVertices[base + 2] = (int) (Stage3D.focusPos.z + sinA * (radius + 10.0F * stageFactor) + offZ);
                    dropVertices[base + 3] = (int) (Stage3D.focusPos.x + cosA * (radius - 10.0F * stageFactor) + offX);
                    dropVertices[base + 4] = (int) (Stage3D.focusPos.y + baseY);
                    dropVertices[base + 5] = (int) (Stage3D.focusPos.z + sinA * (radius - 10.0F * stageFactor) + offZ);
                    dropVertices[base + 6] = (int) (Stage3D.focusPos.x + cosA * radius + sinA * 30.0F + offX);
                    dropVertices[base + 7] = (int) (Stage3D.focusPos.y + baseY);
                    dropVertices[base + 8] = (int) (Stage3D.focusPos.z + sinA * radius - cosA * 30.0F + offZ);
                } else {
                    for (int v = 0; v < 9; v++) {
                        dropVertices[base + v] = 0;
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Pairs wall models with nodes from the tail backwards. When there are fewer nodes than
     * models, the leftover models get no node this frame.
     */
    private static void renderWalls() {
        try {
            if (!DCWind3D.wallsVisible) {
                return;
            }
            TrackNode node = findLast();
            for (int i = 0; i < Stage3D.wallModels.length; i++) {
                if (node != null) {
                    node.applyTo(wallModels[i]);
                    node = node.prev;
                }
            }
        } catch (Exception ex) {
        }
    }

    public static void render() {
        try {
            // blink while the timer runs
            if (Stage3D.invulnTimer <= 0.0F || Stage3D.invulnTimer * 1000.0F % 300.0F > 150.0F) {
                renderWalls();
            }
            for (int i = 0; i < Stage3D.swallowed.size(); i++) {
                Drawable object;
                if ((object = (Drawable) swallowed.elementAt(i)) != null) {
                    object.render();
                }
            }
            for (int i = 0; i < Stage3D.effects.size(); i++) {
                Walker effect;
                if ((effect = (Walker) Stage3D.effects.elementAt(i)) != null) {
                    effect.renderCaught();
                }
            }
            if (Stage3D.orbitCount > 0 && Game.mode == 1) {
                // Spaces the items evenly on a 120-unit circle around the focus, 2.094 rad apart
                // for three. Each uses two models, the second 30 units higher and slightly larger.
                float angleStep = 6.2831855F / Stage3D.orbitCount;
                for (int i = 0; i < Stage3D.orbitCount; i++) {
                    float angle = Stage3D.rotationAngle + angleStep * i;
                    float px;
                    float pz;
                    float py = Terrain.heightAt(px = Stage3D.focusPos.x + (float) Math.cos(angle) * 120.0F, pz = Stage3D.focusPos.z + (float) Math.sin(angle) * 120.0F) * Terrain.heightScale;
                    effectModels[i * 2 + 0].resetTransform();
                    effectModels[i * 2 + 0].translate(px, py, pz);
                    effectModels[i * 2 + 0].rotate(Stage3D.rotationAngle * 1.5F, 0.0F, 1.0F, 0.0F);
                    effectModels[i * 2 + 0].scale(0.25F, 0.5F, 0.25F);
                    effectModels[i * 2 + 0].render();
                    effectModels[i * 2 + 1].resetTransform();
                    effectModels[i * 2 + 1].translate(px, py + 30.0F, pz);
                    effectModels[i * 2 + 1].rotate(Stage3D.rotationAngle * 1.5F, 0.0F, 1.0F, 0.0F);
                    effectModels[i * 2 + 1].scale(0.3F, 0.6F, 0.3F);
                    effectModels[i * 2 + 1].render();
                }
            }
            renderDrops();
            renderTrail();
            renderTarget();
        } catch (Exception ex) {
        }
    }

    /**
     * Skipped in mode 4; it rebuilds the ribbon and submits its 19 quads with the current affine
     * transform.
     */
    private static void renderTrail() {
        if (Game.mode == 4) {
            return;
        }
        try {
            buildTrail();
            DajmGraphics.getLayout().setAffineTrans(DajmGraphics.getAffineTrans());
            DajmGraphics.getGraphics3D().renderPrimitives(null, 0, 0, DajmGraphics.getLayout(), effect3D, 67110944, 19, ribbonVertices, ribbonVertices, ribbonVertices, ribbonColors);
        } catch (Exception ex) {
        }
    }

    /**
     * Scans every terrain cell for the nearest uncollected type-0 object, using each object's
     * stored distance; in mode 0 only the active group counts. If the nearest is over 300 away,
     * the arrow circles the focus at 250 units in the target's direction. Otherwise it hovers and
     * bobs above the target. The marker then takes a copy of the arrow's transform.
     */
    private static void renderTarget() {
        if (Game.mode == 4) {
            return;
        }
        try {
            Drawable target = null;
            float nearest = 100000.0F;
            Drawable candidate;
            for (int row = 0; row < Terrain.size; row++) {
                for (int col = 0; col < Terrain.size; col++) {
                    for (int slot = 0; slot < Terrain.grids[col][row].objects.size(); slot++) {
                        candidate = (Drawable) Terrain.grids[col][row].objects.elementAt(slot);
                        if ((Game.mode != 0 || candidate.group == Player.activeGroup) && candidate.type == 0 && !candidate.collected && candidate.distance < nearest) {
                            nearest = candidate.distance;
                            target = candidate;
                        }
                    }
                }
            }
            if (target != null) {
                int index = Game.isLastTarget() ? 1 : 0;
                if (nearest > 300.0F) {
                    // far away: arrow circles the player pointing at the target
                    float dir;
                    // The angleOf result is multiplied by 2pi for sin and cos, so it is used as a
                    // fraction of a turn; sin feeds x and cos feeds z.
                    float orbit = (dir = MathTables.angleOf(target.position.x - Stage3D.focusPos.x, target.position.z - Stage3D.focusPos.z)) * 3.1415927F * 2.0F;
                    float ox;
                    float oz;
                    arrowModels[index].resetTransform();
                    arrowModels[index].translate(ox = Stage3D.focusPos.x + (float) Math.sin(orbit) * 250.0F, Terrain.heightAt(ox, oz = Stage3D.focusPos.z + (float) Math.cos(orbit) * 250.0F) * Terrain.heightScale + 40.0F, oz);
                    arrowModels[index].rotate(dir + 0.5F, 0.0F, 1.0F, 0.0F);
                    arrowModels[index].scale(0.4F, 0.4F, 0.4F);
                } else {
                    arrowModels[index].resetTransform();
                    // It bobs 30 units around a point 100 above the target's height offset and
                    // spins once per animPhase cycle.
                    arrowModels[index].translate(target.position.x, target.position.y + GameTables.heightOffsets[target.type] + 100.0F + (float) Math.cos(animPhase * Math.PI * 2.0) * 30.0F, target.position.z);
                    arrowModels[index].rotate(animPhase, 0.0F, 1.0F, 0.0F);
                    arrowModels[index].rotate(-0.25F, 1.0F, 0.0F, 0.0F);
                    arrowModels[index].scale(0.5F, 0.5F, 0.5F);
                }
                arrowModels[index].render();
                DajmGraphics.resetLayout();
                arrowModels[index].copyTransformTo(markerModels[index]);
                markerModels[index].render();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Rebuilds the 24 drop triangles and submits them with the current affine transform.
     */
    private static void renderDrops() {
        try {
            buildDrops();
            DajmGraphics.getLayout().setAffineTrans(DajmGraphics.getAffineTrans());
            DajmGraphics.getGraphics3D().renderPrimitives(null, 0, 0, DajmGraphics.getLayout(), effect3D, 50333728, 24, dropVertices, dropVertices, dropVertices, dropColors);
        } catch (Exception ex) {
        }
    }

    /**
     * Outside mode 1, draws 8 stacked bars whose widths run from 8 at the bottom to 36 at the top,
     * all centred 25 pixels from the right edge. Bar i stands for level i - 2, so the bottom two
     * are always full and the top one is level 5. Levels above maxStageIndex get no white backing,
     * and levels below stageLevel are fully filled.
     */
    public static void paintHud(Graphics g) {
        if (Game.mode != 1) {
            int x = Display2.width();
            for (int i = 0; i < 8; i++) {
                int w;
                int xx = x - 5 - 20 - ((w = 40 - (8 - i) * 4) >> 1);
                int yy = 5 + (7 - i) * 4;
                int level;
                if ((level = i - 2) <= Stage3D.maxStageIndex) {
                    g.setColor(16777215);
                    g.fillRect(xx, yy, w, 4);
                }
                if (i < 2 || Stage3D.stageLevel > level) {
                    g.setColor(3120830);
                    g.fillRect(xx, yy, w, 4);
                } else if (Stage3D.stageLevel == level) {
                    int prevThreshold;
                    int range;
                    int filled;
                    prevThreshold = Stage3D.stageLevel > 0 ? GameTables.scoreThresholds[Stage3D.stageLevel - 1] : 0;
                    range = GameTables.scoreThresholds[Stage3D.stageLevel] - prevThreshold;
                    // The current level fills in proportion to its threshold span; with a previous
                    // threshold of 100, a current threshold of 200, progress 150 and w 28, 14
                    // pixels are filled.
                    filled = (int) ((Stage3D.progress - prevThreshold) * w / range);
                    g.setColor(3120830);
                    g.fillRect(xx, yy, filled, 4);
                }
                g.setColor(0);
                g.drawRect(xx, yy, w, 4);
            }
        }
    }
}
