/*
 * Lays out, draws and drives a menu screen on a Graphics, either a list whose rows are picked with
 * the keys or a scrolling text page. Key events only record a pending {kind, command} pair, which
 * the owner polls once per frame through getCommand; that call also advances the animations of the
 * title panel and of the selected row's panel. Each paint runs paintItems twice without Graphics
 * to measure, fixes the scroll from those numbers, then runs it a third time to draw inside a
 * clip. Wrapped text lines go into a static table shared by every menu until clearCache empties
 * it.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A menu screen: a list (type 0) of items with an icon and a command, and choices changed by
 * left and right, or a text screen (type 1) of wrapped paragraphs and pictures. Items sit in
 * slots; empty slots are skipped. The soft keys give commands set by setSoftKey.
 */
public final class Menu {
    /**
     * Each paint fills the whole menu area with BACKGROUND; HIGHLIGHT fills only the selected row.
     */
    private static final int BACKGROUND = 1056832;
    private static final int HIGHLIGHT = 3170464;
    private static StyledFont defaultTitleFont;
    private static StyledFont defaultItemFont;
    private static StyledFont defaultSelectedFont;
    private static Image[] scrollArrows;
    /**
     * Shared by every Menu and keyed by "width:text". It is never trimmed, so it keeps growing
     * until clearCache is called.
     */
    private static Hashtable lineCache = new Hashtable();

    /**
     * In a list this must hold a valid slot before paint, because paint reads
     * rowHeight(selectedIndex); setCurrent moves it off empty and text slots.
     */
    public int selectedIndex;
    private int type;
    private int layout;
    private int style;
    /**
     * These take the static defaults when the menu is created, so a later setFonts call only
     * affects menus created after it.
     */
    private StyledFont titleFont = defaultTitleFont;
    private StyledFont itemFont = defaultItemFont;
    private StyledFont selectedFont = defaultSelectedFont;
    private String title;
    private Image titleIcon;
    private TextPanel titlePanel;
    /**
     * Per slot: -1 is empty, 1 is a text block (pictures, panel, wrapped paragraphs) that can't be
     * selected, 2 is a choice, and any other kind is a plain selectable row.
     */
    private int[] kinds;
    private String[] texts;
    private TextPanel[] panels;
    private Image[][] icons;
    private int[] commands;
    private String[][] options;
    private int[] values;
    private int[] counts;
    private int[] softKeys = {-1, -1};
    private int left;
    private int top;
    private int width;
    private int height;
    /**
     * Pixels the content is shifted up. In a list, paint recomputes it to keep the selected row in
     * view. In text mode, move changes it and paint clamps it.
     */
    private int scroll;
    /**
     * Waits for getCommand to read it. A newer key event overwrites a command that hasn't been
     * read yet.
     */
    private int[] pending;

    /** type 0 list, 1 text; count slots; layout bit 0 centres across, bit 1 centres down. */
    public final void init(int type, int count, int layout) {
        // Calling this again replaces every slot array, so any earlier items are lost; the title,
        // soft keys and bounds are left as they were.
        this.type = type;
        this.layout = layout;
        kinds = new int[count];
        texts = new String[count];
        panels = new TextPanel[count];
        icons = new Image[count][];
        commands = new int[count];
        options = new String[count][];
        values = new int[count];
        counts = new int[count];
        for (int i = 0; i < count; ++i) {
            // Every slot starts out empty until addItem or addChoice fills it.
            kinds[i] = -1;
        }
    }

    /** Style 4 draws the menu as a framed box; style 8 leaves out the header and footer panels. */
    public final void setStyle(int style) {
        this.style = style;
    }

    public final void setColors(StyledFont title, StyledFont item, StyledFont selected) {
        titleFont = title;
        itemFont = item;
        selectedFont = selected;
    }

    public static final void setFonts(StyledFont title, StyledFont item, StyledFont selected) {
        defaultTitleFont = title;
        defaultItemFont = item;
        defaultSelectedFont = selected;
    }

    /** The scroll arrows: frame 0 points up, frame 1 down. */
    public static final void setScrollArrows(Image[] arrows) {
        scrollArrows = arrows;
    }

    public static final void clearCache() {
        lineCache.clear();
    }

