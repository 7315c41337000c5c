/**
 * Manages a set of pet slots in a static array whose slot 0 holds the active pet, and turns a
 * pet's species, variant and level into combat stats on an Enemy actor. getTypeId maps a sprite
 * kind and variant to a type id, applyStats fills an Enemy for that id, and copyStats saves the
 * result back into a Pet. spawn fills a slot made by create or findFreeSlot, while addExp and
 * addLoyalty grow a pet and refresh Game.actors[1] with the skills that loyalty has unlocked.
 * setActive, revive and reset move the active pet in and out of play. The slot array, its
 * capacity, the dead flag and the turn counter are static and shared by every instance.
 */
public final class Pet
{
    /**
     * Slot count that findFreeSlot and clearAll use as their loop bound; init sets it and expand
     * raises it. It is a byte, so totals above 127 wrap to negative values.
     */
    public static byte capacity = 1;
    public int level;
    public int maxHp;
    public int attack;
    public int defense;
    public int speed;
    public int accuracy;
    /**
     * Total exp; level rises to the highest level whose expForLevel threshold this reaches, up to
     * 99.
     */
    public int exp;
    /**
     * Loyalty points; loyaltyLevel rises as they pass each loyaltyForLevel threshold.
     */
    public int loyalty;
    public int loyaltyLevel;
    /**
     * Four rows of {skill type, value}: spawn rolls rows 0 to 2 and applySkills unlocks them by
     * loyalty, while spawn fixes row 3.
     */
    public int[][] skills;
    public int tier;
    /**
     * Shared by all pets: while it is set, setActive refuses to swap, and only revive clears it.
     */
    public static boolean dead;
    private static byte reserved;
    public int species;
    public int variant;
    public int element;
    public String typeName;
    /**
     * Flipped between 0 and 1 by nextTurn.
     */
    public static int turn;
    /**
     * Slot 0 is the active pet; the other slots are storage and may be null.
     */
    public static Pet[] pets;
    /**
     * Row 0 is the common pool that spawn draws from, and row 1 the rare pool.
     */
    private static byte[][] skillPool = {
            {16, 17, 6, 11, 10, 8, 7}, {15}
    };
    /**
     * Each row is {species, tier, variant}, and row i maps through getTypeId to type id i + 1, so
     * the same index also picks the name in petNames; for example row 3, {9, 9, 1}, gives type 4.
     */
    private static byte[][] speciesTable = {

            {10, 10, 0}, {13, 13, 0}, {9, 9, 0}, {9, 9, 1}, {11, 11, 0},
            {11, 11, 1}, {11, 11, 2}, {14, 14, 0}, {14, 14, 1}, {12, 12, 0}, {12, 12, 1}
    };
    /**
     * Indexed by type id minus one, in the same order as speciesTable.
     */
    private static String[] petNames = {
            "Cua", "Hoa Ăn Thịt", "Ong Hút Máu", "Ong Vàng",
            "Thạch Ma", "Băng Ma", "Hỏa Ma", "Nấm", "Nấm Đen", "Nhện Độc", "Nhện Biển"
    };

    /**
     * Sets up an actor to act as a pet: frames and flip for the variant, a type id from the sprite
     * kind, default ranges, timeout and hp, then per-type stats. The defaults come before
     * applyStats so that types 2, 10 and 11, which set their own attack and chase ranges, override
     * them. The type comes from the sprite's kind, not from any Pet field.
     */
    public static void useItem(final Enemy enemy, final int level, final int variant) {
        enemy.getSprite().sprite.createFrameImages(variant);
        enemy.getSprite().flipMode = (byte) variant;
        final int typeId = getTypeId(enemy.getSprite().kind, variant);
        enemy.setTypeId(typeId);
        enemy.setAttackRange(80);
        enemy.setChaseRange(96);
        enemy.setTimeout(100);
        enemy.setHp(20);
        enemy.setMaxDistance(64);
        applyStats(enemy, level, typeId);
        enemy.setSlowPace(4);
        enemy.resetSavedValue();
    }

