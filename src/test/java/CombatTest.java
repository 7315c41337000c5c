/*
 * Checks the blow arithmetic of game.attack and its side effects on one monster: hit, miss and
 * critical rolls fixed through Play.fixRandom, skills on either side, poison and shield effects
 * timed through updateEffects, the three-slot damage popups, the five-entry threat list,
 * Play.fire's reach and the player's death. Each test starts a new game through fight, so the
 * numbers below start from the monster's 40 HP and the player's 200.
 */
import static org.junit.Assert.*;

import org.junit.runner.RunWith;

@RunWith(InHost.class)
public class CombatTest {
    private Game game;
    private Enemy m;

    // Scene 0's kind 9 monster (40 HP, accuracy 10, defense 0) against the player (attack 12,
    // hit rate 80, dodge 10, crit rate 150); a fixed roll of 50 hits for a normal blow
    private void fight(int roll) {
        game = Play.start();
        m = Game.monsters[2];
        Play.fixRandom(roll);
    }

    public void testPlayerBlowThroughGameAttack() {
        fight(50);
        // A normal blow of attack 12 against defense 0 takes 40 to 28, opens popup slot 0, makes
        // the player the target with threat 12 and counts one action.
        game.attack(m, Game.player);
        assertEquals(28, m.hp);
        assertEquals(1, m.popupActive[0]);
        assertSame(Game.player, m.pickTarget());
        assertEquals(12, Game.player.threat);
        assertEquals(1, m.getActionCounter());
    }

    public void testMissCriticalAndTheDamageFloor() {
        fight(71);
        // Roll 71 misses where 50 hits, yet the miss still opens a popup.
        game.attack(m, Game.player);
        assertEquals(40, m.hp);
        assertEquals(1, m.popupActive[0]);
        // Roll 5 is a critical: 15 instead of 12.
        Play.fixRandom(5);
        game.attack(m, Game.player);
        assertEquals(40 - 15, m.hp);
        // Defense 100 still lets 2 through, 25 to 23.
        m.defense = 100;
        Play.fixRandom(50);
        game.attack(m, Game.player);
        assertEquals(25 - 2, m.hp);
    }

    public void testSkillsOfTheOneHit() {
        fight(50);
        // Skill 9 at level 2 on the monster cuts the blow to 6 (40 to 34) and costs the player 12
        // * 160 / 100 = 19, leaving 181.
        m.skills = new int[][] { { 9, 2 } };
        game.attack(m, Game.player);
        assertEquals(34, m.hp);
        assertEquals(200 - 12 * 160 / 100, Game.player.hp);
        // Skill 112 at level 3 with roll 27 turns the blow away entirely: HP stays 34.
        m.skills = new int[][] { { 112, 3 } };
        Play.fixRandom(27);
        game.attack(m, Game.player);
        assertEquals(34, m.hp);
    }

    public void testReactingSkillsOfTheAttacker() {
        fight(50);
        // Attacker skill 106 at level 7: the full 12 still lands and the player loses 2, 200 to
        // 198.
        Game.player.skills = new int[][] { { 106, 7 } };
        game.attack(m, Game.player);
        assertEquals(28, m.hp);
        assertEquals(198, Game.player.hp);
        // Skill 110 at level 1 with the monster's damageBonus 50 raises the player from 100 to
        // 106.
        Game.player.skills = new int[][] { { 110, 1 } };
        m.damageBonus = 50;
        Game.player.hp = 100;
        game.attack(m, Game.player);
        assertEquals(106, Game.player.hp);
        // Skill 3 with energy 100 deals 12 * 3 / 10 + 100 * 28 / 100 = 3 + 28 = 31, leaving 9.
        Game.player.skills = new int[][] { { 3, 1 } };
        Game.player.energy = 100;
        m.hp = 40;
        game.attack(m, Game.player);
        assertEquals(40 - (12 * 3 / 10 + 100 * 28 / 100), m.hp);
    }

