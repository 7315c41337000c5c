/*
 * Checks scene loading, item pickup, random spawns, entity draw order, animation timeouts and
 * sprite frame painting, mostly against the static tables of Entity, Sprite and World. Play.start
 * builds scene 0 first; some tests then reload the level with Entity.loadLevel or replace Entity's
 * tables outright. Pixel checks rely on a new mutable image starting white, so white means nothing
 * was drawn there.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.runner.RunWith;

@RunWith(InHost.class)
public class SceneTest {
    public void testSceneZeroLoadsAndDraws() {
        Game game = Play.start();
        // Scene 0 holds 15 entities; World records which are the player and the exit (kind 4).
        assertEquals(15, Entity.count);
        assertSame(Entity.entities[World.playerIndex], Game.player.getSprite());
        assertEquals(4, Entity.entities[World.exitIndex].kind);
        assertSame(Sprite.sprites[19], Game.statusIcon.sprite);
        assertSame(Sprite.sprites[6], Game.hpBar.sprite);
        // Scene 0 does not use sprite 17, so it stays unloaded.
        assertNull(Sprite.sprites[17]);
        assertEquals(5, Game.monsters[4].entityIndex);
        Image img = Image.createImage(240, 320);
        game.paint(img.getGraphics());
        assertEquals(0xFF88CCFF, Play.pixel(img, 120, 172));
        assertEquals(0xFF2E4A2E, Play.pixel(img, 120, 169));
    }

    public void testTakenItemIsDroppedAndTogglesTheDoorWhenReadAgain() {
        Game game = Play.start();
        Entity item = Entity.entities[11];
        assertFalse(item.dead);
        assertFalse(Entity.entities[12].dead);
        Game.player.setLocation(item.posX, item.posY);
        game.tick();
        assertTrue(item.dead);
        // Stepping onto the item and ticking once picks it up: it dies in the scene and the player
        // carries it.
        assertTrue(Game.player.containsItem(item));
        // Reloading keeps the carried item dead and, with it, entity 12.
        Entity.loadLevel(0);
        assertTrue(Entity.entities[11].dead);
        assertTrue(Entity.entities[12].dead);
    }

    public void testRandomSpawnLivesUnderOneInTen() {
        Play.start();
        // Each draw becomes min(99, n - 1); at 99 entity 13 spawns as the last trigger, at 100 it
        // stays dead and leaves the trigger list.
        Play.fixRandom(99);
        Entity.loadLevel(0);
        assertFalse(Entity.entities[13].dead);
        assertEquals(13, Entity.triggerIndices[Entity.triggerCount - 1]);
        Play.fixRandom(100);
        Entity.loadLevel(0);
        assertTrue(Entity.entities[13].dead);
        assertEquals(12, Entity.triggerIndices[Entity.triggerCount - 1]);
    }

    public void testReachingTheExitLoadsTheNextScene() {
        Game game = Play.start();
        Entity exit = Entity.entities[World.exitIndex];
        // One tick on the exit loads the next scene: 7 entities, sprite 5 freed, sprite 13 loaded,
        // player re-linked.
        Game.player.setLocation(exit.posX, exit.posY);
        game.tick();
        assertEquals(7, Entity.count);
        assertNull(Sprite.sprites[5]);
        assertNotNull(Sprite.sprites[13]);
        assertSame(Entity.entities[World.playerIndex], Game.player.getSprite());
    }

    public void testRenderAllSortsByFootFlatFirstAndState3ByAge() {
        Graphics g = Image.createImage(240, 320).getGraphics();
        Play.start().paint(g);
        Entity[] e = new Entity[5];
        for (int i = 0; i < 5; i++) {
            e[i] = new Entity();
            e[i].sprite = Sprite.sprites[2];
            e[i].posX = 50 + i * 20;
            e[i].boundLeft = -5;
            e[i].boundBottom = -10;
            e[i].boundRight = 5;
        }
        e[0].posY = 100;
        e[1].posY = 100;
        e[1].flat = true;
        e[2].state = 3;
        e[2].spawnTime = 5;
        e[3].state = 3;
        e[3].spawnTime = 1;
        e[3].posY = 300;
        e[4].posY = 50;
        // Replaces the static tables renderAll reads with these five entities.
        Entity.entities = e;
        Entity.count = World.drawCount = 5;
        Entity.visibleEntities = new Entity[5];
        Entity.renderAll(g, 0, 0);
        assertEquals(5, Entity.visibleCount);
        // Lower feet first (e4 at 50); at equal feet the flat e1 precedes e0; state-3 entities
        // come after the rest by spawnTime, so e3 (1) precedes e2 (5) though e2 stands higher.
        assertTrue(drawnAt(e[4]) < drawnAt(e[1]));
        assertTrue(drawnAt(e[1]) < drawnAt(e[0]));
        assertTrue(drawnAt(e[3]) < drawnAt(e[2]));
        assertTrue(drawnAt(e[0]) < drawnAt(e[3]));
    }

    /**
     * Position of e in the draw list, or -1 if it was not drawn.
     */
    private static int drawnAt(Entity e) {
        for (int i = 0; i < Entity.visibleCount; i++) {
            if (Entity.visibleEntities[i] == e) {
                return i;
            }
        }
        return -1;
    }

    public void testAnimationTimeouts() {
        Play.start();
        Entity once = new Entity();
        once.sprite = Sprite.sprites[16];
        once.setAnim(0, true);
        // With timeout -2 the entity survives 7 updates, dies on the 8th and its timeout becomes
        // -1.
        once.timeout = -2;
        for (int i = 0; i < 7; i++) {
            once.updateAnim();
        }
        assertFalse(once.dead);
        once.updateAnim();
        assertTrue(once.dead);
        assertEquals(-1, once.timeout);
        Entity timed = new Entity();
        timed.sprite = Sprite.sprites[16];
        timed.setAnim(0, true);
        // Timeout 10 is already behind gameTime 11, so within 4 updates the entity dies and stops
        // looping.
        timed.timeout = 10;
        Game.gameTime = 11;
        for (int i = 0; i < 4; i++) {
            timed.updateAnim();
        }
        assertTrue(timed.dead);
        assertFalse(timed.loop);
    }

    public void testRleCellsKeepTheirTransparentRowAndBankColour() {
        Play.start();
        Image img = Image.createImage(100, 100);
        // Frame 1 of sprite 9 anchored at (50, 50) with bank 2: row 26 stays white and drawing
        // starts at row 27.
        Sprite.sprites[9].paintFrame(1, img.getGraphics(), 50, 50, false, false, 0, 2, true);
        assertEquals(0xFFFFFFFF, Play.pixel(img, 50, 26));
        assertEquals(0xFFAA6633, Play.pixel(img, 50, 27));
        assertEquals(0xFFAA6633, Play.pixel(img, 40, 49));
        assertEquals(0xFFFFFFFF, Play.pixel(img, 60, 49));
    }

    public void testFlipsMirrorFramesAroundTheAnchor() {
        Play.start();
        // The flags match DirectGraphics: 0x2000 horizontal plus 0x4000 vertical, so the first
        // argument is horizontal.
        assertEquals(0x6000, Sprite.flipFlags(true, true));
        assertEquals(0x4000, Sprite.flipFlags(false, true));
        Image img = Image.createImage(100, 100);
        Graphics g = img.getGraphics();
        // A vertical flip mirrors the frame about the anchor row: colour at y 55 below it, white
        // at y 45 above.
        Sprite.sprites[16].paintFrame(1, g, 50, 50, false, true, 0, 0, true);
        assertEquals(0xFF88CCFF, Play.pixel(img, 50, 55));
        assertEquals(0xFFFFFFFF, Play.pixel(img, 50, 45));
        // The shadow cell comes from sprite 1 through the sprite map and animTable
        assertEquals(0xFF222222, Play.pixel(img, 45, 48));
    }

    public void testSpritesLoadByListAndUnload() throws Exception {
        Play.start();
        // The item's image (sprite 2, kind 0) is kept by a mask and a list, then freed once
        Sprite.loadSpritesByMask(1L << 2 | 1L << 19);
        Sprite.loadSprites(new int[] { 2 });
        Sprite.loadSpritesByMask(1L << 19);
        // images is private, so reflection reads it to see slot 2 freed.
        java.lang.reflect.Field images = Sprite.class.getDeclaredField("images");
        images.setAccessible(true);
        assertNull(((Image[]) images.get(null))[2]);
        Sprite.unloadAll();
        Sprite.loadSpritesByMask(1L << 19);
        assertNull(Sprite.sprites[5]);
        Sprite.loadSprites(new int[] { 5, 9 });
        assertNotNull(Sprite.sprites[5]);
        assertNotNull(Sprite.sprites[9]);
        Sprite.sprites[5].paintFrame(1, Image.createImage(50, 50).getGraphics(), 25, 45, false, false, 0, 0, true);
        Sprite.unloadSprite(9);
        assertNull(Sprite.sprites[9]);
        Sprite.unloadAll();
        // unloadAll drops the whole sprites array, not just its entries.
        assertNull(Sprite.sprites);
    }
}