    /**
     * Fills combat stats for a type id from getTypeId. Dodge and crit are reset first, so bonuses
     * that applySkills added on an earlier call do not stack. An id with no case, such as 0,
     * leaves only those two set. When attackMode is 4, the level passed in is replaced by
     * Enemy.globalTurn + 1 and hp grows ten times faster per level.
     */
    public static void applyStats(final Enemy enemy, int level, final int typeId) {
        enemy.dodge = 10;
        enemy.critRate = 150;
        switch (typeId) {
            case 1: {
                // Worked example: type 1 at level 6 in the normal branch gives maxHp 30 + 60 = 90,
                // energy 12, attack 3 + 24 / 3 = 11, defense 12 / 3 = 4 and accuracy 10. With
                // attackMode 4 and globalTurn 2, the level becomes 3, so maxHp is 330 and energy
                // is 30.
                if (enemy.attackMode == 4) {
                    level = Enemy.globalTurn + 1;
                    enemy.power = level;
                    enemy.maxHp = enemy.hp = 30 + level * 100;
                    enemy.energy = level * 10;
                    enemy.setHp(100);
                } else {
                    enemy.power = level;
                    enemy.maxHp = enemy.hp = 30 + level * 10;
                    enemy.energy = level << 1;
                }
                // This uses the level chosen above, so in mode 4 attack and defense also follow
                // globalTurn rather than the argument.
                enemy.attack = 3 + (level << 2) / 3;
                enemy.defense = (level << 1) / 3;
                enemy.hitRate = 80;
                enemy.accuracy = (short) (10 + level / 10);
                enemy.baseValue = 4;
                enemy.shift = 1;
                enemy.setImageId(112);
                enemy.setSize(21, 18);
                enemy.setKind(0);
                enemy.setBounds(-15, -23, 16, -1);
                break;
            }
            case 2: {
                // Power is set here and again in each branch; the value from the branch is the one
                // kept.
                enemy.power = level;
                if (enemy.attackMode == 4) {
                    level = Enemy.globalTurn + 1;
                    enemy.power = level;
                    enemy.maxHp = enemy.hp = 30 + level * 80;
                    enemy.energy = level * 10;
                    enemy.setHp(100);
                } else {
                    enemy.power = level;
                    enemy.maxHp = enemy.hp = 30 + (level << 3);
                    enemy.energy = level << 1;
                }
                enemy.attack = level + 3;
                enemy.defense = level / 3;
                enemy.hitRate = 100;
                enemy.accuracy = (short) (12 + level / 10);
                enemy.baseValue = 4;
                enemy.shift = 0;
                enemy.setImageId(108);
                enemy.setSize(80, 72);
                // Type 2 widens the ranges that useItem set by default, because useItem calls this
                // method after its own setters.
                enemy.setAttackRange(96);
                enemy.setChaseRange(112);
                enemy.setKind(2);
                enemy.setBounds(-12, -39, 12, 0);
                break;
            }
            case 3: {
                enemy.power = level;
                if (enemy.attackMode == 4) {
                    level = Enemy.globalTurn + 1;
                    enemy.power = level;
                    enemy.maxHp = enemy.hp = 30 + level * 100;
                    enemy.energy = level * 10;
                    enemy.setHp(100);
                } else {
                    enemy.power = level;
                    enemy.maxHp = enemy.hp = 30 + level * 10;
                    enemy.energy = level << 1;
                }
                enemy.attack = level + 3;
                enemy.defense = level / 3;
                enemy.hitRate = 80;
                enemy.accuracy = (short) (20 + level / 10);
                enemy.baseValue = 4;
                enemy.shift = 1;
                // Only type 3 writes bonusDamage; level 5 gives 10 + 8 = 18. Other types leave the
                // value the enemy already had.
                enemy.bonusDamage = (short) ((level << 1) + 8);
                enemy.setImageId(110);
                enemy.setSize(21, 18);
                enemy.setKind(0);
                enemy.setBounds(-9, -32, 8, 0);
                break;
            }
            case 4: {
                enemy.power = level;
                if (enemy.attackMode == 4) {
                    level = Enemy.globalTurn + 1;
                    enemy.power = level;
                    enemy.maxHp = enemy.hp = 30 + level * 100;
                    enemy.energy = level * 10;
                    enemy.setHp(100);
                } else {
                    enemy.power = level;
                    enemy.maxHp = enemy.hp = 30 + level * 10;
                    enemy.energy = level << 1;
                }
                enemy.attack = level + 3;
                enemy.defense = level / 3;
                enemy.hitRate = 80;
                enemy.accuracy = (short) (20 + level / 10);
                enemy.baseValue = 4;
                enemy.shift = 1;
                enemy.setImageId(104);
                enemy.setSize(21, 18);
                enemy.setKind(0);
                enemy.setBounds(-9, -32, 8, 0);
                break;
            }
            case 5: {
                enemy.power = level;
                if (enemy.attackMode == 4) {
                    level = Enemy.globalTurn + 1;
                    enemy.power = level;
                    enemy.maxHp = enemy.hp = 30 + level * 100;
                    enemy.energy = level * 10;
                    enemy.setHp(100);
                } else {
                    enemy.power = level;
                    enemy.maxHp = enemy.hp = 30 + level * 10;
                    enemy.energy = level << 1;
                }
                enemy.attack = 3 + level * 3 / 2;
                enemy.defense = level / 2;
                enemy.hitRate = 70;
                enemy.accuracy = (short) (5 + level / 10);
                enemy.baseValue = 4;
                enemy.shift = 1;
                enemy.setImageId(105);
                enemy.setSize(21, 18);
                enemy.setKind(0);
                enemy.setBounds(-15, -35, 16, 0);
                break;
            }
            case 6: {
                enemy.power = level;
                if (enemy.attackMode == 4) {
                    level = Enemy.globalTurn + 1;
                    enemy.power = level;
                    enemy.maxHp = enemy.hp = 30 + level * 100;
                    enemy.energy = level * 10;
                    enemy.setHp(100);
                } else {
                    enemy.power = level;
                    enemy.maxHp = enemy.hp = 30 + level * 10;
                    enemy.energy = level << 1;
                }
                enemy.attack = 3 + level * 3 / 2;
                enemy.defense = level / 2;
                enemy.hitRate = 70;
                enemy.accuracy = (short) (5 + level / 10);
                enemy.baseValue = 4;
                enemy.shift = 1;
                enemy.setImageId(102);
                enemy.setSize(21, 18);
                enemy.setKind(0);
                enemy.setBounds(-15, -35, 16, 0);
                break;
            }
            case 7: {
                enemy.power = level;
                if (enemy.attackMode == 4) {
                    level = Enemy.globalTurn + 1;
                    enemy.power = level;
                    enemy.maxHp = enemy.hp = 30 + level * 100;
                    enemy.energy = level * 10;
                    enemy.setHp(100);
                } else {
                    enemy.power = level;
                    enemy.maxHp = enemy.hp = 30 + level * 10;
                    enemy.energy = level << 1;
                }
                enemy.attack = 3 + level * 3 / 2;
                enemy.defense = level / 2;
                enemy.hitRate = 70;
                enemy.accuracy = (short) (5 + level / 10);
                enemy.baseValue = 4;
                enemy.shift = 1;
                enemy.setImageId(103);
                enemy.setSize(21, 18);
                enemy.setKind(0);
                enemy.setBounds(-15, -35, 16, 0);
                break;
            }
            case 8: {
                enemy.power = level;
                if (enemy.attackMode == 4) {
                    level = Enemy.globalTurn + 1;
                    enemy.power = level;
                    // Types 8 and 9 add 12 hp per level instead of 10, or 120 instead of 100 in
                    // mode 4.
                    enemy.maxHp = enemy.hp = 30 + level * 120;
                    enemy.energy = level * 10;
                    enemy.setHp(100);
                } else {
                    enemy.power = level;
                    enemy.maxHp = enemy.hp = 30 + level * 12;
                    enemy.energy = level << 1;
                }
                enemy.attack = level + 3;
                enemy.defense = level / 3;
                enemy.hitRate = 80;
                enemy.accuracy = (short) (8 + level / 10);
                enemy.baseValue = 4;
                enemy.shift = 1;
                enemy.setImageId(111);
                enemy.setSize(21, 18);
                enemy.setKind(0);
                enemy.setBounds(-9, -22, 9, 0);
                break;
            }
            case 9: {
                enemy.power = level;
                if (enemy.attackMode == 4) {
                    level = Enemy.globalTurn + 1;
                    enemy.power = level;
                    enemy.maxHp = enemy.hp = 30 + level * 120;
                    enemy.energy = level * 10;
                    enemy.setHp(100);
                } else {
                    enemy.power = level;
                    enemy.maxHp = enemy.hp = 30 + level * 12;
                    enemy.energy = level << 1;
                }
                enemy.attack = level + 3;
                enemy.defense = level / 3;
                enemy.hitRate = 80;
                enemy.accuracy = (short) (8 + level / 10);
                enemy.baseValue = 4;
                enemy.shift = 1;
                enemy.setImageId(109);
                enemy.setSize(21, 18);
                enemy.setKind(0);
                enemy.setBounds(-9, -22, 9, 0);
                break;
            }
            case 10: {
                enemy.power = level;
                if (enemy.attackMode == 4) {
                    level = Enemy.globalTurn + 1;
                    enemy.power = level;
                    enemy.maxHp = enemy.hp = 30 + level * 100;
                    enemy.energy = level * 10;
                    enemy.setHp(100);
                } else {
                    enemy.power = level;
                    enemy.maxHp = enemy.hp = 30 + level * 10;
                    enemy.energy = level << 1;
                }
                enemy.attack = level + 3;
                enemy.defense = level / 3;
                enemy.hitRate = 100;
                enemy.accuracy = (short) (8 + level / 10);
                enemy.baseValue = 4;
                enemy.shift = 1;
                enemy.setImageId(106);
                enemy.setSize(26, 56);
                enemy.setAttackRange(80);
                enemy.setChaseRange(96);
                enemy.setKind(1);
                enemy.setBounds(-11, -18, 11, 0);
                break;
            }
            case 11: {
                enemy.power = level;
                if (enemy.attackMode == 4) {
                    level = Enemy.globalTurn + 1;
                    enemy.power = level;
                    enemy.maxHp = enemy.hp = 30 + level * 100;
                    enemy.energy = level * 10;
                    enemy.setHp(100);
                } else {
                    enemy.power = level;
                    enemy.maxHp = enemy.hp = 30 + level * 10;
                    enemy.energy = level << 1;
                }
                enemy.attack = level + 3;
                enemy.defense = level / 3;
                enemy.hitRate = 100;
                enemy.accuracy = (short) (8 + level / 10);
                enemy.baseValue = 4;
                enemy.shift = 1;
                enemy.setImageId(107);
                enemy.setSize(26, 56);
                enemy.setAttackRange(80);
                enemy.setChaseRange(96);
                enemy.setKind(1);
                enemy.setBounds(-11, -18, 11, 0);
                break;
            }
        }
    }

