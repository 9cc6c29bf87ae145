/*
 * Simulates one member of a flock: update steers and moves it and advances two state machines, and
 * render poses meshes shared by every instance. The state field picks the steering goal, while
 * mode tracks an object at drawPos that is carried, falls, grows into an area that drains the
 * player, then lies spent. The first constructor call loads the shared meshes, so one must run
 * before render. update receives the whole flock as a Vector of Boid so that neighbours push each
 * other apart.
 */
import java.util.Vector;

import javax.microedition.m3g.Group;

public final class Boid {
    private static int flapPeriod = 3;
    /**
     * Shared by all instances and re-posed for each boid in render, so a transform only holds
     * until the next boid's render.
     */
    public static MeshCache bodyModel;
    public static MeshCache wingModel;
    public static MeshCache tailModel;
    public static MeshCache deathModel;
    public static MeshCache markerModel;
    /**
     * Groups body, wing, tail and marker for one render call; deathModel is drawn separately.
     */
    public static Group modelGroup;

    public Vec3 position;
    public Vec3 drawPos;
    public Vec3 velocity;
    public Vec3 steer;
    public Vec3 target;

    public float fallSpeed;
    public float deathScale;
    public float altitude = 250.0F;
    public float scale;
    public float distance;

    public boolean wingFlip;
    public float phase;

    public float calmTimer;
    /**
     * state: 0 chase the focus point, 1 flee toward target, 2 pulled in and shrinking during a
     * respawn; mode: 0 carried, 1 falling, 2 growing area, 3 spent.
     */
    public int state = 0;
    public int mode = 0;

    public Boid(Vec3 src) {
        position = new Vec3(src);
        drawPos = new Vec3(src);
        velocity = new Vec3();
        steer = new Vec3();
        target = new Vec3();
        scale = 1.0F;
        calmTimer = 5.0F;
        position.y = Terrain.heightAt(position.x, position.z) * Terrain.heightScale;
        
        if (bodyModel == null) bodyModel = DajmGraphics.findMesh(353, 2, false).copy();
        if (wingModel == null) wingModel = DajmGraphics.findMesh(354, 2, false).copy();
        if (tailModel == null) tailModel = DajmGraphics.findMesh(355, 2, false).copy();
        if (deathModel == null) deathModel = DajmGraphics.findMesh(356, 2, false).copy();
        if (markerModel == null) markerModel = DajmGraphics.findMesh(357, 2, false).copy();
        if (modelGroup == null) {
            modelGroup = new Group();
            modelGroup.addChild(bodyModel.node);
            modelGroup.addChild(wingModel.node);
            modelGroup.addChild(tailModel.node);
            modelGroup.addChild(markerModel.node);
        }
    }

