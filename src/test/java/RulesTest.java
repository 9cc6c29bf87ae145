/*
 * Checks the Menu key rules and the level loader directly, with no emulator start. The first test
 * builds small menus and reads back what each key produced with getCommand(0); the second loads
 * level 0 and probes Terrain's heights, colours and strip types at chosen points.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The rules the menus and the level rest on, without the emulator. */
public class RulesTest {
    /**
     * Two items carry the values 10 and 12, then a choice item, and soft keys 0 and 5 take slots 0
     * and 1; the first item is made current, and the test expects fire on it to report {1, 10}.
     */
    private static Menu list() {
        Menu menu = new Menu();
        menu.init(0, 5, 0);
        menu.addItem(0, 0, "a", (TextPanel) null, 10);
        menu.addItem(2, 0, "b", (TextPanel) null, 12);
        menu.addChoice(4, "volume", null, 4, 5, 106);
        menu.setSoftKey(0, 0);
        menu.setSoftKey(5, 1);
        menu.setCurrent(0);
        return menu;
    }

    @Test
    public void fireAndTheSelectSoftKeyGiveTheItemOtherSoftKeysTheirCommand() {
        Menu menu = list();
        menu.handleKey(Phone.FIRE, 0);
        assertArrayEquals(new int[]{1, 10}, menu.getCommand(0));
        menu.handleKey(0, 3);
        assertArrayEquals(new int[]{1, 10}, menu.getCommand(0));
        menu.handleKey(5, 3);
        assertArrayEquals(new int[]{0, 5}, menu.getCommand(0));
        // Key 7 was given to no setSoftKey call, so no command is expected.
        menu.handleKey(7, 3);
        assertNull("a command the menu has not", menu.getCommand(0));

        Menu text = new Menu();
        text.init(1, 1, 0);
        // The menu is initialised with 1 as its first argument and holds one text item and one
        // soft key, so fire is expected to give that soft key's command {0, 2}.
        text.addItem(0, 1, "quit?", (javax.microedition.lcdui.Image[]) null, -1);
        text.setSoftKey(2, 0);
        text.handleKey(Phone.FIRE, 0);
        assertArrayEquals("fire on a text screen is its left soft key", new int[]{0, 2}, text.getCommand(0));
    }

    @Test
    public void theLevelFileGivesHeightsColoursAndRoadStrips() {
        MathTables.init();
        DajmGraphics.init(0, 0, 240, 320);
        assertEquals(5, Terrain.levelCount());
        Terrain.load(0);
        assertEquals(6, Terrain.size);
        assertEquals(4800.0F, Terrain.extent, 0.0F);
        // The expected heights fit nodes 4800 / 6 = 800 apart: 2400 is a node, and 2000 lies
        // midway between 1600 and 2400.
        assertEquals("at a node", 0.2F, Terrain.heightAt(2400.0F, 0.0F), 1e-6F);
        assertEquals("halfway between nodes", 0.15F, Terrain.heightAt(2000.0F, 0.0F), 1e-6F);
        // A point off the map must give height 0 with zero tolerance, and 5000, beyond the 4800
        // extent, must give colour 0.
        assertEquals("outside", 0.0F, Terrain.heightAt(-1.0F, 100.0F), 0.0F);
        assertEquals(0, Terrain.colourAt(5000.0F, 100.0F));
        assertEquals("no road at the far corner", 0, Terrain.grids[0][0].stripType);
        assertEquals("a crossing: both strips", 1, Terrain.grids[3][2].stripType);
        assertEquals("a road along z: the column strip", 3, Terrain.grids[3][0].stripType);
    }
}
