import javax.microedition.lcdui.Graphics;

/**
 * Number and scroll thumb drawing, and the integer power the pet tables use.
 */
public final class Level {
    // Set by the scene reader for a kind 18 entity with animation 1
    public static boolean triggered;

    /**
     * Draws a damage number with its top left at x, y: style 1 white, style 4 (a critical)
     * yellow, both outlined in black.
     */
    public static void drawNumber(Graphics g, int value, int x, int y, int style, int anchor) {
        Sprite.resetClip(g);
        // Anchor 0 falls back to 6, LEFT | VCENTER. With w 0 and h equal to the font height, that
        // puts the text's top left at x, y. 0x1EF sets every grid bit but the centre one, so the
        // black copies ring the number.
        TextUtil.drawText(g, String.valueOf(value), style == 4 ? 0xFFFF00 : 0xFFFFFF, 0, x, y, 0,
                TextUtil.fontHeight, 0x1EF, anchor == 0 ? 6 : anchor);
    }

    // The thumb of a ScrollBar, centred on x at y
    public static void drawThumb(Graphics g, int x, int y) {
        g.setColor(0xFFFFFF);
        // A 5 by 5 square from x - 2 to x + 2, so x, y is its middle pixel.
        g.fillRect(x - 2, y - 2, 5, 5);
    }

    public static int pow(int base, int exponent) {
        int result = 1;
        // An exponent of zero or less gives 1, and products past Integer.MAX_VALUE wrap. For
        // example, pow(2, 3) is 8.
        for (int i = 0; i < exponent; i++) {
            result *= base;
        }
        return result;
    }
}