    public final void setTitle(String text, Image icon, int align) {
        title = text;
        titleIcon = icon;
    }

    public final void setTitle(String text, TextPanel panel, int align) {
        title = text;
        titlePanel = panel;
    }

    /**
     * Overwrites the slot and leaves its icons alone; the Image[] form below leaves the panel
     * alone instead. A slot outside 0..count-1 throws.
     */
    public final void addItem(int slot, int kind, String text, TextPanel panel, int command) {
        kinds[slot] = kind;
        texts[slot] = text;
        panels[slot] = panel;
        commands[slot] = command;
    }

    public final void addItem(int slot, int kind, String text, Image[] pictures, int command) {
        kinds[slot] = kind;
        texts[slot] = text;
        icons[slot] = pictures;
        commands[slot] = command;
    }

    /** A choice of count values, 0 to count - 1, shown as numbers. */
    public final void addChoice(int slot, String text, TextPanel panel, int value, int count, int command) {
        // paintRow indexes options and icons by the value, and change computes modulo count, so
        // value should lie in 0..count-1 and count must be positive.
        addItem(slot, 2, text, panel, command);
        values[slot] = value;
        counts[slot] = count;
    }

    /** A choice among named values, each with an optional picture. */
    public final void addChoice(int slot, String text, TextPanel panel, String[] names, Image[] pictures, int command) {
        // Starts at value 0 with one value per name. pictures is indexed by the same value, so it
        // needs at least as many entries as names.
        addChoice(slot, text, panel, 0, names.length, command);
        options[slot] = names;
        icons[slot] = pictures;
    }

    public final int getValue(int slot) {
        return values[slot];
    }

    public final void setValue(int slot, int value) {
        values[slot] = value;
    }

    /** side 0 is the left soft key, 1 the right one; command 0 selects the item. */
    public final void setSoftKey(int command, int side) {
        softKeys[side] = command;
    }

    public final void setSize(int w, int h) {
        setBounds(0, 0, w, h);
    }

    public final void setBounds(int x, int y, int w, int h) {
        left = x;
        top = y;
        width = w;
        height = h;
    }

    public final void setCurrent(int slot) {
        selectedIndex = slot;
        // In list mode an empty or text slot is replaced by the next selectable slot after it,
        // wrapping round to the start.
        if (type == 0 && !selectable(slot)) {
            move(1);
        }
        // Zeroing the scroll lets the next paint bring the new row into view from the top.
        scroll = 0;
    }

    public final void reset() {
        // Drops any command that hasn't been read. Text pages keep their scroll position; lists
        // start again from the top.
        pending = null;
        if (type == 0) {
            scroll = 0;
        }
    }

    private boolean selectable(int slot) {
        return slot >= 0 && slot < kinds.length && kinds[slot] != -1 && kinds[slot] != 1;
    }

    private void move(int step) {
        if (type == 1) {
            // One step scrolls by one text line. Only the lower limit is kept here; paint clamps
            // the upper limit against the content height.
            scroll = Math.max(0, scroll + step * itemFont.getHeight());
            return;
        }
        // Tries each slot in turn in the step direction, wrapping round; i = kinds.length lands
        // back on the current slot, so the selection stays put when nothing else can be selected.
        for (int i = 1; i <= kinds.length; ++i) {
            // Java's % keeps the sign of a negative number, so the length is added before taking
            // the second modulo. Example with 5 slots, index 0, step -1: ((0 - 1) % 5 + 5) % 5 =
            // 4.
            int slot = ((selectedIndex + step * i) % kinds.length + kinds.length) % kinds.length;
            if (selectable(slot)) {
                selectedIndex = slot;
                return;
            }
        }
    }

    private void change(int step) {
        if (type == 0 && selectable(selectedIndex) && kinds[selectedIndex] == 2) {
            int n = counts[selectedIndex];
            // Wraps the value around. Example with n 3, value 0, step -1: (0 - 1 + 3) % 3 = 2. The
            // new pending command tells the owner that the value changed.
            values[selectedIndex] = (values[selectedIndex] + step + n) % n;
            pending = new int[]{1, commands[selectedIndex]};
        }
    }

