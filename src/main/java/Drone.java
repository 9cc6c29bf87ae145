/*
 * Runs one enemy drone that chases the player, drops a falling payload that bursts into an
 * expanding damage area, then flees and comes back. update must run each tick before render. Two
 * state fields drive it: state chooses the movement (0 chase, 1 flee, 2 pulled in while the player
 * is stunned), and displayState follows the payload (0 carried, 1 falling, 2 bursting, 3 spent).
 * Models are static and shared by every drone. Each update reads the other drones in the passed
 * Vector to keep them apart.
 */
import java.util.Vector;

public final class Drone
{
    /**
     * Only used by render, where it sets the shadow's alternate rotation to 1 / (3 * 2) = 1/6.
     */
    private static int defaultCount = 3;
    /**
     * Shared by all drones and loaded once, by the first constructor call that finds a model field
     * still null.
     */
    public static Model bodyModel;
    public static Model shadowModel;
    public static Model wakeModel;
    public static Model flashModel;
    public static Model trailModel;

    public Vector3D position;
    public Vector3D screenPos;
    public Vector3D velocity;
    public Vector3D steering;
    public Vector3D targetPoint;
    public float fallSpeed;
    public float dropScale;
    /**
     * Adds to the hover height in computeDisplayY. In state 2 it also counts down from 250 to 0
     * and sets scaleFactor.
     */
    public float retreatDistance = 250.0F;
    public float scaleFactor;
    public float distanceToPlayer;
    public boolean blinkPhase;
    public float wobbleAngle;
    public float idleTimer;
    /**
     * 0 chases the player, 1 flies to a far random point, 2 is pulled toward a stunned player
     * while shrinking.
     */
    public int state = 0;
    /**
     * 0 payload carried under the drone, 1 falling, 2 burst expanding and dealing damage, 3
     * finished. Only a return to state 0 sets it back to 0.
     */
    public int displayState = 0;


    public Drone(Vector3D spawn)
    {
        position = new Vector3D(spawn);
        screenPos = new Vector3D(spawn);
        velocity = new Vector3D();
        steering = new Vector3D();
        targetPoint = new Vector3D();
        scaleFactor = 1.0F;
        idleTimer = 5.0F;
        // Puts the spawn on the ground. The drone only appears to hover because computeDisplayY
        // adds an offset.
        position.y = Terrain.heightAt(position.x, position.z) * Terrain.heightScale;
        if (bodyModel == null)
            bodyModel = ModelLoader.load(353, 2, false).build();
        if (shadowModel == null)
            shadowModel = ModelLoader.load(354, 2, false).build();
        if (wakeModel == null)
            wakeModel = ModelLoader.load(355, 2, false).build();
        if (flashModel == null)
        {
            flashModel = ModelLoader.load(356, 2, false).build();
            flashModel.appearance.setTransparency(true);
        }
        if (trailModel == null)
            trailModel = ModelLoader.load(357, 2, false).build();
    }

