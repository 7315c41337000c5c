import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The shared font, text and rectangle drawing, and sine and cosine of degrees scaled by 100.
 */
public final class TextUtil {
    /**
     * fontHeight caches the font's height. Change the font only through setFontSize so the two
     * stay matched, because drawText centres lines by fontHeight.
     */
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int fontHeight = font.getHeight();

    // Takes a MIDP font size: Font.SIZE_SMALL (8), SIZE_MEDIUM (0) or SIZE_LARGE (16)
    public static void setFontSize(int size) {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
        fontHeight = font.getHeight();
    }

    public static int stringWidth(String s) {
        return font.stringWidth(s);
    }

    public static void fillRect(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    public static void drawFrame(Graphics g, int x, int y, int w, int h, int thickness, int color) {
        g.setColor(color);
        for (int i = 0; i < thickness; i++) {
            // drawRect covers w + 1 pixels, hence the - 1. Each pass steps one pixel in, so
            // thickness 2 on a 10 by 10 box outlines 10 by 10, then 8 by 8.
            g.drawRect(x + i, y + i, w - 1 - 2 * i, h - 1 - 2 * i);
        }
    }

    /**
     * Draws s in the box x, y, w, h placed by the Graphics anchor bits in align (LEFT, HCENTER or
     * RIGHT; VCENTER centres the line in h). Each set bit i of the 3x3 effect grid first draws s
     * in bg offset by (i % 3 - 1, i / 3 - 1): 0x1EF outlines, 0xAA a cross, 0x100 a shadow.
     */
    public static void drawText(Graphics g, String s, int fg, int bg, int x, int y, int w, int h,
            int effect, int align) {
        int across = align & (Graphics.HCENTER | Graphics.RIGHT);
        int anchor = Graphics.TOP | (across == 0 ? Graphics.LEFT : across);
        int tx = across == Graphics.HCENTER ? x + w / 2 : across == Graphics.RIGHT ? x + w : x;
        // Integer division rounds the centring down. A box shorter than the font gives a negative
        // offset, and the text rises above y.
        int ty = (align & Graphics.VCENTER) != 0 ? y + (h - fontHeight) / 2 : y;
        g.setFont(font);
        g.setColor(bg);
        for (int i = 0; i < 9; i++) {
            if ((effect >> i & 1) != 0) {
                // i % 3 - 1 and i / 3 - 1 each run over -1..1. Bit 4 is the unshifted copy, which
                // the fg pass below covers.
                g.drawString(s, tx + i % 3 - 1, ty + i / 3 - 1, anchor);
            }
        }
        g.setColor(fg);
        g.drawString(s, tx, ty, anchor);
    }

    public static int sin(int degrees) {
        // Adding 0.5 and flooring rounds half up: sin(30) is 50 and sin(45) is 71.
        return (int) Math.floor(Math.sin(Math.toRadians(degrees)) * 100 + 0.5);
    }

    public static int cos(int degrees) {
        return (int) Math.floor(Math.cos(Math.toRadians(degrees)) * 100 + 0.5);
    }
}