    private void select() {
        if (type == 1) {
            // On a text page, selecting fires the left soft key's command, but only when that
            // command is above 0.
            if (softKeys[0] > 0) {
                pending = new int[]{0, softKeys[0]};
            }
        } else if (selectable(selectedIndex)) {
            if (kinds[selectedIndex] == 2) {
                // Selecting a choice moves it to its next value instead of firing a plain command.
                change(1);
            } else {
                pending = new int[]{1, commands[selectedIndex]};
            }
        }
    }

    /** Key events: type 0 pressed, 1 released, 3 the soft-key command key. */
    public final void handleKey(int key, int type) {
        // Inside this method the parameter type is the event type and hides the menu-type field;
        // select and move still read the field. Key 0 selects, a key equal to either soft-key
        // command posts {0, key}, and any other key is ignored.
        if (type == 3) {
            if (key == 0) {
                select();
            } else if (key == softKeys[0] || key == softKeys[1]) {
                pending = new int[]{0, key};
            }
            return;
        }
        // Only presses act; releases and any other event types are dropped.
        if (type != 0) {
            return;
        }
        // Actions 50 and 56 move the selection back and forward, 52 and 54 step a choice down and
        // up, and 53 selects.
        switch (Display2.gameAction(key)) {
            case 50:
                move(-1);
                break;
            case 56:
                move(1);
                break;
            case 52:
                change(-1);
                break;
            case 54:
                change(1);
                break;
            case 53:
                select();
                break;
            default:
                break;
        }
    }

    /** {1, item command} on a selection, {0, soft-key command} on a soft key, else null. */
    public final int[] getCommand(int elapsed) {
        // Only the title panel and the selected row's panel advance, so call this once per frame
        // with the elapsed time.
        if (titlePanel != null) {
            titlePanel.tick(elapsed);
        }
        if (type == 0 && selectable(selectedIndex) && panels[selectedIndex] != null) {
            panels[selectedIndex].tick(elapsed);
        }
        // The command is read and cleared at once, so each one is returned a single time.
        int[] result = pending;
        pending = null;
        return result;
    }

    private String[] lines(String text, int w) {
        // Width is part of the key, so one text wrapped at two widths gets two entries. Widths are
        // measured with this menu's itemFont, which is not in the key.
        String key = w + ":" + text;
        String[] cached = (String[]) lineCache.get(key);
        if (cached != null) {
            return cached;
        }
        Vector result = new Vector();
        int start = 0;
        // Each pass ends one line. Word ends (a space, a newline or the end of the text) are
        // checked one by one; fit holds the last end whose line still fits in w. The scan stops at
        // the first end that is too wide once at least one word fits. Example: "ab cd" where only
        // "ab" fits gives "ab", then "cd".
        while (start < text.length()) {
            int end = start;
            int fit = start;
            while (end < text.length() && text.charAt(end) != '\n') {
                end++;
                if (end == text.length() || text.charAt(end) == ' ' || text.charAt(end) == '\n') {
                    if (itemFont.stringWidth(text.substring(start, end)) > w && fit > start) {
                        break;
                    }
                    fit = end;
                }
            }
            // When not even the first word fits, the whole word up to the scan's stop is kept on
            // one line rather than broken.
            if (fit == start) {
                fit = end;
            }
            result.addElement(text.substring(start, fit));
            start = fit;
            // Skips the spaces and newlines after the line. Each newline followed directly by
            // another adds an empty line, so "a\n\nb" gives "a", "", "b".
            while (start < text.length() && (text.charAt(start) == ' ' || text.charAt(start) == '\n')) {
                if (text.charAt(start++) == '\n' && start < text.length() && text.charAt(start) == '\n') {
                    result.addElement("");
                }
            }
        }
        String[] array = new String[result.size()];
        result.copyInto(array);
        lineCache.put(key, array);
        return array;
    }

    public final void paint(Graphics g) {
        paint(g, left, top);
    }