    public void testPoisonStacksAndTicks() {
        fight(50);
        Game.player.skills = new int[][] { { 109, 1 } };
        // Two poisoned blows stack in effect slot 0 at strength 6 instead of taking slot 1.
        game.attack(m, Game.player);
        game.attack(m, Game.player);
        assertEquals(109, m.effects[0][0]);
        assertEquals(6, m.effects[0][1]);
        assertEquals(0, m.effects[1][0]);
        int hp = m.hp;
        // Updating 2001 past the slot's second time stamp ticks 6 damage once and sets its first
        // time value to 4.
        m.updateEffects(m.effectTimes[0][1] + 2001);
        assertEquals(hp - 6, m.hp);
        assertEquals(4, m.effectTimes[0][0]);
    }

    public void testShieldHoldsUntilItsEffectEnds() {
        fight(50);
        Game.player.skills = new int[][] { { 102, 1 } };
        // With shield 102 and charge 20 the first blow takes 12 (28); the shield then holds the
        // next unskilled blow to 2 (26).
        m.charge = 20;
        game.attack(m, Game.player);
        assertEquals(28, m.hp);
        Game.player.skills = new int[0][];
        game.attack(m, Game.player);
        assertEquals(26, m.hp);
        // Zeroing the effect's time and updating at 0 ends the shield, so the third blow takes the
        // full 12.
        m.effectTimes[0][0] = 0;
        m.updateEffects(0);
        assertEquals(0, m.effects[0][0]);
        game.attack(m, Game.player);
        assertEquals(14, m.hp);
    }

    public void testPopupsRingOfThree() {
        fight(50);
        for (int i = 0; i < 3; i++) {
            m.spawnPopup(0, 0);
        }
        assertArrayEquals(new int[] { 1, 1, 1 }, m.popupActive);
        javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(240, 320).getGraphics();
        // Twenty draws age out slot 0 to -1, and the next spawn reuses it.
        for (int i = 0; i < 20; i++) {
            m.drawPopups(g, 0, 0);
        }
        assertEquals(-1, m.popupActive[0]);
        m.spawnPopup(0, 0);
        assertEquals(1, m.popupActive[0]);
    }

    public void testThreatReplacesTheFirstLowerOfFive() {
        fight(50);
        int[] threats = { 12, 10, 14, 11, 13, 13 };
        Enemy[] foes = new Enemy[6];
        // Threats 12, 10, 14, 11, 13, 13: the sixth finds five entries and replaces the first
        // lower one, foes[0] at 12, so once foes 2, 4 and 5 are removed only 10 and 11 remain and
        // foes[3] wins.
        for (int i = 0; i < 6; i++) {
            foes[i] = new Enemy(null);
            foes[i].threat = (short) threats[i];
            m.addEnemy(foes[i]);
        }
        assertSame(foes[2], m.pickTarget());
        foes[2].removed = foes[4].removed = foes[5].removed = true;
        assertSame(foes[3], m.pickTarget());
    }

    public void testFireHitsTheNearestMonsterInReach() {
        fight(50);
        // From the start no monster is in reach, so no target is set; at (60, 500) the monster at
        // (60, 470) is 30 away.
        Play.fire(game);
        assertNull(Game.player.target);
        Game.player.setLocation(60, 500);
        Play.fire(game);
        assertSame(m, Game.player.target);
        assertEquals(0, m.hideBar);
        assertTrue(m.hp < 40);
    }

    public void testPlayerDeathEndsTheGameUnlessHardMode() {
        fight(50);
        // In hard mode a lethal blow leaves HP at 200 rather than ending the game.
        Game.hardMode = true;
        Game.player.applyDamage(500);
        assertEquals(200, Game.player.hp);
        Game.hardMode = false;
        Game.player.applyDamage(500);
        assertTrue(Game.gameOver);
        // The next tick stops play and opens a box; two presses of fire close it.
        game.tick();
        assertFalse(game.playing);
        assertNotNull(Game.box);
        Play.fire(game);
        Play.fire(game);
        assertNull(Game.box);
    }
}
