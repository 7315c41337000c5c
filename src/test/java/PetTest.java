/*
 * Checks the pet roster and the active pet's companion actor, found at Game.actors[1], with hatch
 * building a fresh roster before each test. Experience, loyalty and skill changes on the Pet show
 * up at once on the companion's stats, and a dead pet blocks switching but allows revive.
 */
import static org.junit.Assert.*;

import org.junit.runner.RunWith;

@RunWith(InHost.class)
public class PetTest {
    private Game game;

    // A fresh roster of two with a level 1 bee (species 9, variant 0) as the active pet
    private Pet hatch() {
        game = Play.start();
        Pet.clearAll();
        Pet.initSlots();
        int slot = Pet.findFreeSlot();
        Pet.spawn(slot, 1, 2);
        Play.restart(game);
        return Pet.getActivePet();
    }

    public void testHatchedPetJoinsTheSceneAndLevelsUp() {
        Pet pet = hatch();
        assertEquals("Ong Hút Máu", pet.typeName);
        assertEquals(10, pet.exp);
        assertEquals(40, pet.maxHp);
        Enemy companion = Game.actors[1];
        assertEquals(9, companion.getSprite().spriteIndex);
        assertFalse(companion.getSprite().dead);
        Play.frames(game, 10);
        assertEquals(Game.player.getSprite().posX - 20, companion.getSprite().posX, 4);
        // 25 exp on top of 10 reaches level 2; max HP rises from 40 to 50 on pet and companion,
        // and a message box opens.
        pet.addExp(25);
        assertEquals(2, pet.level);
        assertEquals(50, companion.maxHp);
        assertEquals(50, pet.maxHp);
        assertNotNull(Game.box);
    }

    public void testExpAndLoyaltyThresholdsAndCaps() {
        Pet pet = hatch();
        pet.addExp(240);
        assertEquals(5, pet.level);
        assertEquals(1, pet.loyalty);
        pet.addLoyalty(69);
        assertEquals(3, pet.loyaltyLevel);
        pet.level = 99;
        pet.addExp(1000);
        assertEquals(250, pet.exp);
        pet.addLoyalty(1200);
        assertEquals(7, pet.loyaltyLevel);
        pet.addLoyalty(1);
        // Loyalty is not capped: 1 + 69 + 1200 + 1 = 1271, yet nothing remains to the next level.
        assertEquals(1271, pet.loyalty);
        assertEquals(0, pet.getLoyaltyRemaining());
    }

    public void testSkillBonusesUnlockByLoyaltyLevel() {
        Pet pet = hatch();
        pet.skills[0] = new int[] { 16, 50 };
        pet.skills[1] = new int[] { 17, 100 };
        pet.level = 6;
        pet.addLoyalty(70);
        // The first entry's 50 acts as a 50% attack rise: 9 * 150 / 100 = 13 in integer
        // arithmetic.
        assertEquals(9 * 150 / 100, Game.actors[1].attack);
        assertEquals(13, pet.attack);
        assertEquals(2, Game.actors[1].defense);
        pet.addLoyalty(240);
        assertEquals(5, pet.loyaltyLevel);
        // Loyalty level 5 brings in the second entry, doubling defense from 2 to 4.
        assertEquals(4, Game.actors[1].defense);
    }

    public void testRosterSlots() {
        Pet first = hatch();
        // Each findFreeSlot call takes the slot it returns, so two slots with one pet give 1 and
        // then -1.
        assertEquals(1, Pet.findFreeSlot());
        assertEquals(-1, Pet.findFreeSlot());
        Pet.expand(2);
        assertSame(first, Pet.getPet(0));
        assertEquals(2, Pet.findFreeSlot());
        Pet.spawn(2, 3, 0);
        Pet.setActive(2);
        assertEquals(10, Pet.getActivePet().species);
        // setActive swaps: the old active pet moves to slot 2.
        assertSame(first, Pet.getPet(2));
        Pet.dead = true;
        // While the pet is dead the switch is ignored.
        Pet.setActive(2);
        assertEquals(10, Pet.getActivePet().species);
        Pet.release(1);
        assertNull(Pet.getPet(1));
        assertNull(Pet.getPet(4));
        Pet.clearAll();
        Pet.expand(1);
        for (int i = 0; i < 5; i++) {
            assertEquals(i, Pet.findFreeSlot());
        }
        assertEquals(-1, Pet.findFreeSlot());
    }

    public void testReviveAnswers() {
        hatch();
        Enemy companion = Game.actors[1];
        assertFalse(Pet.revive());
        companion.applyDamage(companion.hp);
        assertTrue(Pet.dead);
        assertTrue(companion.getSprite().dead);
        Game.player.setLocation(100, 500);
        // Revive puts the companion at the player's x with anim 17.
        assertTrue(Pet.revive());
        assertFalse(companion.getSprite().dead);
        assertFalse(companion.removed);
        assertEquals(100, companion.getSprite().posX);
        assertEquals(17, companion.getSprite().animId);
        Pet.clearAll();
        Pet.init(2);
        assertFalse(Pet.revive());
    }
}
