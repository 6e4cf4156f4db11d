/*
 * A panel of the screens: a title, a list of items (text lines, chosen items and choices whose
 * option steps), two softkeys and a highlight, drawn in its bounds with wrapped text. The panel
 * last activated is the active one: its softkeys are the softkey bar's and the engine resolves
 * softkey presses against them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Panel
{
    private static final int MAX_ITEMS = 10;
    private static final int PAD = 4;
    private static final int BOX_COLOUR = 0xFFFFFF;
    private static final int EDGE_COLOUR = 0x1C5C7C;
    private static final int HIGHLIGHT_COLOUR = 0xFFD040;
    /**
     * Frame images: the four corners, then the left and right ends of the highlight.
     */
    private static Image[] skin;
    static Panel active;
    public int style;
    /**
     * Graphics anchor bits for the texts: 1 centres them across, 2 centres the content down.
     */
    private int anchor;
    /**
     * Items shown at once; the list scrolls to keep the highlight among them.
     */
    private int rows = MAX_ITEMS;
    private int gap;
    private int x;
    private int y;
    private int width;
    private int height;
    String title;
    private Object titleIcon;
    private int titleAnchor;
    int count;
    private final int[] ids = new int[MAX_ITEMS];
    private final int[] flags = new int[MAX_ITEMS];
    private final int[] commands = new int[MAX_ITEMS];
    final String[] texts = new String[MAX_ITEMS];
    private final Object[] icons = new Object[MAX_ITEMS];
    private final String[][] options = new String[MAX_ITEMS][];
    private final int[] toggles = new int[MAX_ITEMS];
    int selected = -1;
    private int first;
    /**
     * Commands on the left (0) and right (1) softkey, -1 for none.
     */
    final int[] softkeys = {-1, -1};
    private int[] action;
    /**
     * Text styles of the title, the items and the highlighted item; null draws the default.
     */
    private TextInputField[] fields = new TextInputField[3];

    public static void setSkin(Image topLeft, Image topRight, Image bottomLeft, Image bottomRight, Image barLeft, Image barRight) {
        skin = new Image[]{topLeft, topRight, bottomLeft, bottomRight, barLeft, barRight};
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public void setLayout(int anchor, int rows, int gap) {
        this.anchor = anchor;
        this.rows = rows;
        this.gap = gap;
    }

    public void setTitle(String text, SpriteSheet sprite, int anchor) {
        title = text;
        titleIcon = sprite;
        titleAnchor = anchor;
    }

    public void setTitleImage(String text, Image image, int anchor) {
        title = text;
        titleIcon = image;
        titleAnchor = anchor;
    }

    /**
     * Flags 1 make a text line that cannot be chosen, 0 an item that can.
     */
    public void addItem(int item, int flags, String text, SpriteSheet sprite, int cmd) {
        add(item, flags, text, sprite, null, cmd);
    }

    public void addImageItem(int item, int flags, String text, Image[] images, int cmd) {
        add(item, flags, text, images == null ? null : images[0], null, cmd);
    }

    /**
     * A choice steps through its options; its toggle is the index of the current one. Option
     * icons are not drawn.
     */
    public void addChoice(int item, String text, SpriteSheet sprite, String[] options, SpriteSheet optionSprite, int cmd) {
        add(item, 0, text, sprite, options, cmd);
    }

    public void addImageChoice(int item, String text, Image[] images, String[] options, Image[] optionImages, int cmd) {
        add(item, 0, text, images == null ? null : images[0], options, cmd);
    }

    private void add(int item, int itemFlags, String text, Object icon, String[] itemOptions, int cmd) {
        ids[count] = item;
        flags[count] = itemFlags;
        texts[count] = text;
        icons[count] = icon;
        options[count] = itemOptions;
        commands[count] = cmd;
        if (selected < 0 && itemFlags == 0) {
            selected = count;
        }
        count++;
    }

    private int indexOf(int item) {
        for (int i = 0; i < count; i++) {
            if (ids[i] == item) {
                return i;
            }
        }
        return -1;
    }

    public void setText(int item, String text) {
        texts[indexOf(item)] = text;
    }

    public int getToggle(int item) {
        return toggles[indexOf(item)];
    }

    public void setToggle(int item, int value) {
        toggles[indexOf(item)] = value;
    }

    public void setSoftkey(int cmd, int side) {
        softkeys[side] = cmd;
    }

    public void attachTextFields(TextInputField titleField, TextInputField itemField, TextInputField highlightField) {
        fields = new TextInputField[]{titleField, itemField, highlightField};
    }

    private Font font(int slot) {
        return fields[slot] == null ? Font.getDefaultFont() : fields[slot].font;
    }

    private String label(int i) {
        return options[i] == null ? texts[i] : texts[i] + ": " + options[i][toggles[i]];
    }

    private int iconWidth(Object icon) {
        if (icon instanceof Image) {
            return ((Image) icon).getWidth() + PAD;
        }
        return icon == null ? 0 : font(1).getHeight() + PAD;
    }

    /**
     * The width that the widest line needs, at most maxWidth.
     */
    public int getPreferredWidth(int maxWidth) {
        int inner = maxWidth - 2 * PAD;
        int w = title == null ? 0 : widest(wrap(title, font(0), inner), font(0));
        for (int i = 0; i < count; i++) {
            int iw = iconWidth(icons[i]);
            w = Math.max(w, iw + widest(wrap(label(i), font(1), inner - iw), font(1)));
        }
        return Math.min(maxWidth, w + 2 * PAD);
    }

    public int getPreferredHeight(int width, int maxHeight) {
        return Math.min(maxHeight, contentHeight(width) + 2 * PAD);
    }

    private int contentHeight(int width) {
        int inner = width - 2 * PAD;
        int h = title == null ? 0 : wrap(title, font(0), inner).length * font(0).getHeight() + gap;
        for (int i = first; i < count && i < first + rows; i++) {
            h += wrap(label(i), font(1), inner - iconWidth(icons[i])).length * font(1).getHeight() + gap;
        }
        return h;
    }

    private static int widest(String[] lines, Font font) {
        int w = 0;
        for (int i = 0; i < lines.length; i++) {
            w = Math.max(w, font.stringWidth(lines[i]));
        }
        return w;
    }

    /**
     * Breaks text into lines no wider than width, at line breaks and between words.
     */
    static String[] wrap(String text, Font font, int width) {
        Vector lines = new Vector();
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            String para = text.substring(start, end < 0 ? text.length() : end);
            String line = "";
            int at = 0;
            while (at < para.length()) {
                int space = para.indexOf(' ', at);
                String word = para.substring(at, space < 0 ? para.length() : space);
                String longer = line.length() == 0 ? word : line + " " + word;
                if (line.length() > 0 && font.stringWidth(longer) > width) {
                    lines.addElement(line);
                    line = word;
                } else {
                    line = longer;
                }
                at = space < 0 ? para.length() : space + 1;
            }
            lines.addElement(line);
            if (end < 0) {
                break;
            }
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Highlights the item at position index and scrolls it into view.
     */
    public void select(int index) {
        selected = index;
        if (selected < first) {
            first = selected;
        } else if (selected >= first + rows) {
            first = selected - rows + 1;
        }
    }

    public void activate() {
        active = this;
    }

    /**
     * Type 0: KEY_NUM2 and KEY_NUM8 move the highlight, KEY_NUM4 and KEY_NUM6 step a choice,
     * KEY_NUM5 chooses. Type 3: command 0 chooses the highlighted item and any other command is
     * reported as a softkey.
     */
    public void handleKey(int key, int type) {
        if (type == 3) {
            if (key == 0) {
                choose();
            } else {
                action = new int[]{0, key};
            }
            return;
        }
        switch (GameDisplay.mapKey(key)) {
        case Canvas.KEY_NUM2:
            move(-1);
            break;
        case Canvas.KEY_NUM8:
            move(1);
            break;
        case Canvas.KEY_NUM4:
            step(-1);
            break;
        case Canvas.KEY_NUM6:
            step(1);
            break;
        case Canvas.KEY_NUM5:
            choose();
            break;
        default:
            break;
        }
    }

    private void move(int direction) {
        for (int i = selected + direction; i >= 0 && i < count; i += direction) {
            if (flags[i] == 0) {
                select(i);
                return;
            }
        }
    }

    /**
     * Moves a choice to its next or previous option and reports it.
     */
    private void step(int direction) {
        if (selected >= 0 && options[selected] != null) {
            int n = options[selected].length;
            toggles[selected] = (toggles[selected] + direction + n) % n;
            action = new int[]{1, commands[selected]};
        }
    }

    /**
     * Choosing a choice steps it; choosing an item reports its command.
     */
    private void choose() {
        if (selected >= 0 && flags[selected] == 0) {
            if (options[selected] != null) {
                step(1);
            } else {
                action = new int[]{1, commands[selected]};
            }
        }
    }

    /**
     * Hands over the action of the last key once: {0, cmd} for a softkey, {1, cmd} for an item
     * chosen or a choice changed; null when there is none.
     */
    public int[] pollAction(int deltaMs) {
        int[] result = action;
        action = null;
        return result;
    }

    /**
     * Styles 4, 5, 9, 13 and 14 are drawn as a framed box; the others draw only their items.
     */
    public void paint(Graphics g) {
        boolean framed = style == 4 || style == 5 || style == 9 || style == 13 || style == 14;
        if (framed) {
            g.setColor(BOX_COLOUR);
            g.fillRect(x, y, width, height);
            g.setColor(EDGE_COLOUR);
            g.drawRect(x, y, width - 1, height - 1);
            g.drawImage(skin[0], x, y, Graphics.TOP | Graphics.LEFT);
            g.drawImage(skin[1], x + width, y, Graphics.TOP | Graphics.RIGHT);
            g.drawImage(skin[2], x, y + height, Graphics.BOTTOM | Graphics.LEFT);
            g.drawImage(skin[3], x + width, y + height, Graphics.BOTTOM | Graphics.RIGHT);
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(x, y, width, height);
        int inner = width - 2 * PAD;
        int top = y + PAD;
        if ((anchor & Graphics.VCENTER) != 0) {
            top += Math.max(0, height - 2 * PAD - contentHeight(width)) / 2;
        }
        if (title != null || titleIcon != null) {
            String[] lines = title == null ? null : wrap(title, font(0), inner - iconWidth(titleIcon));
            top = drawText(g, lines, titleIcon, font(0), 0, top, inner, titleAnchor) + gap;
        }
        for (int i = first; i < count && i < first + rows; i++) {
            boolean lit = i == selected && flags[i] == 0;
            Font f = font(lit ? 2 : 1);
            String[] lines = wrap(label(i), f, inner - iconWidth(icons[i]));
            if (lit) {
                g.setColor(HIGHLIGHT_COLOUR);
                g.fillRect(x + 1, top, width - 2, lines.length * f.getHeight());
                g.drawImage(skin[4], x + 1, top, Graphics.TOP | Graphics.LEFT);
                g.drawImage(skin[5], x + width - 1, top, Graphics.TOP | Graphics.RIGHT);
            }
            top = drawText(g, lines, icons[i], f, lit ? 2 : 1, top, inner, anchor) + gap;
        }
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Draws an icon and the wrapped lines beside it from top; returns the y below them.
     */
    private int drawText(Graphics g, String[] lines, Object icon, Font f, int slot, int top, int inner, int textAnchor) {
        int left = x + PAD;
        if (icon instanceof Image) {
            g.drawImage((Image) icon, left, top, Graphics.TOP | Graphics.LEFT);
        } else if (icon != null) {
            ((SpriteSheet) icon).paint(g, left + f.getHeight() / 2, top + f.getHeight() / 2);
        }
        int iw = iconWidth(icon);
        left += iw;
        inner -= iw;
        if (lines == null) {
            return top + (icon instanceof Image ? ((Image) icon).getHeight() : 0);
        }
        g.setFont(f);
        g.setColor(fields[slot] == null ? 0x000000 : fields[slot].colour);
        for (int i = 0; i < lines.length; i++) {
            if ((textAnchor & Graphics.HCENTER) != 0) {
                g.drawString(lines[i], left + inner / 2, top, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawString(lines[i], left, top, Graphics.TOP | Graphics.LEFT);
            }
            top += f.getHeight();
        }
        return top;
    }
}