    /**
     * Maps a sprite kind and variant to a type id from 1 to 11, or to 0 for a kind not listed.
     * Kinds 9, 14 and 12 treat any variant other than 0 as their second type, and kind 11 treats
     * any variant other than 0 or 1 as its third.
     */
    public static final int getTypeId(final int kind, final int variant) {
        int typeId = 0;
        switch (kind) {
            case 10: {
                typeId = 1;
                break;
            }
            case 13: {
                typeId = 2;
                break;
            }
            case 9: {
                if (variant == 0) {
                    typeId = 3;
                    break;
                }
                typeId = 4;
                break;
            }
            case 11: {
                if (variant == 0) {
                    typeId = 5;
                    break;
                }
                if (variant == 1) {
                    typeId = 6;
                    break;
                }
                typeId = 7;
                break;
            }
            case 14: {
                if (variant == 0) {
                    typeId = 8;
                    break;
                }
                typeId = 9;
                break;
            }
            case 12: {
                if (variant == 0) {
                    typeId = 10;
                    break;
                }
                typeId = 11;
                break;
            }
        }
        return typeId;
    }

    public static void nextTurn() {
        // Assigns and tests in one step: when turn starts at 0 or 1, the pet actor's onTurn runs
        // on every second call, when the value comes back to 0.
        if ((Pet.turn = 1 - Pet.turn) == 0 && Game.actors[1] != null) {
            Game.actors[1].onTurn();
        }
    }