    public final void update(float dt, Vector drones)
    {
        // Keeps the bob angle within one turn of 2π, so it cannot grow without limit.
        wobbleAngle += dt;
        if (wobbleAngle > 6.2831855F)
            wobbleAngle -= 6.2831855F;
        distanceToPlayer = Vector3D.distance(position, Player.position);
        if (GameState.mode == 1 && distanceToPlayer < 400.0F)
            Sound.play(23);
        // Starts at 5 and counts down only while unpaused. Until it reaches zero the movement
        // block below is skipped, so a new drone holds still for about 5 seconds.
        if (!GameState.paused && idleTimer > 0.0F)
            idleTimer -= dt;
        if (state == 0)
        {
            if (Player.stunTimer <= 0.0F)
            {
                // Closing within 200 units starts the flee and drops the payload (displayState 1)
                // from where it is.
                steering = Player.position.minus(position);
                if (distanceToPlayer < 200.0F)
                {
                    state = 1;
                    displayState = 1;
                    // For a non-negative random value each axis falls in [-1, 0.999]. The vector
                    // is normalized and stretched to 10000, so the flee point is far away in a
                    // random direction across the ground plane.
                    targetPoint.x = (float)(Util.nextRandom() % 2000) / 1000.0F - 1.0F;
                    targetPoint.y = 0.0F;
                    targetPoint.z = (float)(Util.nextRandom() % 2000) / 1000.0F - 1.0F;
                    targetPoint.normalize();
                    targetPoint = targetPoint.scale(10000F);
                }
            }
        } else
        if (state == 1)
        {
            steering = targetPoint.minus(position);
            // The flee ends once the drone is more than 800 units outside the square from 0 to
            // arenaSize.
            if (position.x < -800F
                    || position.z < -800F
                    || position.x > Terrain.arenaSize + 800F
                    || position.z > Terrain.arenaSize + 800F)
            {
                state = 0;
                displayState = 0;
            }
        }
        else if (state == 2)
        {
            // Falls by 30 units per second, so the pull-in takes 250 / 30 ≈ 8.3 s. The hover
            // offset shrinks at the same rate.
            retreatDistance -= dt * 100F * 0.3F;
            retreatDistance = Math.max(retreatDistance, 0.0F);
            scaleFactor = retreatDistance / 250F;
            // scaleFactor runs from 1 to 0. This moves the drone from its recorded point toward
            // the player and also shrinks the rendered model.
            position = Vector3D.lerp(Player.position, targetPoint, scaleFactor);
            if (scaleFactor <= 0.0F)
            {
                // Respawns the drone at a random ground direction, half the arena size from the
                // origin, and resets all pull-in values.
                position.x = (float)(Util.nextRandom() % 2000) / 1000.0F - 1.0F;
                position.y = 0.0F;
                position.z = (float)(Util.nextRandom() % 2000) / 1000.0F - 1.0F;
                position.normalize();
                position = position.scale(Terrain.arenaSize * 0.500F);
                state = 0;
                displayState = 0;
                scaleFactor = 1.0F;
                retreatDistance = 250F;
            }
        }
        // Runs after the state logic, so a stunned player always overrides steering with a push
        // away from the player. While the player stays within 200, targetPoint is recorded again
        // every tick.
        if (Player.stunTimer > 0.0F)
        {
            steering = position.minus(Player.position);
            if (distanceToPlayer < 200F)
            {
                state = 2;
                targetPoint = new Vector3D(position);
            }
        }
        // Movement is skipped entirely in state 2, because there position comes only from the lerp
        // above.
        if (state != 2 && !GameState.paused && idleTimer <= 0.0F)
        {
            // Separation: each other drone within 800 units adds a push away from it, weighted 1 -
            // dist/800 (0.75 at 200 units). steering is normalized before each addition, so
            // earlier contributions are scaled down again.
            for (int i = 0; i < drones.size(); i++)
            {
                Drone other = (Drone)drones.elementAt(i);
                if (other == this)
                    continue;
                Vector3D diff = position.minus(other.position);
                float dist = diff.length();
                if (dist < 800F)
                {
                    float strength = 1.0F - dist / 800F;
                    steering.normalize();
                    diff.normalize();
                    steering = steering.plus(diff.scale(strength));
                }
            }

            // Caps steering at unit length, so acceleration is at most 100 units/s².
            if (steering.length() > 1.0F)
                steering.normalize();
            velocity = velocity.plus(steering.scale(dt * 100F));
            // Speed is capped by difficulty. For example, a table value of 1.5 allows 150 units/s.
            float maxSpeed = 100F * Tuning.speedByDifficulty[GameState.difficulty];
            if (velocity.length() > maxSpeed)
            {
                velocity.normalize();
                velocity = velocity.scale(maxSpeed);
            }
            // Drones move at half speed while the player is stunned.
            if (Player.stunTimer > 0.0F)
                position = position.plus(velocity.scale(dt * 0.500F));
            else
                position = position.plus(velocity.scale(dt));
            position.y = Terrain.heightAt(position.x, position.z) * Terrain.heightScale;
        }
        // While carried, the payload sits 10 units below the drone's bobbing display height and
        // its fall speed resets.
        if (displayState == 0)
        {
            screenPos.x = position.x;
            screenPos.y = computeDisplayY() - 10F;
            screenPos.z = position.z;
            fallSpeed = 0.0F;
            return;
        }
        if (displayState == 1)
        {
            // Gravity of 400 units/s². The payload falls until it drops below the terrain under
            // it.
            fallSpeed += dt * 400F;
            screenPos.y -= dt * fallSpeed;
            if (screenPos.y < Terrain.heightAt(screenPos.x, screenPos.z) * Terrain.heightScale)
            {
                displayState = 2;
                dropScale = 0.0F;
            }
        }
        else if (displayState == 2)
        {
            // The burst lasts 4.5*r / (4*r) = 1.125 s whatever the rate r is. Only its growth
            // speed and final size change with difficulty.
            dropScale += dt * 4F * Tuning.rateByDifficulty[GameState.difficulty];
            if (dropScale > 4.5F * Tuning.rateByDifficulty[GameState.difficulty])
                displayState = 3;
            // Damage applies within a radius of dropScale × 110 units, and never while the player
            // is stunned or immune.
            if (Player.position.minus(screenPos).length() < dropScale * 110F
                    && Player.stunTimer <= 0.0F
                    && !GameState.playerImmune)
            {
                float damage = 35F * dt * Tuning.damageByDifficulty[GameState.difficulty];
                // While lives remain, damage first drains hitTimer. Each time it reaches zero a
                // life is lost and hitTimer refills to 40. For example, at 35 damage per second,
                // 40 / 35 ≈ 1.14 s inside the burst costs one life.
                if (Player.lives > 0)
                {
                    Player.hitTimer -= damage;
                    if (Player.hitTimer <= 0.0F)
                    {
                        Player.lives--;
                        Player.hitTimer = 40F;
                    }
                } else
                {
                    Player.health -= damage;
                }
            }
        }
    }

