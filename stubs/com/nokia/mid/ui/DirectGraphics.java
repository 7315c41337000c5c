/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no package registry serves. Only
 * drawImage is here: the flips 0x2000 (horizontal) and 0x4000 (vertical) mirror the whole image,
 * done with MIDP 2.0 drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        boolean h = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean v = (manipulation & FLIP_VERTICAL) != 0;
        // Rotation bits in manipulation are ignored here, unlike Nokia's DirectGraphics.
        int transform = h ? (v ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR)
                : (v ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE);
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y,
                anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }
}