    public static Pet getPet(final int index) {
        // Returns null for an index past the end of the array; an in-range index also yields null
        // when that slot is empty.
        if (index > Pet.pets.length - 1) {
            return null;
        }
        return Pet.pets[index];
    }

    public static Pet getActivePet() {
        // Null when the array has not been built or when slot 0 is empty.
        if (Pet.pets == null || Pet.pets[0] == null) {
            return null;
        }
        return Pet.pets[0];
    }

    /**
     * Every call first adds one loyalty point, even at level 99 or for a zero amount, so a loyalty
     * level-up can refresh the actor before exp is counted.
     */
    public final void addExp(final int amount) {
        this.addLoyalty(1);
        if (this.level >= 99) {
            return;
        }
        // For example, a level-1 pet with 10 exp that gains 30 reaches 40. That passes
        // expForLevel(2) = 35 but not expForLevel(3) = 80, so the level becomes 2 and gained is 1.
        this.exp += amount;
        int gained;
        if (this.level < 99) {
            final int oldLevel = this.level;
            // Levels up as many times as the exp allows, up to 99, so one large gain can skip
            // several levels.
            while (this.level < 99 && this.exp >= expForLevel(this.level + 1)) {
                ++this.level;
            }
            if (oldLevel < this.level) {
                gained = this.level - oldLevel;
            } else {
                gained = 0;
            }
        } else {
            gained = 0;
        }
        // The refresh needs Game.actors[1]; without it the level still rises, but the Pet's stored
        // stats stay as they were.
        if (gained > 0 && Game.actors[1] != null) {
            final Enemy enemy = Game.actors[1];
            enemy.setAnimation(0, 11, true);
            Game.showMessage("Pet thăng cấp");
            final int typeId = getTypeId(this.species, this.variant);
            // Order matters: applyStats resets the base stats, applySkills then scales them, and
            // copyStats stores the boosted values. copyStats writes to slot 0, the active slot,
            // whichever slot this pet is in.
            applyStats(enemy, this.level, typeId);
            this.applySkills(enemy);
            copyStats(enemy, 0);
        }
    }

