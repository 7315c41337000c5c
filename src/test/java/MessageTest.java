/*
 * Drives the message box (ScrollText), its scroll bar, the item table (PetData) and the cooldown
 * timers through Play, checking state and pixels read back from offscreen images. Every test but
 * the cooldown one begins with Play.start, which resets the shared static game state.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.runner.RunWith;

@RunWith(InHost.class)
public class MessageTest {
    /**
     * Counts pixels exactly equal to colour (full ARGB, so opaque colours need the 0xFF alpha) in
     * columns x0 up to but not including x1, over the whole image height.
     */
    private static int count(Image img, int x0, int x1, int colour) {
        int n = 0;
        for (int x = x0; x < x1; x++) {
            for (int y = 0; y < img.getHeight(); y++) {
                n += Play.pixel(img, x, y) == colour ? 1 : 0;
            }
        }
        return n;
    }

    public void testMessageBoxPagesAndClosesWhileTheFightWaits() {
        Game game = Play.start();
        // Five '|'-separated parts; the page arithmetic below counts them as five lines.
        Game.showMessage("Một|Hai|Ba|Bốn|Năm");
        ScrollText box = Game.box;
        // Rows per page are 48 pixels over a line pitch of fontHeight + 4; with a font height of
        // 12, for example, 48 / 16 = 3 rows.
        int rows = 48 / (TextUtil.fontHeight + 4);
        Game.player.setLocation(60, 560);
        Entity monster = Game.monsters[2].getSprite();
        Play.frames(game, 3);
        // While the box is open the monster stays at 470; the last assertion checks it moves once
        // the box is gone.
        assertEquals(470, monster.posY);
        game.paint(Image.createImage(240, 320).getGraphics());
        // Each page takes two fire presses: after the first the offset is still 0, after the
        // second it has moved one page of rows * lineHeight pixels.
        Play.fire(game);
        assertEquals(0, box.getScrollOffset());
        Play.fire(game);
        assertEquals(rows * box.getLineHeight(), box.getScrollOffset());
        int presses = 2;
        while (Game.box != null && presses < 20) {
            Play.fire(game);
            presses++;
        }
        // Two presses per page, pages rounded up: with 3 rows, (5 + 3 - 1) / 3 = 2 pages, so 4
        // presses.
        assertEquals(2 * ((5 + rows - 1) / rows), presses);
        game.tick();
        assertTrue(monster.posY > 470);
    }

    public void testMarkupColoursAndLineBreaks() {
        Play.start();
        ScrollText box = new ScrollText(0, 200, 100, 0xFFFFFF, 0x00FF00, 0, 0);
        box.setText("a`nb`tc");
        // `n breaks the line and `t does not, so the text is two lines high, 2 * lineHeight - 2
        // pixels.
        assertEquals(2 * box.getLineHeight() - 2, box.visibleHeight);
        // `cFF0000 turns the first WWWW red and `d returns to the default white, so red must end
        // exactly at the width of WWWW.
        box.setText("`cFF0000WWWW`dWWWW");
        Image img = Image.createImage(200, 100);
        box.paint(img.getGraphics(), 0, 0);
        int split = TextUtil.stringWidth("WWWW");
        assertTrue(count(img, 0, split, 0xFFFF0000) > 0);
        assertEquals(0, count(img, split, 200, 0xFFFF0000));
        assertTrue(count(img, split, 200, 0xFFFFFFFF) > 0);
        // Green, the second colour, appears only once `s selects it, as the next paint checks.
        assertEquals(0, count(img, 0, 200, 0xFF00FF00));
        box.setText("`sAWW");
        box.paint(img.getGraphics(), 0, 0);
        assertTrue(count(img, 0, 200, 0xFF00FF00) > 0);
    }

    public void testOverflowRestartsWithAScrollBarAndScrollingIsClamped() {
        Game game = Play.start();
        ScrollText box = new ScrollText(0, 100, 40, 0xFFFFFF, 0, 0, 0);
        // Eight lines overflow the 40-pixel height, so a scroll bar is drawn, its grey sampled at
        // the right edge.
        box.setText("1`n2`n3`n4`n5`n6`n7`n8");
        Image img = Image.createImage(100, 60);
        box.paint(img.getGraphics(), 0, 0);
        assertEquals(0xFF666666, Play.pixel(img, 95, 0));
        // Twelve downward presses exceed what can scroll; handleKeys keeps returning false and the
        // offset stops at getMaxScroll.
        for (int i = 0; i < 12; i++) {
            Play.press(game, Canvas.KEY_NUM8);
            assertFalse(box.handleKeys());
        }
        assertEquals(box.getMaxScroll(), box.getScrollOffset());
        for (int i = 0; i < 12; i++) {
            Play.press(game, Canvas.KEY_NUM2);
            box.handleKeys();
        }
        assertEquals(0, box.getScrollOffset());
        Play.press(game, Canvas.KEY_NUM6);
        assertFalse(box.handleKeys());
        // KEY_NUM6 pages by the whole lines fitting in 42 pixels: with lineHeight 16, 42 / 16 * 16
        // = 32.
        assertEquals(42 / box.getLineHeight() * box.getLineHeight(), box.getScrollOffset());
        int presses = 1;
        while (presses < 12) {
            Play.press(game, Canvas.KEY_NUM6);
            presses++;
            if (box.handleKeys()) {
                break;
            }
        }
        assertEquals(box.getMaxScroll(), box.getScrollOffset());
        assertTrue(presses < 12);
    }

    public void testRollEndsWhenTheTextHasPassed() throws Exception {
        Play.start();
        // The nine-int constructor is not public, so reflection reaches it; the box it builds
        // moves its text without key presses.
        java.lang.reflect.Constructor<ScrollText> roll = ScrollText.class.getDeclaredConstructor(int.class, int.class,
                int.class, int.class, int.class, int.class, int.class, int.class, int.class);
        roll.setAccessible(true);
        ScrollText box = roll.newInstance(2, 100, 40, 0, 0, 0, 0, 2, 2);
        box.setText("1`n2");
        assertEquals(-box.visibleHeight, box.getScrollOffset());
        int steps = 0;
        while (!box.handleKeys()) {
            steps++;
        }
        // The false calls number visibleHeight plus the two-line text height (2 * lineHeight - 2)
        // minus one; the next call returns true and the offset returns to its start.
        assertEquals(box.visibleHeight + 2 * box.getLineHeight() - 2 - 1, steps);
        assertEquals(-box.visibleHeight, box.getScrollOffset());
    }

    public void testScrollBarStepAndLastRowPin() {
        Play.start();
        ScrollBar bar = new ScrollBar();
        bar.setup(6, 104, 5, 11);
        javax.microedition.lcdui.Graphics g = Image.createImage(240, 320).getGraphics();
        bar.draw(g, 0, 10, 3);
        assertEquals(42, bar.getThumbY());
        assertEquals(198, bar.getThumbX());
        // Row 10 is the last of 11 rows; its thumb sits at 108 rather than where the step would
        // put it.
        bar.draw(g, 0, 10, 10);
        assertEquals(108, bar.getThumbY());
        bar.setup(6, 104, 5, 3);
        bar.draw(g, 0, 10, 1);
        assertEquals(12, bar.getThumbY());
    }

    public void testItemTableLoadsAndLooksUp() {
        Play.start();
        assertEquals("Bình máu", PetData.getName(0, 1));
        PetData potion = PetData.create(0, 1);
        assertEquals(3000, potion.getDuration());
        assertEquals(6, potion.getSkillIdAt(0));
        assertEquals(60, potion.getSkillValueAt(0));
        assertEquals(20, potion.getCooldown());
        assertEquals(0, potion.getLevel());
        assertEquals(-1, PetData.create(1, 0).getLevel());
        assertEquals(3, PetData.getAreaType(2));
        // Game.settings is static, so index 5 is put back to 0 for later tests.
        Game.settings[5] = -1;
        assertEquals(0, PetData.getAreaType(2));
        Game.settings[5] = 0;
    }

    public void testCooldownsCountFromWhenReadyWasCleared() {
        SkillStats skill = new SkillStats();
        skill.interval = 100;
        skill.tick(1000);
        skill.ready = false;
        skill.tick(1100);
        assertFalse(skill.ready);
        // Elapsed time counts from the tick at 1000 before ready was cleared: 100 later is not
        // enough, 101 is.
        skill.tick(1101);
        assertTrue(skill.ready);
        // PetData follows the same rule with a wait of 2000: 7000 is not enough, 7001 is.
        PetData.update(5000);
        PetData.ready = false;
        PetData.update(7000);
        assertFalse(PetData.ready);
        PetData.update(7001);
        assertTrue(PetData.ready);
    }
}