    public final void render()
    {
        if (Terrain.isInArena(position.x, position.z))
        {
            // Heading comes from the steering direction. In state 2 an extra spin of up to 12 is
            // added, which fades as the drone shrinks.
            float currentAngle = Util.angle(steering.x, steering.z);
            float displayY2 = computeDisplayY();
            if (state == 2)
                currentAngle += scaleFactor * 12F;
            bodyModel.push();
            bodyModel.translate(position.x, displayY2, position.z);
            bodyModel.rotate(currentAngle, 0.0F, 1.0F, 0.0F);
            bodyModel.scale(0.4F * scaleFactor, 0.4F * scaleFactor, 0.4F * scaleFactor);
            bodyModel.pop();

            shadowModel.push();
            shadowModel.translate(position.x, displayY2, position.z);
            // blinkPhase flips on every render call, so the shadow alternates between rotation 0
            // and 1/6.
            float shadowAngle = blinkPhase ? 0.0F : 1.0F / (defaultCount * 2.0F);
            shadowModel.rotate(shadowAngle, 0.0F, 1.0F, 0.0F);
            shadowModel.scale(0.4F * scaleFactor, 0.4F * scaleFactor, 0.4F * scaleFactor);
            shadowModel.pop();
            blinkPhase = !blinkPhase;

            // The payload model is shown only while it is carried or falling.
            if (displayState < 2)
            {
                wakeModel.push();
                wakeModel.translate(screenPos.x, screenPos.y, screenPos.z);
                wakeModel.scale(0.35F * scaleFactor, 0.35F * scaleFactor, 0.35F * scaleFactor);
                wakeModel.pop();
            }
            // The trail sits 20 units above ground level, not at the hover height.
            if (displayState == 0 && state != 2)
            {
                trailModel.push();
                trailModel.translate(position.x, position.y + 20F, position.z);
                trailModel.scale(0.7F, 0.7F, 0.7F);
                trailModel.pop();
            }
        }
        // The burst is drawn even when the drone is outside the arena, because the payload stays
        // where it landed.
        if (displayState == 2)
        {
            flashModel.push();
            flashModel.translate(screenPos.x, screenPos.y, screenPos.z);
            flashModel.scale(dropScale, dropScale, dropScale);
            flashModel.draw();
        }
    }

    private float computeDisplayY()
    {
        // Hover height is ground plus retreatDistance plus a ±30 bob. With retreatDistance at 250
        // this gives 220 to 280 units above ground.
        return position.y + retreatDistance + (float)Math.cos(wobbleAngle) * 30F;
    }
}