    /**
     * Total exp needed to reach a level. The product of level, level + 1 and level + 5 is always
     * divisible by 6, so the division is exact; level 2 gives 2 * 3 * 7 * 5 / 6 = 35 and level 10
     * gives 1375.
     */
    private static int expForLevel(final int level) {
        return level * (level + 1) * (level + 5) * 5 / 6;
    }

    /**
     * Follows the same steps as addExp, but for loyalty levels: once loyaltyLevel is 7 or more,
     * new points are ignored. The loop stops at the first threshold the points do not reach, and a
     * rise refreshes the actor the same way.
     */
    public final void addLoyalty(final int amount) {
        if (this.loyaltyLevel >= 7) {
            return;
        }
        this.loyalty += amount;
        int gained;
        if (this.loyaltyLevel < 7) {
            final int oldLoyaltyLevel = this.loyaltyLevel;
            while (this.loyalty >= loyaltyForLevel(this.loyaltyLevel + 1)) {
                ++this.loyaltyLevel;
            }
            if (oldLoyaltyLevel < this.loyaltyLevel) {
                gained = this.loyaltyLevel - oldLoyaltyLevel;
            } else {
                gained = 0;
            }
        } else {
            gained = 0;
        }
        if (gained > 0 && Game.actors[1] != null) {
            final Enemy enemy = Game.actors[1];
            enemy.setAnimation(0, 11, true);
            Game.showMessage("Lòng trung thành của Pet tăng lên");
            final int typeId = getTypeId(this.species, this.variant);
            applyStats(enemy, this.level, typeId);
            this.applySkills(enemy);
            copyStats(enemy, 0);
        }
    }