    public final void paint(Graphics g, int x, int y) {
        // The visible bottom leaves room for the soft-key bar unless style bit 4 frames the menu
        // as a box.
        int bottom = y + height - ((style & 4) != 0 ? 0 : Display2.getSoftKeyBarHeight());
        g.setClip(x, y, width, height);
        g.setColor(BACKGROUND);
        g.fillRect(x, y, width, height);
        if ((style & 4) != 0) {
            g.setColor(16777215);
            g.drawRect(x, y, width - 1, height - 1);
        }
        int cx = x + width / 2;
        int ty = y + 4;
        // The shared header and footer panels are drawn only when neither bit 4 nor bit 8 of the
        // style is set.
        if ((style & 12) == 0 && DCWind3D.headerPanel != null) {
            DCWind3D.headerPanel.paint(g, cx, ty + DCWind3D.headerPanel.getOffset());
            ty += DCWind3D.headerPanel.getHeight();
        }
        if (titlePanel != null) {
            // Panels paint centred on the given point, so adding getOffset puts the panel's top at
            // ty.
            titlePanel.paint(g, cx, ty + titlePanel.getOffset());
            ty += titlePanel.getHeight() + 2;
        }
        if (titleIcon != null) {
            g.drawImage(titleIcon, cx, ty, Graphics.HCENTER | Graphics.TOP);
            ty += titleIcon.getHeight() + 2;
        }
        if (title != null) {
            titleFont.draw(g, title, cx, ty, Graphics.HCENTER | Graphics.TOP);
            ty += titleFont.getHeight() + 4;
        }
        if ((style & 12) == 0 && DCWind3D.footerPanel != null) {
            bottom -= DCWind3D.footerPanel.getHeight();
            DCWind3D.footerPanel.paint(g, cx, bottom + DCWind3D.footerPanel.getOffset());
        }
        // Passing no Graphics only measures, here the total content height with no scroll applied.
        int contentHeight = paintItems(null, x, ty, ty, bottom, false);
        if (type == 0) {
            // This pass returns the unscrolled top of the selected row. The scroll then changes
            // only as much as needed to show the whole row. Example: ty 40, bottom 200, selTop
            // 230, rowH 20, scroll 0 gives 250 > 200, so scroll becomes 50 and the row sits at
            // 180..200.
            int selTop = paintItems(null, x, ty, ty, bottom, true);
            int rowH = rowHeight(selectedIndex);
            if (selTop - scroll < ty) {
                scroll = selTop - ty;
            } else if (selTop + rowH - scroll > bottom) {
                scroll = selTop + rowH - bottom;
            }
        } else {
            // Text pages clamp the scroll to 0 up to content minus visible height; content 300 in
            // a 160-pixel area allows at most 140.
            scroll = Math.min(scroll, Math.max(0, contentHeight - (bottom - ty)));
        }
        g.setClip(x, ty, width, bottom - ty);
        int oy = ty - scroll;
        // With layout bit 1, content shorter than the area is centred vertically and the scroll is
        // ignored.
        if ((layout & 2) != 0 && contentHeight < bottom - ty) {
            oy = ty + (bottom - ty - contentHeight) / 2;
        }
        paintItems(g, x, oy, ty, bottom, false);
        g.setClip(x, y, width, height);
        // Arrows need both frames; frame 0 shows when scrolled down, frame 1 while more content
        // lies below.
        if (scrollArrows != null && scrollArrows.length > 1 && scrollArrows[0] != null) {
            if (scroll > 0) {
                g.drawImage(scrollArrows[0], cx, ty, Graphics.HCENTER | Graphics.TOP);
            }
            if (contentHeight - scroll > bottom - ty) {
                g.drawImage(scrollArrows[1], cx, bottom, Graphics.HCENTER | Graphics.BOTTOM);
            }
        }
        // The soft keys sit outside the menu bounds, so the clip opens to the whole display first.
        g.setClip(0, 0, Display2.width(), Display2.height());
        Display2.drawSoftKeys(g, softKeys[0], softKeys[1]);
    }

    private int rowHeight(int slot) {
        // Text blocks are sized by the flow in paintItems, not as rows. A row is the taller of
        // font and panel plus 6 pixels: font 14 and panel 20 give 26.
        if (kinds[slot] == 1) {
            return 0;
        }
        int h = itemFont.getHeight();
        if (panels[slot] != null) {
            h = Math.max(h, panels[slot].getHeight());
        }
        return h + 6;
    }

