import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** The cars, people and planes the tornado catches, and the chasers' blasts, on level 1. */
public class CatchTest {
    @Before
    public void level() {
        MathTables.init();
        DajmGraphics.init(0, 0, 240, 320);
        DajmGraphics.preloadMeshes(new int[]{1, 2}, 0);
        DajmGraphics.preloadMeshes(new int[]{352, 353, 354, 355, 356, 357, 358, 364, 365, 373, 376, 385, 386}, 2);
        Terrain.load(0);
        Walker.buildSpawnTable();
        Walker.setPaths(Terrain.paths, Terrain.pathLoops);
        Stage3D.start(new Vec3(Terrain.startX, 0.0F, Terrain.startZ));
        Game.points = 0;
        Game.frozen = false;
        Game.hidden = false;
        Game.difficulty = 2;
        Player.respawnTimer = 0.0F;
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
                int x = Math.round((car.targetX + 40.0F) / 800.0F);
                int z = Math.round((car.targetY + 40.0F) / 800.0F);
                assertTrue("a road node at " + x + "," + z, Terrain.roads[x][z]);
            }
        }
        assertTrue(turns > 2);
        assertTrue(Vec3.distance(from, car.position) > 100.0F);
    }

    @Test
    public void peopleWalkTheirPaths() {
        Walker person = new Walker(1);
        for (int i = 0; i < 1200; ++i) {
            person.update(0.05F);
            boolean onPath = false;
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
    public void aCatchIsWorthFiftyAndPlanesFallOnlyToAFullGrownStorm() {
        Walker plane = new Walker(2);
        plane.position.set(Stage3D.focusPos.x, Stage3D.focusPos.y, Stage3D.focusPos.z);
        Stage3D.stageLevel = 4;
        assertFalse(plane.tryCollect());
        Stage3D.stageLevel = 5;
        assertTrue(plane.tryCollect());
        assertEquals(50, Game.points);
        Walker car = new Walker(0);
        car.position.set(Stage3D.focusPos.x + 200.0F, Stage3D.focusPos.y, Stage3D.focusPos.z);
        assertFalse("out of reach", car.tryCollect());
    }

    /** Lets a chaser 150 units off the tornado drop its blast for the given seconds. */
    private static void blast(float seconds) {
        Vector boids = new Vector();
        Boid boid = new Boid(new Vec3(Stage3D.focusPos.x + 150.0F, 0.0F, Stage3D.focusPos.z));
        boids.addElement(boid);
        for (float t = 0.0F; t < seconds; t += 0.05F) {
            boid.update(0.05F, boids);
        }
    }

    @Test
    public void blastsTakeTheReserveThenALifeThenHealth() {
        Player.lives = 1;
        Player.reserve = 40.0F;
        Player.health = 100.0F;
        blast(1.5F);
        assertTrue(Player.reserve < 40.0F);
        assertEquals(1, Player.lives);
        Player.reserve = 0.01F;
        blast(1.5F);
        assertEquals("a life lost", 0, Player.lives);
        assertEquals(40.0F, Player.reserve, 0.0F);
        blast(3.0F);
        assertTrue(Player.health < 100.0F);
        float health = Player.health;
        Game.hidden = true;
        blast(3.0F);
        assertEquals("no harm while hidden", health, Player.health, 0.0F);
    }

    @Test
    public void difficultyMakesChasersFasterAndBlastsHarder() {
        Player.lives = 0;
        float[] lost = new float[2];
        float[] speed = new float[2];
        for (int d = 0; d < 2; ++d) {
            Game.difficulty = d * 4;
            Player.health = 100.0F;
            blast(3.0F);
            lost[d] = 100.0F - Player.health;
            Vector boids = new Vector();
            Boid chaser = new Boid(new Vec3(Stage3D.focusPos.x + 3000.0F, 0.0F, Stage3D.focusPos.z));
            chaser.calmTimer = 0.0F;
            boids.addElement(chaser);
            for (int i = 0; i < 100; ++i) {
                chaser.update(0.05F, boids);
            }
            speed[d] = chaser.velocity.length();
        }
        assertTrue(lost[1] > lost[0]);
        assertEquals(80.0F, speed[0], 0.5F);
        assertEquals(120.0F, speed[1], 0.5F);
    }
}
