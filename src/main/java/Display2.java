import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The phone's services for the game: the screen size, the texts of the chosen language, images
 * and sounds by id (resource "/" + id), records, application properties and the soft keys.
 */
public final class Display2 implements PlayerListener {
    /** The commands bound to the left and right soft keys, -1 for none. */
    public static int[] softKeys = {-1, -1};
    private static String[] commandLabels = new String[32];
    private static Image[] commandIcons = new Image[32];
    private static Font softKeyFont = Font.getFont(0, Font.STYLE_BOLD, Font.SIZE_SMALL);

    private static String[][] languages;
    private static Hashtable texts;
    private static int language = 0;
    private static Hashtable images = new Hashtable();

    private static final Display2 listener = new Display2();
    private static Player player;
    private static int playing = -1;
    private static int music = -1;
    private static int volume = 3;
    private static int index = 3;

    private static RecordStore openStore;
    private static boolean keepOpen = false;

    private Display2() {
    }

    public static final int width() {
        return Display.getInstance().getWidth();
    }

    public static final int height() {
        return Display.getInstance().getHeight();
    }

    public static final int menuWidth() {
        return width();
    }

    public static final int menuHeight() {
        return height();
    }

    /** The height of the soft-key bar at the foot of the screen. */
    public static final int getSoftKeyBarHeight() {
        return softKeyFont.getHeight() + 4;
    }

    public static final byte[] loadResource(int id) throws IOException {
        return id < 0 ? null : readAll("/" + id);
    }

    static final byte[] readAll(String name) throws IOException {
        InputStream in = Display2.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("no resource " + name);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** The lines of a UTF-8 text resource; "\n" in a line stands for a line break. */
    static final String[] readLines(String name) throws IOException {
        String all = new String(readAll(name), "UTF-8");
        java.util.Vector lines = new java.util.Vector();
        int start = 0;
        while (start < all.length()) {
            int end = all.indexOf('\n', start);
            if (end < 0) {
                end = all.length();
            }
            String line = all.substring(start, end).trim();
            int esc;
            while ((esc = line.indexOf("\\n")) >= 0) {
                line = line.substring(0, esc) + '\n' + line.substring(esc + 2);
            }
            if (line.length() > 0 && line.charAt(0) != '#') {
                lines.addElement(line);
            }
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** The languages as {name, OK label}, one per line of /lang.txt ("name|OK"). */
    public static final String[][] getLanguages() {
        if (languages == null) {
            try {
                String[] lines = readLines("/lang.txt");
                languages = new String[lines.length][];
                for (int i = 0; i < lines.length; ++i) {
                    int bar = lines[i].indexOf('|');
                    languages[i] = new String[]{lines[i].substring(0, bar), lines[i].substring(bar + 1)};
                }
            } catch (IOException e) {
                languages = new String[][]{{"English", "OK"}};
            }
        }
        return languages;
    }

    public static final void setLanguage(int lang) {
        if (lang >= 0 && lang < getLanguages().length && lang != language) {
            language = lang;
            texts = null;
        }
    }

    public static final int getLanguage() {
        return language;
    }

    /** Text id of the chosen language, from /text{language}.txt ("id text" lines). */
    public static final String text(int id) {
        if (texts == null) {
            texts = new Hashtable();
            try {
                String[] lines = readLines("/text" + language + ".txt");
                for (int i = 0; i < lines.length; ++i) {
                    int space = lines[i].indexOf(' ');
                    texts.put(Integer.valueOf(lines[i].substring(0, space)), lines[i].substring(space + 1));
                }
            } catch (IOException e) {
            }
        }
        String text = (String) texts.get(new Integer(id));
        return text == null ? "" + id : text;
    }

    /** Image id (pack << 16 | index); -1 gives null. */
    public static final Image image(int id) {
        if (id < 0) {
            return null;
        }
        Image img = (Image) images.get(new Integer(id));
        if (img == null) {
            try {
                byte[] data = loadResource(id);
                img = Image.createImage(data, 0, data.length);
                images.put(new Integer(id), img);
            } catch (IOException e) {
                return null;
            }
        }
        return img;
    }

    public static final byte[] readRecord(String name) {
        try {
            RecordStore store = open(name, false);
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            close(false);
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static final void writeRecord(String name, byte[] data) {
        try {
            RecordStore store = open(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            close(false);
        } catch (Exception e) {
        }
    }

    private static RecordStore open(String name, boolean create) throws Exception {
        if (openStore != null && !openStore.getName().equals(name)) {
            close(true);
        }
        if (openStore == null) {
            openStore = RecordStore.openRecordStore(name, create);
        }
        return openStore;
    }

    private static void close(boolean always) {
        if (openStore != null && (always || !keepOpen)) {
            try {
                openStore.closeRecordStore();
            } catch (Exception e) {
            }
            openStore = null;
        }
    }

    /** While on, the record store last used stays open for the writes that follow. */
    public static final void setKeepOpen(boolean on) {
        keepOpen = on;
        if (!on) {
            close(true);
        }
    }

    /** Application property number n ("Item-n" in the JAD), null when absent. */
    public static final String appProperty(int n) {
        return Display.midlet == null ? null : Display.midlet.getAppProperty("Item-" + n);
    }

    public static final void setCommandLabel(int id, int textId, Image icon, int kind) {
        commandLabels[id] = text(textId);
        commandIcons[id] = icon;
    }

    public static final void setCommandText(int id, String text) {
        commandLabels[id] = text;
    }

    /** Binds the two soft keys to commands and draws their labels (or icons) at the foot. */
    public static final void drawSoftKeys(Graphics g, int left, int right) {
        softKeys[0] = left;
        softKeys[1] = right;
        int h = getSoftKeyBarHeight();
        int y = height() - 2;
        g.setColor(0);
        g.fillRect(0, height() - h, width(), h);
        g.setFont(softKeyFont);
        g.setColor(16777215);
        for (int side = 0; side < 2; ++side) {
            int command = softKeys[side];
            if (command < 0) {
                continue;
            }
            int x = side == 0 ? 2 : width() - 2;
            int anchor = Graphics.BOTTOM | (side == 0 ? Graphics.LEFT : Graphics.RIGHT);
            if (commandIcons[command] != null) {
                g.drawImage(commandIcons[command], x, y, anchor);
            } else if (commandLabels[command] != null) {
                g.drawString(commandLabels[command], x, y, anchor);
            }
        }
    }

    public static final void clearSoftKeys() {
        softKeys[0] = -1;
        softKeys[1] = -1;
    }

    /**
     * Plays sound id (loops -1: for ever, as music) at the chosen volume; volume 0 is silent. The
     * phone has one player: a sound played a number of times cuts the music off, which comes back
     * when that sound ends.
     */
    public static final void playSound(int id, int loops) {
        if (playing == id && player != null && player.getState() == Player.STARTED) {
            return;
        }
        int back = music;
        releaseSound();
        music = loops < 0 ? id : back;
        if (volume == 0) {
            return;
        }
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(loadResource(id)), "audio/x-wav");
            player.addPlayerListener(listener);
            player.realize();
            player.setLoopCount(loops);
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume * 25);
            }
            player.start();
            playing = id;
        } catch (Throwable e) {
            player = null;
        }
    }

    public final void playerUpdate(Player ended, String event, Object data) {
        if (PlayerListener.END_OF_MEDIA.equals(event) && ended == player && music >= 0 && music != playing) {
            playSound(music, -1);
        }
    }

    /** Stops the sound that plays, and the music. */
    public static final void stopSound() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Throwable e) {
        }
        playing = -1;
        music = -1;
    }