    /**
     * Lays out the slots from oy down and draws them on g (none: only measures). Gives the height
     * of the content, or with measureSelected the top of the selected row.
     */
    private int paintItems(Graphics g, int x, int oy, int clipTop, int clipBottom, boolean measureSelected) {
        int yy = oy;
        // Wrapped text keeps an 8-pixel margin on each side, which matches the x + 8 left edge
        // used below.
        int textWidth = width - 16;
        for (int slot = 0; slot < kinds.length; ++slot) {
            if (kinds[slot] == -1) {
                continue;
            }
            if (measureSelected && slot == selectedIndex) {
                // Returns before the selected slot adds its own height, which gives the top of
                // that row.
                return yy;
            }
            if (kinds[slot] == 1) {
                if (icons[slot] != null) {
                    for (int i = 0; i < icons[slot].length; ++i) {
                        if (icons[slot][i] != null) {
                            if (g != null) {
                                g.drawImage(icons[slot][i], x + width / 2, yy, Graphics.HCENTER | Graphics.TOP);
                            }
                            yy += icons[slot][i].getHeight() + 2;
                        }
                    }
                }
                if (panels[slot] != null) {
                    if (g != null) {
                        panels[slot].paint(g, x + width / 2, yy + panels[slot].getOffset());
                    }
                    yy += panels[slot].getHeight() + 2;
                }
                if (texts[slot] != null) {
                    String[] rows = lines(texts[slot], textWidth);
                    for (int i = 0; i < rows.length; ++i) {
                        // Only lines that overlap the clip are drawn, but yy still advances for
                        // every line, so the measured height stays the same with or without
                        // drawing.
                        if (g != null && yy + itemFont.getHeight() > clipTop && yy < clipBottom) {
                            if ((layout & 1) != 0) {
                                itemFont.draw(g, rows[i], x + width / 2, yy, Graphics.HCENTER | Graphics.TOP);
                            } else {
                                itemFont.draw(g, rows[i], x + 8, yy, Graphics.LEFT | Graphics.TOP);
                            }
                        }
                        yy += itemFont.getHeight();
                    }
                    // Each text paragraph block is followed by a 4-pixel gap.
                    yy += 4;
                }
                continue;
            }
            int h = rowHeight(slot);
            if (g != null) {
                paintRow(g, slot, x, yy, h);
            }
            yy += h;
        }
        return yy - oy;
    }

    private void paintRow(Graphics g, int slot, int x, int y, int h) {
        boolean selected = slot == selectedIndex;
        if (selected) {
            g.setColor(HIGHLIGHT);
            // The highlight is inset 4 pixels on each side and stops 2 pixels short of the row
            // height, leaving a gap between rows.
            g.fillRect(x + 4, y, width - 8, h - 2);
            if (DCWind3D.cursorPanel != null) {
                DCWind3D.cursorPanel.paint(g, x + 10, y + (h >> 1));
            }
        }
        StyledFont font = selected ? selectedFont : itemFont;
        // Labels start 20 pixels in, clear of the cursor at x + 10. A row panel pushes them on by
        // its width plus 4.
        int tx = x + 20;
        if (panels[slot] != null) {
            panels[slot].paint(g, tx + panels[slot].getWidth() / 2, y + (h >> 1));
            tx += panels[slot].getWidth() + 4;
        }
        String text = texts[slot];
        if (kinds[slot] == 2) {
            // A named choice shows the option at its value, and a numeric one shows the number.
            // Either way it is drawn right-aligned inside "< >".
            String value = options[slot] != null ? options[slot][values[slot]] : "" + values[slot];
            if (icons[slot] != null && icons[slot][values[slot]] != null) {
                g.drawImage(icons[slot][values[slot]], x + width - 24, y + (h >> 1), Graphics.RIGHT | Graphics.VCENTER);
            }
            font.draw(g, "< " + value + " >", x + width - 8, y + 3, Graphics.RIGHT | Graphics.TOP);
        }
        if (text != null) {
            // Choice labels stay left-aligned even when layout bit 1 centres text, so they keep to
            // the side away from the value on the right.
            if ((layout & 1) != 0 && kinds[slot] != 2) {
                font.draw(g, text, x + width / 2, y + 3, Graphics.HCENTER | Graphics.TOP);
            } else {
                font.draw(g, text, tx, y + 3, Graphics.LEFT | Graphics.TOP);
            }
        }
    }
}
