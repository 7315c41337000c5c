import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Test helper: starts the game as the MIDlet does (Game.start: the player, a hatched pet, scene
 * 0), with seeded or fixed random numbers, and drives its loop and keys.
 */
final class Play {
    static Game start() {
        // Game keeps its state in static fields that outlast a test, so they are reset first.
        release();
        Game.messages.removeAllElements();
        Game.box = null;
        Game.gameOver = false;
        Game.hardMode = false;
        Pet.dead = false;
        // A fixed seed gives the same draws on every run.
        Game.random = new Random(1);
        Game game = new Game();
        game.start();
        return game;
    }

    // Builds scene 0 again, as leaving a scene does
    static void restart(Game game) {
        release();
        game.startScene(0);
    }

    private static void release() {
        for (int i = 0; i < Game.monsters.length; i++) {
            if (Game.monsters[i] != null) {
                Game.monsters[i].release();
            }
        }
    }

    // Every random number drawn is low + value
    static void fixRandom(final int value) {
        Game.random = new Random() {
            public int nextInt(int n) {
                // Capped at n - 1 to stay inside nextInt's range; other Random methods still draw
                // unseeded.
                return Math.min(value, n - 1);
            }
        };
    }

    static void frames(Game game, int count) {
        for (int i = 0; i < count; i++) {
            game.tick();
        }
    }

    static void press(Game game, int keyCode) {
        game.keyPressed(keyCode);
        game.keyReleased(keyCode);
        game.tick();
    }

    static void fire(Game game) {
        press(game, Canvas.KEY_NUM5);
    }

    static int pixel(Image img, int x, int y) {
        int[] rgb = new int[1];
        // getRGB gives ARGB, so opaque pixels carry 0xFF alpha.
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }
}
