/*
 * Builds rounds directly through MathTables, DajmGraphics and Game, without the emulator. It
 * places objects at the storm's focus and ticks to check that objects are swallowed by weight,
 * that a career level is won, that arcade objects spawn according to points, and that power-ups
 * take effect. CatchTest's setup uses newRound too.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules of a round, ticked without the emulator's canvas. */
public class GameRulesTest {
    /**
     * Initialises the tables and a 240 by 320 drawing area, selects the round for the given mode
     * (the tests pass 0 for career and 1 for arcade), begins it and forces state 1 so that ticks
     * play it.
     */
    static void newRound(int mode) {
        MathTables.init();
        DajmGraphics.init(0, 0, 240, 320);
        Game.selectRound(mode, -1);
        Game.begin();
        Game.state = 1;
    }

    /**
     * Registers the drawable in the 800-unit grid cell that holds the focus, both as an object and
     * for rendering: focus x 1650 falls in column 2.
     */
    private static Drawable place(int item, int type) {
        Drawable d = new Drawable(item, type, Stage3D.focusPos.x, Stage3D.focusPos.z);
        Grid grid = Terrain.grids[(int) (d.position.x / 800.0F)][(int) (d.position.z / 800.0F)];
        grid.objects.addElement(d);
        grid.addRenderable(d);
        return d;
    }

    @Test
    public void theStormSwallowsOnlyWhatItsStrengthCanLift() {
        newRound(1);
        assertEquals(0, Stage3D.stageLevel);
        Drawable heavy = place(7, 1);
        Drawable light = place(0, 1);
        int points = Game.points;
        Game.tick(20);
        assertTrue(light.collected);
        assertFalse("weight 5 needs strength 4", heavy.collected);
        // The light item alone must add at least 38 points in this one tick.
        assertTrue(Game.points >= points + 38);
        assertTrue(Stage3D.swallowed.contains(light));
    }

    @Test
    public void aCareerLevelIsWonWhenItsTargetsAreSwallowedAndAddsProgress() {
        SettingsStore.progress = 0;
        newRound(0);
        // Raising maxStageIndex to 5 lets ten updates at progress 180 reach level 5.
        Stage3D.maxStageIndex = 5;
        for (int i = 0; i < 10; ++i) {
            Stage3D.progress = 180.0F;
            Stage3D.update(0.01F, true);
        }
        assertEquals(5, Stage3D.stageLevel);
        java.util.Vector targets = new java.util.Vector();
        for (int x = 0; x < Terrain.size; ++x) {
            for (int z = 0; z < Terrain.size; ++z) {
                for (int i = 0; i < Terrain.grids[x][z].objects.size(); ++i) {
                    Drawable d = (Drawable) Terrain.grids[x][z].objects.elementAt(i);
                    // Targets are the type 0 drawables of the player's active group.
                    if (d.type == 0 && d.group == Player.activeGroup) {
                        targets.addElement(d);
                    }
                }
            }
        }
        assertTrue(targets.size() > 1);
        // Every target but the first is moved onto the focus, so one tick swallows all but one of
        // them.
        for (int i = 1; i < targets.size(); ++i) {
            ((Drawable) targets.elementAt(i)).position.set(Stage3D.focusPos.x, Stage3D.focusPos.y, Stage3D.focusPos.z);
        }
        Game.tick(20);
        assertEquals("one target left", 6, Game.state);
        ((Drawable) targets.elementAt(0)).position.set(Stage3D.focusPos.x, Stage3D.focusPos.y, Stage3D.focusPos.z);
        Game.tick(20);
        assertEquals("won", 4, Game.state);
        // Winning the first career level raises the saved progress from 0 to 1.
        assertEquals(1, SettingsStore.progress);
    }

    /** The kinds of the objects that appear in a round played for a second at the given points. */
    private static java.util.Vector spawned(int points) {
        java.util.Vector kinds = new java.util.Vector();
        // Snapshots the objects already present so that only new ones are counted.
        java.util.Vector before = new java.util.Vector();
        for (int x = 0; x < Terrain.size; ++x) {
            for (int z = 0; z < Terrain.size; ++z) {
                before.addAll(Terrain.grids[x][z].objects);
            }
        }
        // A spawn rate of 50 with chance 1 spawns objects throughout the 50 ticks, about one
        // second.
        Stage3D.spawnRate = 50.0F;
        Stage3D.spawnChance = 1.0F;
        for (int i = 0; i < 50; ++i) {
            // The points are set again before each tick so that catches during the second cannot
            // unlock more kinds.
            Game.points = points;
            Game.tick(20);
        }
        for (int x = 0; x < Terrain.size; ++x) {
            for (int z = 0; z < Terrain.size; ++z) {
                for (int i = 0; i < Terrain.grids[x][z].objects.size(); ++i) {
                    Drawable d = (Drawable) Terrain.grids[x][z].objects.elementAt(i);
                    // Each item kind is recorded once, however many objects of it appear.
                    if (!before.contains(d) && !kinds.contains(new Integer(d.item))) {
                        kinds.addElement(new Integer(d.item));
                    }
                }
            }
        }
        return kinds;
    }

    @Test
    public void arcadeObjectsAppearByThePointsReachedAndPowerUpsStartTheirParts() {
        newRound(0);
        assertEquals("none in a career round", 0, spawned(0).size());
        newRound(1);
        java.util.Vector kinds = spawned(0);
        assertTrue(kinds.contains(new Integer(0)) && kinds.contains(new Integer(105)));
        assertEquals("only the rows of 0 points", 2, kinds.size());
        assertTrue("more kinds at 10000 points", spawned(10000).size() > 10);

        // Items 103 and 105 placed at the focus act as power-ups: they start the slow timer and
        // the chain timer and leave the points unchanged.
        place(103, 1);
        place(105, 1);
        int points = Game.points;
        Game.tick(20);
        assertEquals("a power-up scores nothing", points, Game.points);
        assertTrue(Stage3D.slowTimer > 0.0F);
        assertTrue("drops freed", Stage3D.chainTimer > 0.0F);
        // About one more second of ticks lets speedScale rise above 1.
        for (int i = 0; i < 50; ++i) {
            Game.tick(20);
        }
        assertTrue("the slow timer speeds the turn", Stage3D.speedScale > 1.0F);
    }
}
