/*
 * Keeps one high-score list for each table the game names, each sorted from highest to lowest and
 * holding at most ten values with their players' names. The constructor reads every list from
 * record "hs", and addScores inserts new values and writes all the tables back. That record holds,
 * for each table in turn, a count followed by that many value and UTF name pairs. open builds a
 * Menu for one table, and handleKey, update and paint work on that menu, so open has to come
 * first.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The high-score tables, one for each name of the game's getScoreTables(): the ten best values of
 * each, written through its toText, kept in record "hs".
 */
public final class MapScreen {
    private static final int ENTRIES = 10;
    private int[][] values;
    private String[][] names;
    private Menu menu;

    public MapScreen() {
        int tables = Display.getInstance().getScoreTables().length;
        // Tables start empty, so a missing record shows no entries.
        values = new int[tables][0];
        names = new String[tables][0];
        byte[] data = Display2.readRecord("hs");
        if (data != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                for (int t = 0; t < tables; ++t) {
                    int n = in.readInt();
                    values[t] = new int[n];
                    names[t] = new String[n];
                    for (int i = 0; i < n; ++i) {
                        values[t][i] = in.readInt();
                        names[t][i] = in.readUTF();
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /** Enters values (with their players' names, when given) in table; other tables are none. */
    public final void addScores(int table, int[] entered, String[] players) {
        if (table < 0 || table >= values.length) {
            return;
        }
        for (int i = 0; i < entered.length; ++i) {
            int n = values[table].length;
            int rank = 0;
            // The rank falls after every value that is greater or equal, so ties go below older
            // entries: entering 70 into 90, 70, 70 gives rank 3.
            while (rank < n && values[table][rank] >= entered[i]) {
                rank++;
            }
            // A value below a full list of ten is dropped.
            if (rank >= ENTRIES) {
                continue;
            }
            // The list grows by one until it holds ten; after that the lowest entry falls off the
            // end.
            int kept = Math.min(n + 1, ENTRIES);
            int[] v = new int[kept];
            String[] s = new String[kept];
            // from skips the slot taken by the new value, so older entries shift down by one.
            for (int k = 0, from = 0; k < kept; ++k) {
                if (k == rank) {
                    v[k] = entered[i];
                    s[k] = players == null ? "" : players[i];
                } else {
                    v[k] = values[table][from];
                    s[k] = names[table][from++];
                }
            }
            values[table] = v;
            names[table] = s;
        }
        // All tables are written once after every value has been entered.
        save();
    }

    private void save() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (int t = 0; t < values.length; ++t) {
                out.writeInt(values[t].length);
                for (int i = 0; i < values[t].length; ++i) {
                    out.writeInt(values[t][i]);
                    out.writeUTF(names[t][i]);
                }
            }
        } catch (Exception e) {
        }
        Display2.writeRecord("hs", bytes.toByteArray());
    }

    /** Opens table t. */
    public final void open(int t) {
        Display game = Display.getInstance();
        int n = values[t].length;
        menu = Display.newMenu();
        // At least one row is created, so an empty table can show text 330.
        menu.init(0, Math.max(n, 1), 0);
        menu.setTitle(game.getScoreTables()[t][0], (javax.microedition.lcdui.Image) null, 1);
        if (n == 0) {
            menu.addItem(0, 1, Display2.text(330), (javax.microedition.lcdui.Image[]) null, -1);
        }
        for (int i = 0; i < n; ++i) {
            menu.addItem(i, 0, (i + 1) + ".  " + game.toText(values[t][i]) + "  " + names[t][i], (TextPanel) null, -1);
        }
        menu.setSoftKey(5, 1);
        menu.setSize(Display2.width(), Display2.height());
        menu.setCurrent(0);
        menu.reset();
    }

    public final void handleKey(int key, int type) {
        menu.handleKey(key, type);
    }

    /** 1 once the player leaves the table, else 0. */
    public final int update(int elapsed) {
        int[] command = menu.getCommand(elapsed);
        // Command 0, the soft key bound in open, ends the table.
        return command != null && command[0] == 0 ? 1 : 0;
    }

    public final void paint(Graphics g) {
        menu.paint(g, 0, 0);
    }
}