    /**
     * Loyalty threshold for a level: 10 times one less than Level.pow(2, level).
     */
    private static int loyaltyForLevel(final int level) {
        return 10 * (Level.pow(2, level) - 1);
    }

    /**
     * Measures from the threshold of the current level to the threshold of level 7, not from the
     * points actually held, so points gained since the last level-up are not subtracted.
     */
    public final int getLoyaltyRemaining() {
        return loyaltyForLevel(7) - loyaltyForLevel(this.loyaltyLevel);
    }

    /**
     * Returns the row itself, so writes through it change the pet's skill; after spawn the indexes
     * 0 to 3 are valid.
     */
    public final int[] getSkill(final int index) {
        return this.skills[index];
    }

    /**
     * Applies the unlocked skill rows to an actor that applyStats has already filled. Below
     * loyalty level 3 nothing changes and the screen is not refreshed.
     */
    private void applySkills(final Enemy enemy) {
        if (this.loyaltyLevel < 3) {
            return;
        }
        // One more skill slot unlocks every two loyalty levels from level 3
        for (int lastSlot = (this.loyaltyLevel - 3) / 2, i = 0; i <= lastSlot; ++i) {
            // Loyalty 3 or 4 applies row 0, loyalty 5 or 6 applies rows 0 and 1, and loyalty 7
            // applies rows 0 to 2.
            final int[] skill = this.skills[i];
            final int skillType = skill[0];
            final int value = skill[1];
            switch (skillType) {
                case 16: {
                    // Percentage skills scale the current value; attack 11 with value 20 becomes
                    // 11 * 120 / 100 = 13 after integer division.
                    enemy.attack = enemy.attack * (value + 100) / 100;
                    break;
                }
                case 17: {
                    enemy.defense = enemy.defense * (value + 100) / 100;
                    break;
                }
                case 7: {
                    enemy.dodge += value;
                    break;
                }
                case 8: {
                    enemy.critRate += value;
                    break;
                }
                case 6: {
                    // Scales current hp only; maxHp is untouched, so copyStats saves nothing from
                    // this skill.
                    enemy.hp = enemy.hp * (value + 100) / 100;
                    break;
                }
                case 11: {
                    enemy.hitRate += value;
                    break;
                }
                case 10: {
                    enemy.accuracy += value;
                    break;
                }
            }
        }
        Game.screen.refresh();
    }

    /**
     * Replaces any existing array and sets capacity to the new size; sizes above 127 wrap in the
     * byte cast.
     */
    public static void init(final int size) {
        Pet.pets = new Pet[size];
        Pet.capacity = (byte) size;
    }

    public static void expand(final int count) {
        // The count is added before the new array is built, so the copy keeps the old entries.
        // When pets is null the new array also holds capacity entries, old value included.
        Pet.capacity += (byte) count;
        if (Pet.pets == null) {
            Pet.pets = new Pet[Pet.capacity];
        } else {
            final Pet[] oldPets = Pet.pets;
            Pet.pets = new Pet[Pet.capacity];
            System.arraycopy(oldPets, 0, Pet.pets, 0, oldPets.length);
        }
    }

