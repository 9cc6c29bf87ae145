/*
 * Plays a fresh round at difficulty setting 1, either through Game.tick or by updating Walker and
 * Boid objects directly. It checks where walkers head, which catches score, and how a chaser's
 * blast drains Player.reserve, then lives, then health. GameRulesTest.newRound resets the static
 * game state before each test. The round's private vectors are read by reflection through
 * Phone.field.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** The cars, people and planes the tornado catches, and the chasers' blasts, on level 1. */
public class CatchTest {
    /**
     * Runs before every test so that static Game, Stage3D and Player state left by an earlier test
     * does not carry over.
     */
    @Before
    public void level() {
        Game.difficultySetting = 1;
        GameRulesTest.newRound(0);
    }

    private static Vector round(String name) throws Exception {
        return (Vector) Phone.field(Game.class, null, name);
    }

    /** Plays the round for the given seconds. */
    private static void play(float seconds) {
        // Steps in 20 ms ticks; 0.02 seconds plays exactly one tick, since t equals 0.02 after the
        // first step and the loop stops, while 3 seconds plays about 150.
        for (float t = 0.0F; t < seconds; t += 0.02F) {
            Game.tick(20);
        }
    }

    @Test
    public void carsDriveFromRoadNodeToRoadNode() {
        Walker car = new Walker(0);
        Vec3 from = new Vec3(car.position);
        int turns = 0;
        float tx = -1.0F;
        for (int i = 0; i < 1200; ++i) {
            car.update(0.05F);
            if (car.targetX != tx) {
                tx = car.targetX;
                turns++;
                // Turns a target back into a road cell by adding 40, dividing by 800 and rounding:
                // a target of 760 gives 800 / 800, so cell 1.
                int x = Math.round((car.targetX + 40.0F) / 800.0F);
                int z = Math.round((car.targetY + 40.0F) / 800.0F);
                assertTrue("a road node at " + x + "," + z, Terrain.roads[x][z]);
            }
        }
        // More than two target changes and over 100 units travelled show the car moved on instead
        // of stopping at one node.
        assertTrue(turns > 2);
        assertTrue(Vec3.distance(from, car.position) > 100.0F);
    }

    @Test
    public void peopleWalkTheirPaths() {
        Walker person = new Walker(1);
        for (int i = 0; i < 1200; ++i) {
            person.update(0.05F);
            boolean onPath = false;
            // Paths are flat arrays of x,z pairs, and the person's target must equal one pair of
            // some path on every step.
            for (int p = 0; p < Terrain.paths.size(); ++p) {
                float[] path = (float[]) Terrain.paths.elementAt(p);
                for (int k = 0; k < path.length; k += 2) {
                    onPath |= path[k] == person.targetX && path[k + 1] == person.targetY;
                }
            }
            assertTrue(onPath);
        }
    }

    @Test
    public void aCatchIsWorthFiftyAndPlanesFallOnlyToAFullGrownStorm() throws Exception {
        Stage3D.maxStageIndex = 5;
        // Progress is held at 120 for level 4 or 180 for level 5 over ten short updates to raise
        // the storm to the level under test.
        for (int level = 4; level <= 5; ++level) {
            for (int i = 0; i < 10; ++i) {
                Stage3D.progress = level == 4 ? 120.0F : 180.0F;
                Stage3D.update(0.01F, true);
            }
            play(0.02F);
            // The last walker in the round's vector is taken as the plane after one spawning tick,
            // then moved onto the focus.
            Walker plane = (Walker) round("walkers").lastElement();
            plane.position.set(Stage3D.focusPos.x, Stage3D.focusPos.y, Stage3D.focusPos.z);
            int points = Game.points;
            Stage3D.progress = level == 4 ? 120.0F : 180.0F;
            play(0.02F);
            // Only at level 5 does the plane leave the walkers vector and add exactly 50 points;
            // at level 4 the points stay the same.
            assertEquals(level == 5, !round("walkers").contains(plane));
            assertEquals(level == 5 ? points + 50 : points, Game.points);
        }
    }

    @Test
    public void blastsTakeTheReserveHarderOnAHarderSettingThenALifeThenHealth() throws Exception {
        float[] lost = new float[2];
        // hard 0 plays setting 0 and hard 1 plays setting 2, each in a new round.
        for (int hard = 0; hard < 2; ++hard) {
            Game.difficultySetting = hard * 2;
            GameRulesTest.newRound(0);
            play(0.02F);
            Boid chaser = (Boid) round("boids").elementAt(0);
            chaser.position.set(Stage3D.focusPos.x + 150.0F, 0.0F, Stage3D.focusPos.z);
            chaser.drawPos.set(Stage3D.focusPos.x + 150.0F, 0.0F, Stage3D.focusPos.z);
            play(3.0F);
            // Counts 40 per life lost from 3 plus the reserve drained from 40: 3 lives and reserve
            // 25 gives 15, while 2 lives and a full reserve gives 40.
            lost[hard] = (3 - Player.lives) * 40.0F + 40.0F - Player.reserve;
        }
        assertTrue(lost[0] > 0.0F);
        assertTrue("the hard setting hits harder", lost[1] > lost[0]);
        // These checks read the state left by the hard pass.
        assertEquals("there it cost a life", 2, Player.lives);
        assertEquals("and filled the reserve again", 40.0F, Player.reserve, 0.0F);
        assertTrue("a pause to recover", Player.respawnTimer > 0.0F);

        // With no lives and no respawn pause, the next blast has to come out of health.
        Player.lives = 0;
        Player.respawnTimer = 0.0F;
        blast(3.0F);
        assertTrue(Player.health < 100.0F);
        float health = Player.health;
        Game.hidden = true;
        blast(3.0F);
        assertEquals("no harm while hidden", health, Player.health, 0.0F);
    }

    @Test
    public void aBlastHitsWhereTheDropLandedNotWhereTheChaserFlewOn() {
        play(0.02F);
        Vector boids = new Vector();
        // The boid sits 5000 units away, but its drawPos is on the focus and its mode is 2, so a
        // single update must land the blast there and drain the reserve.
        Boid boid = new Boid(new Vec3(Stage3D.focusPos.x + 5000.0F, 0.0F, Stage3D.focusPos.z));
        boids.addElement(boid);
        boid.drawPos.set(Stage3D.focusPos.x, Stage3D.focusPos.y, Stage3D.focusPos.z);
        boid.mode = 2;
        boid.update(0.05F, boids);
        assertTrue(Player.reserve < 40.0F);
    }

    /** Lets a chaser 150 units off the tornado drop its blast for the given seconds. */
    private static void blast(float seconds) {
        // A new vector holds only this boid, so it updates with no other boids around it.
        Vector boids = new Vector();
        Boid boid = new Boid(new Vec3(Stage3D.focusPos.x + 150.0F, 0.0F, Stage3D.focusPos.z));
        boids.addElement(boid);
        for (float t = 0.0F; t < seconds; t += 0.05F) {
            boid.update(0.05F, boids);
        }
    }
}
