/*
 * Pairs an lcdui Font with a text colour and an outline colour. Measuring goes straight to the
 * font; drawing stamps the outline first and then the text on top.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** An lcdui font with its text colour and the colour of the outline drawn around the text. */
public final class StyledFont {
    private final Font font;
    private final int color;
    private final int outline;

    public StyledFont(Font font, int color, int outline) {
        this.font = font;
        this.color = color;
        this.outline = outline;
    }

    public final int getHeight() {
        return font.getHeight();
    }

    public final int stringWidth(String text) {
        return font.stringWidth(text);
    }

    /**
     * Draws the text four times, shifted one pixel left, right, up and down, in the outline
     * colour, then once in place in the text colour. It leaves the Graphics set to this font and
     * colour.
     */
    public final void draw(Graphics g, String text, int x, int y, int anchor) {
        g.setFont(font);
        g.setColor(outline);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }
}