    /**
     * Order matters: the state logic sets steer, the respawn check may override it, separation and
     * movement apply it, then the mode logic moves drawPos.
     */
    public final void update(float dt, Vector boids) {
        phase += dt;
        if (phase > 6.2831855F) phase -= 6.2831855F;
        
        distance = Vec3.distance(position, Stage3D.focusPos);
        if (Game.mode == 1 && distance < 400.0F) {
            SettingsStore.playSound(23);
        }
        if (!Game.frozen && calmTimer > 0.0F) calmTimer -= dt;

        if (state == 0) {
            if (Player.respawnTimer <= 0.0F) {
                steer = Stage3D.focusPos.sub(position);
                if (distance < 200.0F) {
                    state = 1;
                    mode = 1;
                    // For a non-negative randomInt() this gives a value in [-1, 0.999], e.g. 1500
                    // gives 0.5; once normalized and scaled, target lies 10000 from the origin in
                    // a random horizontal direction.
                    target.x = (MathTables.randomInt() % 2000) / 1000.0F - 1.0F;
                    target.y = 0.0F;
                    target.z = (MathTables.randomInt() % 2000) / 1000.0F - 1.0F;
                    target.normalize();
                    target = target.scale(10000.0F);
                }
            }
        } else if (state == 1) {
            steer = target.sub(position);
            // Once the boid is 800 past any terrain edge, state and mode return to 0, so a new
            // object is carried.
            if (position.x < -800.0F || position.z < -800.0F || position.x > Terrain.extent + 800.0F || position.z > Terrain.extent + 800.0F) {
                state = 0;
                mode = 0;
            }
        } else if (state == 2) {
            // Drops 30 per unit of dt, so from 250 it takes about 8.33 units for scale to go from
            // 1 to 0.
            altitude -= dt * 100.0F * 0.3F;
            altitude = Math.max(altitude, 0.0F);
            scale = altitude / 250.0F;
            position = Vec3.lerp(Stage3D.focusPos, target, scale);
            if (scale <= 0.0F) {
                // Reappear Terrain.extent * 0.5 from the origin in a random horizontal direction,
                // with state, mode, scale and altitude back at their start values.
                position.x = (MathTables.randomInt() % 2000) / 1000.0F - 1.0F;
                position.y = 0.0F;
                position.z = (MathTables.randomInt() % 2000) / 1000.0F - 1.0F;
                position.normalize();
                position = position.scale(Terrain.extent * 0.5F);
                state = 0;
                mode = 0;
                scale = 1.0F;
                altitude = 250.0F;
            }
        }

        // Runs after the state switch, so during a respawn steer always points away from the
        // focus; it also fires in state 2, re-capturing target each frame the focus is within 200.
        if (Player.respawnTimer > 0.0F) {
            steer = position.sub(Stage3D.focusPos);
            if (distance < 200.0F) {
                state = 2;
                target = new Vec3(position);
            }
        }

        // Skipped in state 2, where the lerp sets position, while frozen, and until calmTimer has
        // run down from its starting 5.
        if (state != 2 && !Game.frozen && calmTimer <= 0.0F) {
            for (int idx = 0; idx < boids.size(); ++idx) {
                Boid other;
                Vec3 offset;
                float dist;
                if ((other = (Boid)boids.elementAt(idx)) != this && (dist = (offset = position.sub(other.position)).length()) < 800.0F) {
                    // At distance 200 the push weight is 1 - 200/800 = 0.75, falling to 0 at 800;
                    // steer is renormalized before each push.
                    float weight = 1.0F - dist / 800.0F;
                    steer.normalize();
                    offset.normalize();
                    steer = steer.add(offset.scale(weight));
                }
            }

            if (steer.length() > 1.0F) steer.normalize();
            
            velocity = velocity.add(steer.scale(100.0F * dt));
            // Difficulty 0 caps speed at 80 and difficulty 4 at 120; during a respawn the step
            // below is halved.
            float maxSpeed = 100.0F * GameTables.dragFactors[Game.difficulty];
            
            if (velocity.length() > maxSpeed) {
                velocity.normalize();
                velocity = velocity.scale(maxSpeed);
            }

            if (Player.respawnTimer > 0.0F) {
                position = position.add(velocity.scale(dt * 0.5F));
            } else {
                position = position.add(velocity.scale(dt));
            }
            position.y = Terrain.heightAt(position.x, position.z) * Terrain.heightScale;
        }

        // The object rides 10 below the bobbing body; fallSpeed is reset so the next drop starts
        // from rest.
        if (mode == 0) {
            drawPos.x = position.x;
            drawPos.y = getAltitude() - 10.0F;
            drawPos.z = position.z;
            fallSpeed = 0.0F;
            return;
        }
        
        if (mode == 1) {
            fallSpeed += dt * 400.0F;
            drawPos.y -= dt * fallSpeed;
            if (drawPos.y < Terrain.heightAt(drawPos.x, drawPos.z) * Terrain.heightScale) {
                mode = 2;
                deathScale = 0.0F;
                return;
            }
        } else if (mode == 2) {
            // Rate and limit share the multiplier, so mode 2 lasts about 4.5 / 4 = 1.125 units of
            // dt; at difficulty 4 it grows at 6 up to 6.75.
            deathScale += dt * 4.0F * GameTables.jumpMultipliers[Game.difficulty];
            if (deathScale > 4.5F * GameTables.jumpMultipliers[Game.difficulty]) {
                mode = 3;
            }
            // Inside radius deathScale * 110, reserve drains while lives remain, costing a life
            // and refilling to 40 when it runs out; with no lives left, health drains instead.
            if (Stage3D.focusPos.sub(drawPos).length() < deathScale * 110.0F && Player.respawnTimer <= 0.0F && !Game.hidden) {
                float cost = 35.0F * dt * GameTables.speedMultipliers[Game.difficulty];
                if (Player.lives > 0) {
                    Player.reserve -= cost;
                    if (Player.reserve <= 0.0F) {
                        Player.lives--;
                        Player.reserve = 40.0F;
                        return;
                    }
                } else {
                    Player.health -= cost;
                }
            }
        }
    }

    public final void render() {
        if (Terrain.inBounds(position.x, position.z)) {
            float heading = MathTables.angleOf(steer.x, steer.z);
            float y = getAltitude();

            if (state == 2) heading += scale * 12.0F;
            
            bodyModel.resetTransform();
            bodyModel.translate(position.x, y, position.z);
            bodyModel.rotate(heading, 0.0F, 1.0F, 0.0F);
            bodyModel.scale(0.4F * scale, 0.4F * scale, 0.4F * scale);
            bodyModel.storeTransform();
            
            wingModel.resetTransform();
            wingModel.translate(position.x, y, position.z);
            wingModel.rotate(wingFlip ? 0.0F : 1.0F / (flapPeriod * 2.0F), 0.0F, 1.0F, 0.0F);
            wingModel.scale(0.4F * scale, 0.4F * scale, 0.4F * scale);
            wingModel.storeTransform();
            // Toggled per render call, so wing yaw alternates between 0 and 1 / (flapPeriod * 2)
            // at the frame rate.
            wingFlip = !wingFlip;
            
            // The shared nodes keep the previous boid's visibility, so both are hidden first and
            // shown only when this boid needs them.
            tailModel.hide();
            markerModel.hide();
            if (mode < 2) {
                tailModel.resetTransform();
                tailModel.translate(drawPos.x, drawPos.y, drawPos.z);
                tailModel.scale(0.35F * scale, 0.35F * scale, 0.35F * scale);
                tailModel.show();
                tailModel.storeTransform();
            }
            if (mode == 0 && state != 2) {
                markerModel.resetTransform();
                markerModel.translate(position.x, position.y + 20.0F, position.z);
                markerModel.scale(0.7F, 0.7F, 0.7F);
                markerModel.show();
                markerModel.storeTransform();
            }
            DajmGraphics.getRenderer().render(modelGroup, null);
        }
        if (mode == 2) {
            deathModel.resetTransform();
            deathModel.translate(drawPos.x, drawPos.y, drawPos.z);
            deathModel.scale(deathScale, deathScale, deathScale);
            deathModel.render();
        }
    }
    /**
     * Ground height plus hover height plus a cosine bob of ±30, e.g. position.y + 280 at phase 0.
     */
    private float getAltitude() {
        return position.y + altitude + (float)Math.cos(phase) * 30.0F;
    }
}