    /**
     * Creates a fresh Pet in the first empty slot and returns its index, or returns -1 when all
     * capacity slots are taken. The caller then fills that slot, which spawn expects.
     */
    public static int findFreeSlot() {
        for (int i = 0; i < Pet.capacity; ++i) {
            if (Pet.pets[i] == null) {
                create(i);
                return i;
            }
        }
        return -1;
    }

    /**
     * The slot must hold a pet; its skill table is dropped along with the slot.
     */
    public static void release(final int slot) {
        Pet.pets[slot].skills = null;
        Pet.pets[slot] = null;
    }

    public static void create(final int slot) {
        Pet.pets[slot] = new Pet();
    }

    /**
     * Fills the pet already created in the slot from speciesTable row speciesIndex. Its stats are
     * worked out on a throwaway Enemy through applyStats and copied in at the end, so they match
     * what an actor of this type and level gets.
     */
    public static void spawn(final int slot, final int level, final int speciesIndex) {
        BattleFlags.petsChanged = true;
        final byte species = Pet.speciesTable[speciesIndex][0];
        final byte tier = Pet.speciesTable[speciesIndex][1];
        final byte variant = Pet.speciesTable[speciesIndex][2];
        final Enemy enemy = new Enemy(null);
        final int typeId = getTypeId(species, variant);
        applyStats(enemy, level, typeId);
        // Element is the type id minus one, the same index as in petNames.
        Pet.pets[slot].element = typeId - 1;
        if (typeId > 0) {
            Pet.pets[slot].typeName = Pet.petNames[typeId - 1];
        }
        Pet.pets[slot].level = level;
        // Exp starts exactly at the threshold for the level, so later addExp calls count from
        // there.
        Pet.pets[slot].exp = expForLevel(level);
        Pet.pets[slot].tier = tier;
        Pet.pets[slot].species = species;
        Pet.pets[slot].variant = variant;
        final Pet pet = Pet.pets[slot];
        pet.skills = new int[4][2];
        // Row 3 is always skill type 20 with value 1; only rows 0 to 2 are rolled.
        pet.skills[3][0] = 20;
        pet.skills[3][1] = 1;
        for (int i = 0; i < 3; ++i) {
            // Rolls above 95 draw from the rare pool
            int pool;
            if (Game.randomInRange(0, 100) > 95) {
                pool = 1;
            } else {
                pool = 0;
            }
            // The pick spans the whole chosen pool, so with its single entry the rare pool always
            // gives type 15.
            final int pick = Game.randomInRange(0, Pet.skillPool[pool].length - 1);
            final byte skillType = Pet.skillPool[pool][pick];
            pet.skills[i][0] = skillType;
            switch (skillType) {
                case 16: {
                    // Values grow with the row: row i gets i + 1 times the base, so type 16 gives
                    // 10, 20 or 30 and type 8 gives 30, 60 or 90, while type 15 is a flat 20 in
                    // any row.
                    pet.skills[i][1] = 10 * (i + 1);
                    break;
                }
                case 17: {
                    pet.skills[i][1] = 10 * (i + 1);
                    break;
                }
                case 6: {
                    pet.skills[i][1] = 15 * (i + 1);
                    break;
                }
                case 11: {
                    pet.skills[i][1] = 10 * (i + 1);
                    break;
                }
                case 10: {
                    pet.skills[i][1] = 5 * (i + 1);
                    break;
                }
                case 8: {
                    pet.skills[i][1] = 30 * (i + 1);
                    break;
                }
                case 12: {
                    pet.skills[i][1] = 5;
                    break;
                }
                case 15: {
                    pet.skills[i][1] = 20;
                    break;
                }
                case 7: {
                    pet.skills[i][1] = 5 * (i + 1);
                    break;
                }
            }
        }
        // This copies only the base stats from applyStats; the rolled skills take effect only
        // through applySkills once loyalty is high enough.
        copyStats(enemy, slot);
    }

