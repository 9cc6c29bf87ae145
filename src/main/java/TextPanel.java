import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated sprite: its frames come from frames(..), by resource id. An animation is one image
 * holding its frames side by side; /anims.txt gives the frame count of each ("id count" lines).
 */
public final class TextPanel {
    private static final int FRAME_TIME = 100;
    private static Hashtable frameCounts = new Hashtable();

    private Image[] frames;
    private boolean loop;
    private int time;

    public TextPanel(Image[] frames, boolean loop) {
        this.frames = frames;
        this.loop = loop;
    }

    public static final void loadFrameCounts() throws IOException {
        String[] lines = Display2.readLines("/anims.txt");
        for (int i = 0; i < lines.length; ++i) {
            int space = lines[i].indexOf(' ');
            frameCounts.put(Integer.valueOf(lines[i].substring(0, space)), Integer.valueOf(lines[i].substring(space + 1)));
        }
    }

    /** All the frames of animation id. */
    public static final Image[] frames(int id) {
        return frames(id, 0, frameCount(id) - 1);
    }

    private static int frameCount(int id) {
        Integer count = (Integer) frameCounts.get(new Integer(id));
        return count == null ? 1 : count.intValue();
    }

    /** One frame from each image id. */
    public static final Image[] frames(int[] ids) {
        Image[] result = new Image[ids.length];
        for (int i = 0; i < ids.length; ++i) {
            result[i] = Display2.image(ids[i]);
        }
        return result;
    }

    /** Frames first to last of animation id. */
    public static final Image[] frames(int id, int first, int last) {
        int n = frameCount(id);
        Image strip = Display2.image(id);
        Image[] result = new Image[last - first + 1];
        if (strip == null) {
            return result;
        }
        int w = strip.getWidth() / n;
        for (int i = first; i <= last; ++i) {
            result[i - first] = n == 1 ? strip : Image.createImage(strip, i * w, 0, w, strip.getHeight(), 0);
        }
        return result;
    }

    public final void tick(int elapsed) {
        time += elapsed;
        if (!loop && time >= frames.length * FRAME_TIME) {
            time = frames.length * FRAME_TIME - 1;
        }
    }

    private Image frame() {
        return frames.length == 0 ? null : frames[time / FRAME_TIME % frames.length];
    }

    public final int getWidth() {
        Image img = frame();
        return img == null ? 0 : img.getWidth();
    }

    public final int getHeight() {
        Image img = frame();
        return img == null ? 0 : img.getHeight();
    }

    /** How far the frame reaches above the point it is painted at: it is painted centred there. */
    public final int getOffset() {
        return getHeight() >> 1;
    }

    public final void paint(Graphics g, int x, int y) {
        Image img = frame();
        if (img != null) {
            g.drawImage(img, x, y, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
}
