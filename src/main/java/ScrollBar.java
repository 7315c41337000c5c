/*
 * Draws a vertical scrollbar at the fixed x position 195. setup must run first: it stores the size
 * and row count and derives how far the thumb moves per row. draw then clamps the selected row and
 * places the thumb. It paints the track and draws the thumb centred across the bar's width; a
 * width of 6 puts the thumb at x 198. When all rows fit in the visible count, the step is 0 and
 * the thumb stays at the top.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollBar {
    private int thumbX;
    private int thumbY;
    private int width;
    private int trackLength;
    private int height;
    private int step;
    private int index = 0;
    private int count;

    public final void setup(int n, int n2, int n3, int n4) {
        this.index = 0;
        this.width = n;
        this.height = n2;
        this.count = n4;
        if (n4 <= n3) {
            this.trackLength = 0;
            this.step = 0;
        } else {
            this.trackLength = n2 - 4;
            // The step is worked out in 8-bit fixed point and then truncated to whole pixels. For
            // example, height 104 gives a track of 100, and 8 rows give 25600/7 = 3657, shifted to
            // a step of 14.
            this.step = (this.trackLength << 8) / (n4 - 1);
            this.step >>= 8;
        }
    }

    public final int getThumbY() {
        return this.thumbY;
    }

    public final int getThumbX() {
        return this.thumbX;
    }

    public final void draw(Graphics graphics, int n, int n2, int n3) {
        if (n3 < 0) {
            this.index = 0;
        } else {
            this.index = n3;
        }
        // Pins the last row to the track end, since the truncated step would otherwise leave the
        // thumb short; with no track every row stays at the top.
        if (n3 == this.count - 1 && n3 != 0 && this.trackLength != 0) {
            this.thumbY = n2 - 2 + this.trackLength;
        } else {
            this.thumbY = n2 + 2 + this.index * this.step;
        }
        this.thumbX = 195 + (this.width + 1) / 2;
        Sprite.resetClip(graphics);
        graphics.setColor(7287808);
        graphics.fillRect(195, n2, this.width, this.height);
        Level.drawThumb(graphics, this.thumbX, this.thumbY);
    }
}