    /**
     * Field mapping is not one-to-one by name: accuracy takes the enemy's
     * hitRate, and speed takes the enemy's accuracy.
     */
    private static void copyStats(final Enemy enemy, final int slot) {
        // Writes into whatever slot is given; addExp and addLoyalty always pass 0.
        Pet.pets[slot].maxHp = enemy.maxHp;
        Pet.pets[slot].attack = enemy.attack;
        Pet.pets[slot].defense = enemy.defense;
        Pet.pets[slot].accuracy = enemy.hitRate;
        Pet.pets[slot].speed = enemy.accuracy;
    }

    /**
     * Swaps the given slot with slot 0 to make its pet active. If the slot is empty, the active
     * pet moves into it and slot 0 is left empty, so there is no active pet; passing slot 0 swaps
     * it with itself.
     */
    public static void setActive(final int slot) {
        if (Pet.dead) {
            Game.showMessage("Lưu ý: Pet Chết|Không thể trao đổi");
            return;
        }
        if (Pet.pets[slot] != null) {
            final Pet pet = Pet.pets[slot];
            Pet.pets[slot] = Pet.pets[0];
            Pet.pets[0] = pet;
        } else {
            Pet.pets[slot] = Pet.pets[0];
            Pet.pets[0] = null;
        }
    }

    /**
     * Returns true only when there is an active pet and it was dead. The actor is brought back
     * only while the screen is playing; otherwise only the flag is cleared.
     */
    public static boolean revive() {
        if (getActivePet() == null) {
            Game.showMessage("Lưu ý: Không có vật nuôi");
            return false;
        }
        if (Pet.dead) {
            Pet.dead = false;
            if (Game.screen.playing) {
                Game.actors[1].getSprite().dead = false;
                Game.actors[1].removed = false;
                Game.actors[1].visible = true;
                // Places the pet actor's home at the player's position (actor 0) and moves it
                // there before the animation plays.
                Game.actors[1].setHome(Game.actors[0].getX(), Game.actors[0].getY());
                Game.actors[1].resetToHome();
                Game.actors[1].playAnim(Game.actors[1].getSprite(), 17, true);
            }
            Game.showMessage("Pet sống lại thành công");
            return true;
        }
        Game.showMessage("Lưu ý: Pet chưa chết");
        return false;
    }

    /**
     * Rebuilds the given actor from the active pet's level and variant, then anchors it to the
     * player's sprite. useItem has just set the timeout and hp, and the -1 values here replace
     * them afterwards.
     */
    public static void reset(final Enemy enemy) {
        if (getActivePet() == null) {
            return;
        }
        useItem(enemy, getActivePet().level, getActivePet().variant);
        enemy.setHome(Game.actors[0].getSprite().posX, Game.actors[0].getSprite().posY);
        enemy.setSightRange(enemy.getSprite().animId);
        enemy.setArmor2(-1);
        enemy.setTimeout(-1);
        enemy.setHp(-1);
        enemy.shift = 0;
    }

    public static void clearAll() {
        // Expects pets to be non-null and at least capacity long. It ends with no array at all, so
        // init or expand must run before any slot is used again.
        for (int i = 0; i < Pet.capacity; ++i) {
            if (Pet.pets[i] != null) {
                Pet.pets[i].skills = null;
            }
            Pet.pets[i] = null;
        }
        Pet.pets = null;
    }

    public static void initSlots() {
        // A save value of -1 at index 8 gives 8 slots; any other value gives 2.
        if (Game.saveData[8] == -1) {
            init(8);
        } else {
            init(2);
        }
    }

    /**
     * The index is a type id minus one, as in spawn.
     */
    public static String getPetName(final int index) {
        return Pet.petNames[index];
    }

}
