/*
 * Exercises the boss fight of scene 0 through the game's own calls. Each test starts a fresh game
 * with begin, then drives the boss, its partner and the five pooled helpers either a turn at a
 * time (animation step, then onEnter) or a whole frame through game.tick, and checks positions,
 * states, blocking and hit points. Two tests reach Enemy2's private static corner and pool arrays
 * by reflection, so they depend on those field names and shapes. Helper states 103 and 113 and the
 * monster indices 4 to 10 are read as scene 0 lays them out.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.runner.RunWith;

@RunWith(InHost.class)
public class BossTest {
    private Game game;
    private Enemy boss;
    private Enemy partner;

    // Scene 0: the boss (entity 4), its partner (5) and five pooled helpers (6 to 10)
    private void begin() {
        game = Play.start();
        // Entity 4 is the kind 17 boss at (55, 134) and entity 5 the kind 18 partner at (186,
        // 244), so the partner's corner check below compares with the boss's start.
        boss = Game.monsters[4];
        partner = Game.monsters[5];
    }

    /**
     * One turn: advances the sprite's animation, then runs onEnter, the pair every loop below
     * repeats.
     */
    private static void turn(Enemy e) {
        e.getSprite().updateAnim();
        e.onEnter();
    }

    private static int liveHelpers() {
        int live = 0;
        // Indices 6 to 10 are scene 0's five kind 19 helper entries, which start dead (flag 0x20).
        for (int i = 6; i <= 10; i++) {
            live += Game.monsters[i].getSprite().dead ? 0 : 1;
        }
        return live;
    }

    public void testBossTurnDropsAHelperOnThePlayer() {
        begin();
        // Five onEnter calls with no animation step are enough for the boss to drop its first
        // helper on the player's x.
        for (int i = 0; i < 5; i++) {
            boss.onEnter();
        }
        Entity helper = Game.monsters[6].getSprite();
        assertFalse(helper.dead);
        assertEquals(Game.player.getSprite().posX, helper.posX);
        assertEquals(103, Game.monsters[6].state);
        assertTrue(Game.player.underFire);
    }

    // A live helper with the stomp (113) lands on the player for one frame of the loop
    private Enemy stompThePlayer() {
        // A roll of 50 lands the stomp as a normal hit, as in CombatTest.
        Play.fixRandom(50);
        Enemy helper = Game.monsters[6];
        helper.getSprite().dead = false;
        helper.setState(113);
        helper.setLocation(Game.player.getSprite().posX, Game.player.getSprite().posY);
        // One frame of the game loop carries out the stomp.
        game.tick();
        return helper;
    }

    public void testHelperThatReachesThePlayerHurtsIt() {
        begin();
        Enemy helper = stompThePlayer();
        assertTrue(Game.player.hp < 200);
        assertTrue(helper.getSprite().dead);
    }

    public void testBelowHalfHpThePartnerAppearsAtTheBossCorner() {
        begin();
        // One below half of maxHp, the threshold this test names.
        boss.hp = boss.maxHp / 2 - 1;
        boss.onEnter();
        assertFalse(partner.getSprite().dead);
        assertTrue(partner.getSprite().blocking);
        assertEquals(55, partner.getSprite().posX);
        assertEquals(134, partner.getSprite().posY);
    }

    public void testHalfHpAndFiveBlowsInOneFrameWakeThePartnerAndTheBossStaysBlocking() {
        begin();
        boss.hp = boss.maxHp / 2 - 1;
        // Six recorded blows, one past the five the test name counts, given in the same onEnter
        // that crosses half HP.
        boss.actions = 6;
        boss.onEnter();
        assertFalse(partner.getSprite().dead);
        // Over 300 paired turns the boss must stay in its blocking stance on every one while the
        // partner acts.
        for (int i = 0; i < 300; i++) {
            turn(partner);
            turn(boss);
            assertTrue(boss.getSprite().blocking);
        }
    }

    public void testFireAndTheCompanionPassOverSpentHelpersAndARunningBoss() {
        begin();
        // Standing 20 below the boss puts it in the player's reach for the shots below.
        Game.player.setLocation(boss.getSprite().posX, boss.getSprite().posY + 20);
        Enemy helper = stompThePlayer();
        // The stomping helper is now the player's top target, though it is dead.
        assertSame(helper, Game.player.pickTarget());
        Play.fire(game);
        // Fire passes over the dead helper, leaving its HP full, and hits the boss instead.
        assertEquals(helper.maxHp, helper.hp);
        assertTrue(boss.hp < boss.maxHp);
        int hp = boss.hp;
        // With blocking cleared the boss counts as running; neither the shot nor the companion's
        // turn beside it may change its HP.
        boss.getSprite().blocking = false;
        Play.fire(game);
        Game.actors[1].setLocation(boss.getSprite().posX, boss.getSprite().posY);
        Game.actors[1].onTurn();
        assertEquals(hp, boss.hp);
    }

    public void testAfterFiveBlowsTheBossRunsAndFiresThenReturns() {
        begin();
        Play.fixRandom(100);
        for (int i = 0; i < 6; i++) {
            game.attack(boss, Game.player);
        }
        boss.onEnter();
        assertFalse(boss.getSprite().blocking);
        // Capped at 2000 turns so a boss that never returns fails the assertion instead of
        // hanging.
        for (int i = 0; i < 2000 && !boss.getSprite().blocking; i++) {
            turn(boss);
        }
        assertTrue(boss.getSprite().blocking);
        // Returning clears the boss's blow counter, and the run leaves all five helpers out.
        assertEquals(0, boss.getActionCounter());
        assertEquals(5, liveHelpers());
    }

    public void testPartnerRunAndTheReturnToPhaseThree() throws Exception {
        begin();
        boss.hp = boss.maxHp / 2 - 1;
        boss.onEnter();
        // Both pick the first free corner; the partner's first pick is its stored corner 0
        java.util.Arrays.fill((boolean[]) field("slotUsed").get(null), false);
        Play.fixRandom(0);
        boss.actions = 6;
        boss.onEnter();
        assertFalse(partner.getSprite().blocking);
        // A second onEnter sets the boss's animation to 4 and places both on their corners.
        boss.onEnter();
        assertEquals(4, boss.getSprite().animId);
        // The corner shuffle puts the two on different corners
        assertFalse(boss.getSprite().posX == partner.getSprite().posX && boss.getSprite().posY == partner.getSprite().posY);
        for (int i = 0; i < 2000 && !partner.getSprite().blocking; i++) {
            turn(partner);
        }
        assertTrue(partner.getSprite().blocking);
        // The partner's return clears the boss's counter, so six more blows start another partner
        // run.
        assertEquals(0, boss.getActionCounter());
        boss.actions = 6;
        boss.onEnter();
        assertFalse(partner.getSprite().blocking);
    }

    public void testPoolReusesTheShortestLivedHelper() throws Exception {
        begin();
        for (int i = 0; i < 21; i++) {
            turn(boss);
        }
        assertEquals(5, liveHelpers());
        // Each pool row holds a monster index and a lifetime; the lifetimes written next make row
        // 3 (2) the shortest and row 1 (3) the next.
        int[][] pool = (int[][]) field("savedSlots").get(null);
        int[] lifetimes = { 5, 3, 7, 2, 9 };
        for (int i = 0; i < 5; i++) {
            pool[i][1] = lifetimes[i];
            Game.monsters[pool[i][0]].setState(0);
        }
        // Turns until row 3's helper is reissued; row 1's must still be idle, so the pool took the
        // shortest-lived row, not the first or the next-shortest.
        for (int i = 0; i < 200 && Game.monsters[pool[3][0]].state == 0; i++) {
            turn(boss);
        }
        assertEquals(103, Game.monsters[pool[3][0]].state);
        assertEquals(0, Game.monsters[pool[1][0]].state);
    }

    private static Field field(String name) throws Exception {
        // The fields are static, hence get(null); renaming them breaks these tests only at run
        // time.
        Field f = Enemy2.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    public void testHelperAnglesAreMeasuredWithYUp() {
        Entity a = new Entity();
        Entity b = new Entity();
        b.posX = 10;
        b.posY = -10;
        // (10, -10) from the origin reads as 45 degrees only when a negative y points up, as on
        // screen.
        assertEquals(45, Game.angleBetween(a, b));
        b.posX = -10;
        b.posY = 0;
        assertEquals(180, Game.angleBetween(a, b));
        // The scaled sine and cosine return hundredths: 90 degrees gives 100, 180 gives -100.
        assertEquals(100, TextUtil.sin(90));
        assertEquals(-100, TextUtil.cos(180));
    }
}