    /** Stops the sound that plays, and the music, and lets its player go. */
    public static final void releaseSound() {
        stopSound();
        if (player != null) {
            player.close();
            player = null;
        }
    }

    public static final int getVolume() {
        return volume;
    }

    public static final void setVolume(int level) {
        volume = level;
    }

    public static final int getIndex() {
        return index;
    }

    public static final void setIndex(int value) {
        index = value;
    }

    /** The next paint starts on a black screen. */
    public static final void clearScreen() {
        Display.getInstance().clearRequested = true;
    }

    /** Paints now. */
    public static final void paintNow() {
        Display.getInstance().repaint();
        Display.getInstance().serviceRepaints();
    }

    /** Blanks the screen at once, before a call that blocks. */
    public static final void blankScreen() {
        clearScreen();
        paintNow();
    }

    /** Unbinds the soft keys and restarts the frame timer. */
    public static final void resetState() {
        clearSoftKeys();
        Display.getInstance().resetTimer();
    }

    /** True: the game's canvas is the screen again; false: another screen covers it. */
    public static final void setCanvasVisible(boolean visible) {
        Display.getInstance().visible = visible;
        if (visible) {
            Display.show(Display.getInstance());
        }
    }

    /** Arrow, fire and keypad keys as the keypad codes 50 up, 52 left, 53 fire, 54 right, 56 down. */
    public static final int gameAction(int key) {
        switch (key) {
            case -1:
            case 50:
                return 50;
            case -3:
            case 52:
                return 52;
            case -5:
            case 53:
                return 53;
            case -4:
            case 54:
                return 54;
            case -2:
            case 56:
                return 56;
            default:
                return 0;
        }
    }

    public static final MapScreen createMapScreen() {
        return new MapScreen();
    }

    public static final ProfileScreen createProfileScreen() {
        return new ProfileScreen();
    }
}
