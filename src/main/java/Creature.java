/*
 * Holds a combatant's shared battle logic on top of abstract stats, sounds and drawing that
 * subclasses supply. Enemies go into a five-entry table weighted by threat, and pickTarget chooses
 * from that table. attack rolls the hit and the damage, lets this creature's skills and then the
 * attacker's skills adjust the amount in the current popup slot, and passes the result to
 * applyDamage. Two effect slots hold timed status effects, which updateEffects ticks and
 * drawEffects draws. Three rotating popup slots share the damages array that drawPopups reads, so
 * a value must be written to damages[slot] before spawnPopup advances slot.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class Creature {

	// Creature data
	public byte unitType;
	public byte unitClass;

	public int power;
	public int hp;
	public int maxCharge;
	public int maxHp;
	public int width;
	public int moveRange;

	public int attackRange;

	public int sightRange;
	public int mp;

	public int attack;

	public byte charge;
	public short damageBonus;
	public short defenseBonus;
	public byte tier;
	public byte state = 0;
	/**
	 * Set on the attacker during attack: 1 for a normal hit, 3 for a critical one.
	 */
	private short hitMode;
	/**
	 * Attacker accuracy minus this creature's evasion, clamped to 0..100.
	 */
	private short hitChance;
	/**
	 * Up to five distinct enemies, each with its accumulated threat at the same index in threats;
	 * only the first enemyCount entries are valid.
	 */
	private Creature[] enemies = new Creature[5];

	private short[] threats = new short[5];

	private short enemyCount = 0;
	/**
	 * Added to a target's threat table each time addEnemy is called with this creature.
	 */
	public short threat = 0;
	public byte kind;

	public Creature target;

	public boolean removed = false;
	public boolean blocked = false;

	// Per effect slot: remaining ticks, time of the last tick
	public long[][] effectTimes = new long[2][2];

	// Per effect slot: type, damage per tick, icon, bob offset, bob limit, bob direction
	public short[][] effects = new short[2][6];

	/**
	 * Scratch list of active effect icons, rebuilt on every drawEffects call.
	 */
	private short[] iconIds = new short[2];

	/**
	 * Last damage per popup slot; 0 draws the miss image and a negative value draws the heal icon.
	 */
	private int[] damages = new int[3];
	/**
	 * 1 while the slot's popup is animating, -1 once it has run through all frames, and 0 before
	 * its first use.
	 */
	public int[] popupActive = new int[3];

	/**
	 * 1 draws the number in style 4 (critical), 0 draws it in style 1.
	 */
	private int[] popupStyle = new int[3];

	/**
	 * Current popup slot, 0..2; damage code writes into it and spawnPopup moves it on cyclically.
	 */
	private int slot;

	private int[] popupFrame = new int[3];

	/**
	 * Draw calls left before the popup moves to the next popupFrames row.
	 */
	private int[] popupTimer = new int[3];

	// Per popup frame: duration, vertical rise
	private static byte[][] popupFrames = new byte[][] { { 1, 0 }, { 1, 3 }, { 3, 6 }, { 4, 9 }, { 4, 10 } };

	private int[] popupX = new int[3];

	private int[] popupY = new int[3];

	/**
	 * Shared static scratch buffer, used only to count the decimal digits of a damage value.
	 */
	private static StringBuffer numberBuffer = new StringBuffer();

	public Vector items = new Vector();

	/**
	 * A known enemy's threat is added to its entry, and a new enemy fills the next free entry.
	 * When all five are full, the newcomer replaces the first entry with lower threat, or is
	 * dropped if there is none; e.g. threats 10,4,7,2,9 and a newcomer of 5 replaces index 1.
	 */
	public final void addEnemy(Creature enemy) {
		int i = 0;
		int found;
		while (true) {
			if (i >= enemyCount) {
				found = -1;
				break;
			}
			if (enemies[i].equals(enemy)) {
				found = i;
				break;
			}
			i++;
		}
		if (found != -1) {
			threats[found] += enemy.threat;
			return;
		}
		if (enemyCount >= 5) {
			for (int j = 0; j < 5; j++) {
				if (enemy.threat > threats[j]) {
					enemies[j] = enemy;
					threats[j] = enemy.threat;
					return;
				}
			}
			return;
		}
		enemies[enemyCount] = enemy;
		threats[enemyCount] = enemy.threat;
		enemyCount++;
	}

	/**
	 * Removes removed enemies while scanning and returns the one with the highest accumulated
	 * threat. Ties keep the earliest. Threat must be above 0 to be picked, so null is returned
	 * when no entry is positive.
	 */
	public final Creature pickTarget() {
		int index = 0;
		int best = -1;
		short bestThreat = 0;
		while (index < enemyCount) {
			if (enemies[index].removed) {
				if (index < 4) {
					// Shifts the later entries down one place so index now names the next enemy,
					// which is why index is not incremented; index 4 needs no shift.
					System.arraycopy(enemies, index + 1, enemies, index, 5 - index - 1);
					System.arraycopy(threats, index + 1, threats, index, 5 - index - 1);
				}
				enemyCount--;
				continue;
			}
			if (bestThreat < threats[index]) {
				bestThreat = threats[index];
				best = index;
			}
			index++;
		}
		if (best < 0) {
			return null;
		}
		return enemies[best];
	}

	/**
	 * Only resets the count; old references stay in the array but are never read past enemyCount.
	 */
	public final void clearEnemies() {
		enemyCount = 0;
	}

	public final void setState(int state) {
		this.state = (byte) state;
	}

	/**
	 * This creature takes a blow from attacker: rolls to hit, computes the damage into the current
	 * popup slot, applies this creature's then the attacker's skill modifiers, and finally applies
	 * the result to this creature. The attacker's power and crit rate feed the damage.
	 */
	public final void attack(Game game, Creature attacker) {
		// Example: accuracy 90 against evasion 30 gives a chance of 60; a roll above 60 misses and
		// stores 0 damage, which drawPopups shows as the miss image.
		hitChance = (short) (attacker.getAccuracy() - getEvasion());
		if (hitChance < 0) {
			hitChance = 0;
		} else if (hitChance > 100) {
			hitChance = 100;
		}
		int roll;
		if ((roll = Game.randomInRange(0, 100)) > hitChance) {
			damages[slot] = 0;
			return;
		}
		// Hitting rolls at or above the attacker's getDodge value are normal hits; lower rolls are
		// critical and use popup style 1.
		if (roll >= attacker.getDodge()) {
			attacker.hitMode = 1;
			popupStyle[slot] = 0;
		} else {
			attacker.hitMode = 3;
			popupStyle[slot] = 1;
		}
		switch (attacker.hitMode) {
		case 1:
			// Power scaled to 80..100 percent, minus defense; e.g. power 50, scale 90 and defense
			// 20 give 25.
			damages[slot] = attacker.getPower() * Game.randomInRange(80, 100) / 100 - getDefense();
			break;
		case 3:
			int raw = attacker.getPower() * Game.randomInRange(80, 100) / 100 - getDefense();
			// The crit rate acts as a percent multiplier, so a rate of 150 turns 25 into 37.
			damages[slot] = raw * attacker.getCritRate() / 100;
			break;
		}
		if (damages[slot] <= 0) {
			// A landed hit never does zero: a non-positive result becomes a random value based on
			// the attacker's power field, e.g. power 20 gives randomInRange(1, 5).
			damages[slot] = Game.randomInRange(1, attacker.power / 5 + 1);
		}
		int damage = damages[slot];
		if (damage > 0) {
			// This creature's own skills react to the incoming hit and use the unreduced damage as
			// their base.
			for (int skillIndex = 0; skillIndex < getSkillCount(); skillIndex++) {
				int skillId = getSkillId(skillIndex);
				int skillLevel = getSkillLevel(skillIndex);
				int roll2 = Game.randomInRange(0, 100);
				switch (skillId) {
				case 9:
					// Skill 9 halves the hit and reflects effectValue percent of the original
					// damage onto the attacker, e.g. 120 percent at level 1. An Enemy2 attacker
					// whose sprite is not blocking only gets the halving.
					damages[slot] >>= 1;
					if (attacker instanceof Enemy2 && !attacker.getSprite().blocking) {
						break;
					}
					attacker.applyDamage(damage * SkillStats.effectValue(skillId, skillLevel) / 100);
					attacker.spawnPopup(attacker.getSprite().posX, attacker.getSprite().posY - attacker.getHeight2());
					break;
				case 112:
					// Skill 112 cancels the hit with a chance of 16 plus 4 per level.
					if (roll2 < (skillLevel << 2) + 16) {
						damages[slot] = 0;
					}
					break;
				}
			}
		}
		// Attacker skills run on the possibly reduced amount; each one may overwrite or add to
		// damages[slot], so a later skill can replace an earlier result.
		int reducedDamage = damages[slot];
		if (reducedDamage >= 0) {
			for (int j = 0; j < attacker.getSkillCount(); j++) {
				applySkill(game, attacker, attacker.getSkillId(j), reducedDamage, attacker.getSkillLevel(j));
			}
		}
		applyDamage(damages[slot]);
	}

	/**
	 * Stores the amount in the current popup slot and passes its negation to changeHp, then caps
	 * hp at getMaxHp. In hard mode only creatures whose kind is 1 change hp, and a death there
	 * never sets gameOver. Otherwise, reaching 0 hp calls die and ends the game when this creature
	 * is the player.
	 */
	public final void applyDamage(int amount) {
		damages[slot] = amount;
		if (Game.hardMode) {
			if (this.hp >= 0) {
				if (kind == 1) {
					changeHp(-damages[slot]);
				}
				if (this.hp > getMaxHp()) {
					this.hp = getMaxHp();
				}
			}
			if (this.hp <= 0) {
				this.hp = 0;
				die();
			}
			return;
		}
		if (this.hp >= 0) {
			changeHp(-damages[slot]);
			if (this.hp > getMaxHp()) {
				this.hp = getMaxHp();
			}
		}
		if (this.hp <= 0) {
			this.hp = 0;
			die();
			// The player is recognised by comparing sprites.
			if (getSprite().equals(Game.player.getSprite()))
				Game.gameOver = true;
		}
	}

	// Implemented by subclasses
	public abstract void playAnim(Entity entity, int anim, boolean restart);

	public abstract Entity getSprite();

	public abstract void setMagic(int m);

	public abstract void setDodge(int d);

	public abstract int getX();

	public abstract int getY();

	public abstract void setLocation(int x, int y);

	public abstract int getMp();

	public abstract int getHeight2();

	public abstract void endShield();

	public abstract void setShield(int s);

	public abstract void setArmor(int a);

	public abstract void playSound(int sound);

	public abstract int getSkillCount();

	public abstract int getSkillId(int index);

	public abstract int getSkillLevel(int index);

	public abstract void tick();

	public abstract void changeHp(int amount);

	public abstract Entity getWeapon();

	public abstract int getArmor();

	public abstract void die();

	public abstract int getMaxHp();

	public abstract int getPower();

	public abstract int getDefense();

	public abstract int getAgility();

	public abstract int getMagic();

	public abstract int getDodge();

	public abstract int getCritRate();

	public abstract int getAccuracy();

	public abstract int getEvasion();

	public abstract int getExp();

	/**
	 * A skill of the attacker acts on the hit it lands; this object is the one being hit. The
	 * percent rolls are out of 0..100.
	 */
	private void applySkill(Game game, Creature attacker, int skillType, int amount, int level) {
		// Each case rewrites damages[slot], adds to it or starts an effect; a chance-gated case
		// that fails its roll reaches break and leaves the damage unchanged.
		int roll = Game.randomInRange(0, 100);
		switch (skillType) {
		case 1: {
			// Case 1 keeps 30 percent of the hit and adds a share of agility; e.g. amount 40,
			// agility 20 and level 2 give 12 + 20*30/100 = 18.
			int value = amount * 3 / 10 + attacker.getAgility() * SkillStats.effectValue(skillType, level) / 100;
			damages[slot] = value;
			return;
		}
		case 2: {
			int effect = SkillStats.effectValue(skillType, level);
			damages[slot] = amount * effect / 100;
			return;
		}
		case 3: {
			// Case 3 rolls a fresh 60..100 percent power blow against defense, keeps 30 percent of
			// it, and adds a magic share of 20 plus 8 per level percent.
			int value = (attacker.getPower() * Game.randomInRange(60, 100) / 100 - getDefense()) * 3 / 10
					+ attacker.getMagic() * SkillStats.effectValue(skillType, level) / 100;
			damages[slot] = value;
			return;
		}
		case 4:
			return;
		case 5: {
			int effect = SkillStats.effectValue(skillType, level);
			damages[slot] = amount * effect / 100;
			return;
		}
		case 6: {
			// Adds the reduced hit amount once more on top of the current slot value.
			damages[slot] += amount;
			return;
		}
		case 7: {
			int effect = SkillStats.effectValue(skillType, level);
			// The duration is halved against an Enemy in stance 4; e.g. level 2 gives 6 ticks,
			// reduced to 3.
			if (this instanceof Enemy && ((Enemy) this).stance == 4) {
				effect /= 2;
			}
			addEffect(7, 0, 0, effect);
			return;
		}
		case 8: {
			int effect = SkillStats.effectValue(skillType, level);
			damages[slot] += amount * effect / 100;
			return;
		}
		case 10:
			// Case 10 lasts 4 plus 2 per level ticks.
			addEffect(10, 0, 0, 4 + (level << 1));
			break;
		case 102:
			// Sets this creature's shield to half its own charge, but only when the effect was
			// newly added.
			if (roll < level * 5 + 65 && addEffect(102, 0, 4, 5)) {
				setShield(charge >> 1);
				return;
			}
			break;
		case 103:
			if (amount > 0) {
				int value;
				// Deals 18 plus 6 per level percent of the hit, at least 1, on each of 5 ticks,
				// and updateEffects spaces these ticks 2 seconds apart.
				if ((value = amount * (level * 6 + 18) / 100) < 1)
					value = 1;
				addEffect(103, value, 5, 5);
				return;
			}
			break;
		case 104:
			if (roll < level * 5 + 25) {
				addEffect(104, 0, 6, 3);
				return;
			}
			break;
		case 105:
			if (roll < level * 5 + 15) {
				addEffect(105, 0, 7, 2);
				return;
			}
			break;
		case 106:
			if (this instanceof Enemy && ((Enemy) this).stance == 4)
				return;
			if (roll < level * 5 + 65) {
				// Counterattack: the attacker takes a blow from this creature.
				game.attack(attacker, this);
				return;
			}
			break;
		case 107:
			if (roll < level * 5 + 35) {
				addEffect(107, 0, 9, 3);
				return;
			}
			break;
		case 108: {
			// Adds a share of this creature's defense, 20 plus 10 per level percent.
			int value = getDefense() * (level * 10 + 20) / 100;
			damages[slot] += value;
			return;
		}
		case 109:
			if (roll < level * 5 + 65) {
				int value;
				if ((value = amount * 30 / 100) < 1)
					value = 1;
				// When 109 is already active, addEffect adds this value to the existing slot, so
				// repeated hits stack their per-tick damage.
				addEffect(109, value, 11, 5);
				return;
			}
			break;
		case 110: {
			int value;
			// Heals the attacker by damageBonus percent of the hit, at least 1; the negative amount
			// makes the heal icon show.
			if ((value = damageBonus * amount / 100) < 1)
				value = 1;
			attacker.applyDamage(-value);
			attacker.spawnPopup(-2, -(attacker.getHeight2() >> 1));
			return;
		}
		case 111:
			return;
		case 113:
			if (this instanceof Enemy && ((Enemy) this).stance == 4)
				return;
			// Unlike 106, case 113 has no chance roll: the counterattack happens unless this is an
			// Enemy in stance 4.
			game.attack(attacker, this);
			return;
		case 114:
			// Applies the 105 effect with 3 ticks instead of the 2 ticks case 105 gives.
			addEffect(105, 0, 7, 3);
			return;
		}
	}

	/**
	 * Runs applySkill with the given creature in the attacker role and a hit amount of zero.
	 */
	public final void castSkill(Game game, Creature target, int skillType, int amount, int level) {
		applySkill(game, target, skillType, 0, level);
	}

	/**
	 * Counts down each slot with ticks left once per interval (2000 ms for types 103 and 109, 1000
	 * ms for others), applying its per-tick damage with a popup. Slots whose count has reached 0
	 * are cleared, and the shield ends if the type was 102.
	 */
	public final void updateEffects(long now) {
		tick();
		for (int i = 0; i < effectTimes.length; i++) {
			if (effectTimes[i][0] > 0) {
				// Called on every update while the effect lasts, not only on a tick.
				playSound(effects[i][0]);
				short type;
				if (now - effectTimes[i][1] > ((type = effects[i][0]) == 109 ? 2000 : type == 103 ? 2000 : 1000)) {
					effectTimes[i][0]--;
					effectTimes[i][1] = now;
					if (effects[i][1] > 0) {
						applyDamage(effects[i][1]);
						spawnPopup(getSprite().posX, getSprite().posY - getHeight2());
					}
				}
			} else {
				if (effects[i][0] == 102)
					endShield();
				effects[i][0] = 0;
				effects[i][1] = 0;
				effects[i][2] = 0;
				effects[i][3] = 0;
				effects[i][4] = 0;
				effects[i][5] = 0;
			}
		}
	}

	/**
	 * Returns false if the type is already active, except 109, which adds its value to the
	 * existing slot. With no free slot, slot 0 is overwritten, and its shield ends first if it was
	 * 102. The bob fields restart at offset 0 with limit 4.
	 */
	private boolean addEffect(int type, int value, int extra, int duration) {
		int searchIndex = 0;
		int found;
		while (true) {
			if (searchIndex >= 2) {
				found = -1;
				break;
			}
			if (effects[searchIndex][0] == type) {
				found = searchIndex;
				break;
			}
			searchIndex++;
		}
		if (type == 109 && found > -1) {
			effects[found][1] += value;
			return true;
		}
		if (found != -1)
			return false;
		int slotIndex = 0;
		boolean noFreeSlot = true;
		for (int k = 0; k < 2; k++) {
			if (effects[k][0] == 0) {
				slotIndex = k;
				noFreeSlot = false;
				break;
			}
		}
		if (noFreeSlot && effects[0][0] == 102)
			endShield();
		effects[slotIndex][0] = (short) type;
		effects[slotIndex][1] = (short) value;
		effects[slotIndex][2] = (short) extra;
		effects[slotIndex][3] = 0;
		effects[slotIndex][4] = 4;
		effects[slotIndex][5] = 0;
		effectTimes[slotIndex][0] = duration;
		// updateEffects measures the first interval from this time.
		effectTimes[slotIndex][1] = System.currentTimeMillis();
		return true;
	}

	public final void clearEffects() {
		for (int i = 0; i < effectTimes.length; i++) {
			effectTimes[i][0] = 0;
			effectTimes[i][1] = 0;
			effects[i][0] = 0;
			effects[i][1] = 0;
			effects[i][2] = 0;
			effects[i][3] = 0;
			effects[i][4] = 0;
			effects[i][5] = 0;
		}
	}

	/**
	 * Draws each active effect icon in a row, 9 pixels apart and centred on the sprite, bobbing
	 * between offset 0 and the slot's limit.
	 */
	public final void drawEffects(Graphics g, int cameraX, int cameraY) {
		int baseX = cameraX + getSprite().posX;
		int baseY = cameraY + getSprite().posY;
		int count = 0;
		for (int i = 0; i < 2; i++) {
			if (effects[i][0] != 0) {
				iconIds[count++] = effects[i][2];
			}
		}
		for (int i = 0; i < count; i++) {
			int y = baseY - getHeight2() - 9 - effects[i][3] / 2;
			if (effects[i][5] == 0) {
				effects[i][3]++;
				if (effects[i][3] > effects[i][4]) {
					effects[i][5] = 1;
				}
			} else {
				effects[i][3]--;
				if (effects[i][3] < 0) {
					effects[i][5] = 0;
				}
			}
			if (effects[i][0] == 105) {
				int flags = 0;
				// Type 105 draws with one flag at bob offsets 2–3 and another at 4–5.
				if (effects[i][3] / 2 == 1) {
					flags = 8192;
				} else if (effects[i][3] / 2 == 2) {
					flags = 16384;
				}
				Game.drawIcon(g, iconIds[i], baseX - (count * 9 / 2) + i * 9, y, flags);
			} else {
				Game.drawIcon(g, iconIds[i], baseX - (count * 9 / 2) + i * 9, y, 0);
			}
		}
	}

	/**
	 * Starts the popup for the current slot at a jittered position, then moves slot 0,1,2,0, so
	 * the popup shows the damage stored just before.
	 */
	public final void spawnPopup(int x, int y) {
		popupActive[slot] = 1;
		popupFrame[slot] = 0;
		popupTimer[slot] = popupFrames[0][0];
		popupX[slot] = x + Game.randomInRange(-2, 3);
		popupY[slot] = y + Game.randomInRange(-2, 0);
		slot++;
		if (slot > 2) {
			slot = 0;
		}
	}

	/**
	 * Each active popup rises by its frame's offset and holds each frame for that frame's duration
	 * in draw calls; after all five frames it is marked -1.
	 */
	public final void drawPopups(Graphics g, int cameraX, int cameraY) {
		for (int i = 0; i < 3; i++) {
			if (popupActive[i] == 1) {
				byte offsetY = popupFrames[popupFrame[i]][1];
				numberBuffer.append(damages[i]);
				// Counts the extra digits to centre the number at 6 pixels per digit; e.g. 125 has
				// 2 extra digits and shifts left 6.
				int extraDigits = numberBuffer.length() - 1;
				numberBuffer.setLength(0);
				int offsetX = extraDigits * 6 >> 1;
				if (damages[i] == 0) {
					Sprite.setClip(g, popupX[i] - cameraX - (Game.popupImages[5].getWidth() >> 1),
							popupY[i] - cameraY - offsetY, Game.popupImages[5].getWidth(),
							Game.popupImages[5].getHeight());
					Sprite.drawImage(g, Game.popupImages[5], 0, popupX[i] - cameraX, popupY[i] - cameraY - offsetY,
							17);
				} else if (damages[i] < 0) {
					// Heal popups are drawn relative to the sprite, matching the offset-style
					// coordinates spawnPopup gets from skill 110.
					Game.drawIcon(g, 13, getSprite().posX + (popupX[i] - cameraX),
							getSprite().posY + (popupY[i] - cameraY) - offsetY, 0);
				} else if (popupStyle[i] == 1) {
					Level.drawNumber(g, damages[i], popupX[i] - cameraX - offsetX, popupY[i] - cameraY - offsetY, 4, 0);
				} else {
					Level.drawNumber(g, damages[i], popupX[i] - cameraX - offsetX, popupY[i] - cameraY - offsetY, 1, 0);
				}
				if (popupTimer[i] == 0) {
					popupFrame[i]++;
					if (popupFrame[i] >= popupFrames.length) {
						popupActive[i] = -1;
						popupStyle[slot] = 0;
						return;
					}
					popupTimer[i] = popupFrames[popupFrame[i]][0];
				}
				popupTimer[i]--;
			}
		}
	}

	/**
	 * Items stay unique under equals.
	 */
	public final void addItem(Entity item) {
		if (!containsItem(item)) {
			items.addElement(item);
		}
	}

	public final void removeItemAt(int index) {
		items.removeElementAt(index);
	}

	/**
	 * Removes only the first equal item.
	 */
	public final void removeItem(Entity item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.elementAt(i).equals(item)) {
				items.removeElementAt(i);
				return;
			}
		}
	}

	public final boolean containsItem(Entity item) {
		for (int i = 0; i < items.size(); i++) {
			if (item.equals(items.elementAt(i)))
				return true;
		}
		return false;
	}
}
