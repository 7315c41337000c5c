/*
 * Checks how scene 0's kind 9 monster moves over whole frames: chasing and striking the player,
 * walking home past its home distance while recovering HP, giving up on a far player, reach
 * matching its attack range, and what deaths do to the pet's experience and to the boss.
 */
import static org.junit.Assert.*;

import org.junit.runner.RunWith;

@RunWith(InHost.class)
public class CreatureTest {
    // Scene 0's first monster, kind 9 at (60, 470): chase 96, attack 80, home distance 64
    private static Enemy monster(Game game) {
        return Game.monsters[2];
    }

    public void testMonsterWalksUpToThePlayerAndHitsIt() {
        Game game = Play.start();
        Enemy m = monster(game);
        Game.player.setLocation(60, 560);
        Play.fixRandom(50);
        // The player is 90 below, inside chase 96, so one frame moves the monster 4 down to 474
        // and three more to 482, 78 away and inside attack 80.
        game.tick();
        assertEquals(474, m.getSprite().posY);
        Play.frames(game, 3);
        assertEquals(482, m.getSprite().posY);
        assertTrue(Game.player.hp < 200);
        assertSame(m, Game.player.pickTarget());
    }

    public void testMonsterPastItsRangeWalksHomeAndRecovers() {
        Game game = Play.start();
        Enemy m = monster(game);
        Game.player.setLocation(200, 600);
        // At 540 it is 70 from home, past 64: it turns back to 536, and 20 frames bring it to 470
        // with a fifth of maxHp regained.
        m.setLocation(60, 540);
        m.hp = 10;
        game.tick();
        assertEquals(536, m.getSprite().posY);
        Play.frames(game, 20);
        assertEquals(470, m.getSprite().posY);
        assertEquals(10 + m.maxHp / 5, m.hp);
    }

    public void testMonsterThatLosesThePlayerWalksHome() {
        Game game = Play.start();
        Enemy m = monster(game);
        m.setLocation(60, 510);
        // 40 from home with the player far out of chase range: 10 frames of 4 pixels reach 470.
        Game.player.setLocation(200, 700);
        Play.frames(game, 10);
        assertEquals(470, m.getSprite().posY);
    }

    public void testMonsterAtItsOwnAttackRangeIsInThePlayersReach() {
        Game game = Play.start();
        Enemy m = monster(game);
        // The player stands 95 away, just inside range 96, and the player's shot reaches the
        // monster too.
        m.setAttackRange(96);
        Game.player.setLocation(60, 470 + 95);
        Play.fixRandom(50);
        game.tick();
        assertTrue(Game.player.hp < 200);
        Play.fire(game);
        assertTrue(m.hp < m.maxHp);
    }

    public void testDeathRemovesTheMonsterAndFeedsThePet() {
        Game game = Play.start();
        Enemy m = monster(game);
        int exp = Pet.getActivePet().exp;
        // A kill feeds the active pet 20 exp; once the companion (actors 1) dies, a second kill
        // feeds nothing.
        m.applyDamage(m.hp);
        assertTrue(m.removed);
        assertTrue(m.getSprite().dead);
        assertEquals(exp + 20, Pet.getActivePet().exp);
        Game.actors[1].applyDamage(Game.actors[1].hp);
        assertTrue(Pet.dead);
        Game.monsters[3].applyDamage(Game.monsters[3].hp);
        assertEquals(exp + 20, Pet.getActivePet().exp);
        // The dead monster, 10 above the player, is no longer a target for fire.
        Game.player.setLocation(m.getSprite().posX, m.getSprite().posY + 10);
        Play.fire(game);
        assertNull(Game.player.target);
    }

    public void testBossAtZeroInPhaseOneGoesToItsSecondStage() {
        Play.start();
        Enemy boss = Game.monsters[4];
        // In phase one a lethal blow refills the boss instead of removing it; the next one removes
        // it.
        boss.applyDamage(boss.hp);
        assertFalse(boss.removed);
        assertEquals(boss.maxHp, boss.hp);
        boss.applyDamage(boss.hp);
        assertTrue(boss.removed);
    }
}
