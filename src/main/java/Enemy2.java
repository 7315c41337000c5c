/**
 * Runs a two-part boss fight and a pool of short-lived helper sprites, all sharing the static
 * fields of the class. The constructor type picks a role: 17 is the boss, which starts in phase 1
 * and registers itself on Game.player; 18 is a partner that sits in phase 0 until it is moved into
 * phase 3; 19 is a helper that records its monster index in savedSlots and runs phase 10. Each
 * onEnter call advances the current phase by one step: the boss alternates close attacks (phase 1)
 * with running volleys (phase 2), and once it drops below half health or tryActivate fires, both
 * enemies take turns moving between four corners (phases 3 to 5). Every attack goes through
 * assignSlot, which wakes a pooled helper and gives it a movement kind and a lifetime counted in
 * animation cycles. release empties the pool and onExit marks every helper dead.
 */
public final class Enemy2 extends Enemy {
    /**
     * Set by the type-17 constructor; every aiming angle and target position below reads it.
     */
    private static Creature stateRef;
    /**
     * Row of savedSlots that this helper is playing, or -1 while it is idle; assignSlot sets it
     * and it is cleared when the lifetime runs out.
     */
    private int targetSlot;
    /**
     * One row per pooled helper: [0] monster index, [1] remaining lifetime in animation cycles,
     * [2] movement kind, and [3] and [4] for kind-specific data (a fixed position for kind 1, an
     * angle and a speed for kind 2). The first type-19 constructor allocates it with five rows.
     */
    private static int[][] savedSlots;
    /**
     * Teleport spots, as x, y pairs, that the boss picks from at random in phase 1.
     */
    private static short[][] altPositions = {new short[]{47, 191}, new short[]{187, 192}, new short[]{117, 92}};
    /**
     * The four x, y spots used in the later phases.
     */
    private static short[][] corners = {new short[]{55, 134}, new short[]{55, 244}, new short[]{186, 244}, new short[]{186, 134}};
    /**
     * True for a corner that one of the two enemies currently holds.
     */
    private static boolean[] slotUsed = new boolean[4];
    /**
     * Scratch space for the up to two free corners that shuffleCorners chooses between.
     */
    private static byte[] pickBuf = new byte[2];
    /**
     * Number of helpers registered so far, which is also the next free row of savedSlots.
     */
    private static int slotCount = 0;
    /**
     * Shots left in the current volley; the enemies share it, so whichever one is in phase 2 or 4
     * uses it up.
     */
    private static int countdown = 0;
    /**
     * Behaviour state read by onEnter: 1 and 2 for the first stage, 3 to 5 for the second, and 10
     * for helpers.
     */
    private int phase;
    /**
     * Frame counter within phases 1 and 3; in phases 2 and 4 it is 1 while a shot may fire and 0
     * after a shot until the run animation ends.
     */
    private int timer;
    /**
     * Index into corners of the spot this enemy holds; it starts at 0.
     */
    private byte slot2;

    public Enemy2(Entity entity, int type) {
        super(entity);
        this.targetSlot = -1;
        this.timer = 0;
        this.armor = 4;
        // All stats scale with power; for example, globalTurn 2 gives power 3, so maxHp is 330,
        // attackRange is 1 and accuracy is 5.
        this.power = Enemy.globalTurn + 1;
        if (type == 17) {
            this.phase = 1;
            // Registering as boss lets startSecondStage, tryActivate and the partner's phase 4
            // find this enemy.
            Game.player.boss = this;
            stateRef = Game.player;
            setBounds(-13, -53, 13, 0);
            this.baseValue = 4;
            this.hp2 = 100;
            this.maxHp = 30 + (100 * power);
            this.hp = this.maxHp;
            this.attackRange = power / 3;
            this.accuracy = (short) (5 + (power / 10));
            this.energy = 100 * power;
        } else if (type == 18) {
            // The partner starts non-blocking and in phase 0, which onEnter ignores, until the
            // boss switches it to phase 3.
            getSprite().blocking = false;
            setBounds(-13, -53, 13, 0);
            this.baseValue = 4;
            this.maxHp = 30 + (100 * power);
            this.hp = this.maxHp;
            this.attackRange = power / 3;
            this.accuracy = (short) (5 + (power / 10));
            this.energy = 0;
        } else if (type == 19) {
            // pooled helper entity, handed out by assignSlot
            getSprite().blocking = false;
            Game.player.addEnemy(this);
            int index = entity.monsterIndex;
            if (savedSlots == null) {
                savedSlots = new int[5][5];
            }
            // Each helper claims the next row; the row's other columns stay zero until assignSlot
            // fills them.
            savedSlots[slotCount][0] = index;
            slotCount++;
            this.phase = 10;
            this.baseValue = 0;
            setKind(2);
            this.maxHp = 30 + (100 * power);
            this.hp = this.maxHp;
            // Helper damage, for example 4 + 9 / 2 = 8 at power 3.
            this.attack = 4 + ((3 * power) / 2);
            this.defenseBonus = 100;
        }
        this.shift = 1;
    }

    @Override
    public final void release() {
        // With the pool dropped, the next type-19 constructor allocates a fresh table and starts
        // again at row 0.
        savedSlots = null;
        slotCount = 0;
    }

    @Override
    public final void onExit() {
        // Marks every registered helper dead so that none of them stays active.
        for (int i = 0; i < slotCount; i++) {
            getByIndex(savedSlots[i][0]).getSprite().dead = true;
        }
    }

    private static Enemy2 getByIndex(int index) {
        // Assumes the monster at that index is an Enemy2; otherwise the cast fails.
        return (Enemy2) Game.monsters[index];
    }

    // Reuses a free pooled entity (or the one with the shortest remaining lifetime).
    private void assignSlot(int anim, int moveKind, int lifetime, int state) {
        Entity entity;
        int found = -1;
        int minLifetime = -1;
        int minSlot = 0;
        int slot = 0;
        // The scan stops at the first dead helper, and until then it remembers the lowest
        // remaining lifetime, keeping the earliest slot on ties. For example, lifetimes 3, 1, 5
        // with none dead pick slot 1.
        while (true) {
            if (slot >= slotCount) {
                break;
            }
            entity = getByIndex(savedSlots[slot][0]).getSprite();
            if (minLifetime == -1 || minLifetime > savedSlots[slot][1]) {
                minLifetime = savedSlots[slot][1];
                minSlot = slot;
            }
            if (entity.dead) {
                found = slot;
                break;
            }
            slot++;
        }
        if (found == -1) {
            found = minSlot;
        }
        Enemy2 byIndex = getByIndex(savedSlots[found][0]);
        // The helper learns its own row, which its phase-10 branch uses to move it.
        byIndex.targetSlot = found;
        byIndex.getSprite().dead = false;
        byIndex.getSprite().setAnim(anim, true);
        byIndex.setState(state);
        // The helper's phase-10 branch reads the lifetime, the kind and the data written below on
        // every update.
        savedSlots[found][1] = lifetime;
        savedSlots[found][2] = moveKind;
        Entity sprite = byIndex.getSprite();
        switch (savedSlots[found][2]) {
            // Kind 1 appears on the player and stores that spot.
            case 1:
                int x = stateRef.getX();
                sprite.posX = x;
                int y = stateRef.getY();
                sprite.posY = y;
                savedSlots[found][3] = x;
                savedSlots[found][4] = y;
                break;
            // Kind 2 starts at this enemy and stores the angle toward the player plus a random
            // speed of 4 to 6, so it flies in a straight line.
            case 2:
                sprite.posX = getX();
                sprite.posY = getY();
                savedSlots[found][3] = Game.angleBetween(sprite, stateRef.getSprite());
                savedSlots[found][4] = Game.randomInRange(4, 6);
                break;
            // Kinds 3 and 4 start at this enemy, kind 4 four pixels lower; kind 3 then steers
            // toward the player on every update.
            case 3:
                sprite.posX = getX();
                sprite.posY = getY();
                break;
            case 4:
                sprite.posX = getX();
                sprite.posY = getY() + 4;
                break;
        }
        Game.player.setUnderFire(true);
    }

    private void facePlayer() {
        // A negative dx means the player is further right, which maps to direction 3 and a flipped
        // sprite.
        int dx = getX() - stateRef.getX();
        if (dx < 0) {
            setDirection(3);
        } else {
            setDirection(2);
        }
    }

    @Override
    public final void setDirection(int direction) {
        // Only directions 2 and 3 change the flip; any other value leaves the sprite as it is.
        if (direction == 3) {
            getSprite().flipX = true;
            return;
        }
        if (direction == 2) {
            getSprite().flipX = false;
        }
    }

    /**
     * The pose helpers use animation indices 0 to 3; onUpdate uses 5 and phase 5 uses 4.
     */
    private void poseStand() {
        getSprite().setAnim(0, false);
    }

    private void poseAttack() {
        getSprite().setAnim(2, false);
    }

    private void poseRun() {
        getSprite().setAnim(3, false);
    }

    private void poseWalk() {
        getSprite().setAnim(1, false);
    }

    @Override
    public final void onUpdate() {
        getSprite().setAnim(5, false);
    }

    private void restoreDefaults() {
        // Revives a boss flagged as removed, refilling hp to the maximum and making it solid
        // again.
        this.hp = this.maxHp;
        getSprite().dead = false;
        getSprite().blocking = true;
        this.removed = false;
        poseAttack();
    }

    public static void startSecondStage() {
        // Assumes Game.player.boss is an Enemy2. The phase is set even when the boss was not
        // removed, and the action counter restarts, so phase 3 again waits for more than five
        // actions.
        if (((Enemy2) Game.player.boss).removed) {
            ((Enemy2) Game.player.boss).restoreDefaults();
        }
        ((Enemy2) Game.player.boss).phase = 3;
        ((Enemy2) Game.player.boss).resetActionCounter();
    }

    @Override
    public final boolean tryActivate() {
        // Only the boss in phase 1 responds. Because removed is set just before startSecondStage
        // runs, the boss is always restored to full hp as it enters phase 3.
        if (equals(Game.player.boss) && this.phase == 1) {
            this.removed = true;
            startSecondStage();
            return true;
        }
        return false;
    }

    // Moves to one of the first two free corners, chosen at random.
    private void shuffleCorners() {
        // Collects at most the first two free corners in index order; while both enemies hold a
        // corner, exactly two remain. For example, slotUsed {true, false, false, true} with slot2
        // at 0 gives candidates 1 and 2.
        byte count = 0;
        for (byte corner = 0; corner < slotUsed.length; corner++) {
            if (!slotUsed[corner] && count < 2) {
                pickBuf[count] = corner;
                count++;
            }
        }
        int pick = Game.randomInRange(0, 1);
        byte previous = this.slot2;
        this.slot2 = pickBuf[pick];
        // The old corner is freed before the new one is marked, so a pick equal to the old corner
        // stays marked.
        slotUsed[previous] = false;
        slotUsed[this.slot2] = true;
        // The corner stays marked as held until the next shuffle frees it.
        setLocation(corners[this.slot2][0], corners[this.slot2][1]);
    }

    @Override
    public final void onEnter() {
        switch (this.phase) {
            case 1:
                // getMaxHp() >> 1 halves the maximum, so with 330 max hp the switch happens at 164
                // hp or less.
                if (this.hp < (getMaxHp() >> 1)) {
                    this.phase = 3;
                    // The partner is found through the monster index stored on this enemy's entity
                    // entry. It is then revived, made solid and placed on this enemy's corner.
                    int partner = Entity.entities[this.entityIndex].monsterIndex;
                    ((Enemy2) Game.monsters[partner]).phase = 3;
                    ((Enemy2) Game.monsters[partner]).getSprite().dead = false;
                    ((Enemy2) Game.monsters[partner]).getSprite().blocking = true;
                    ((Enemy2) Game.monsters[partner]).setLocation(corners[this.slot2][0], corners[this.slot2][1]);
                } else if (getActionCounter() > 5) {
                    // Otherwise, after more than 5 actions, the enemy turns non-blocking and fires
                    // once per run animation, countdown times.
                    this.phase = 2;
                    getSprite().blocking = false;
                    // The volley length equals the action count at the moment of the switch, which
                    // is at least 6.
                    countdown = getActionCounter();
                    this.timer = 0;
                }
                // Timer cycle: at 5, 9, 13 and 17 a kind-1 helper drops on the player. At 21 the
                // attack pose fires a kind-4 helper just below the boss. Once that animation ends,
                // the boss teleports to a random altPositions spot and the cycle restarts.
                this.timer++;
                if (this.timer > 20) {
                    if (this.timer == 21) {
                        poseAttack();
                        assignSlot(1, 4, 1, 113);
                    }
                    if (getSprite().animEnded) {
                        int pick = Game.randomInRange(0, altPositions.length - 1);
                        setLocation(altPositions[pick][0], altPositions[pick][1]);
                        facePlayer();
                        poseAttack();
                        this.timer = 0;
                    }
                } else if (this.timer > 4 && this.timer % 4 == 1) {
                    poseWalk();
                    assignSlot(1, 1, 1, 103);
                }
                // After any animation ends, the boss turns toward the player and returns to the
                // standing pose.
                if (getSprite().animEnded) {
                    facePlayer();
                    poseStand();
                    break;
                }
                break;
            case 2:
                // This is checked before firing, so the switch back to phase 1 happens on the
                // update after the last shot.
                if (countdown < 0) {
                    resetActionCounter();
                    this.phase = 1;
                    getSprite().blocking = true;
                }
                poseRun();
                // One shot per run loop: a frame past 11 uses up timer, and the end of the
                // animation sets it again. Starting from countdown 6, the shots take it down to
                // -1, seven shots in all.
                if (this.timer > 0 && getSprite().frameIndex > 11) {
                    this.timer = 0;
                    countdown--;
                    assignSlot(0, 2, 20, 104);
                }
                if (getSprite().animEnded) {
                    // Re-arms the shot for the next run loop.
                    getSprite().animEnded = false;
                    this.timer = 1;
                    break;
                }
                break;
            case 3:
                // Turns change hands after more than five actions. The boss passes the volley to
                // the partner and holds in phase 5, while the partner, when its own counter passes
                // five, starts a volley itself.
                if (getActionCounter() > 5) {
                    if (equals(Game.player.boss)) {
                        int partner = Entity.entities[this.entityIndex].monsterIndex;
                        // With the partner removed, the boss keeps attacking from phase 3 and only
                        // restarts its counter.
                        if (((Enemy2) Game.monsters[partner]).removed) {
                            resetActionCounter();
                        } else {
                            ((Enemy2) Game.monsters[partner]).phase = 4;
                            ((Enemy2) Game.monsters[partner]).getSprite().blocking = false;
                            countdown = 3;
                            // Phase 5 only holds an animation until startSecondStage or
                            // phase 4 of the partner sends it back to phase 3.
                            this.phase = 5;
                            this.timer = 0;
                            ((Enemy2) Game.monsters[partner]).shuffleCorners();
                            shuffleCorners();
                        }
                    } else {
                        this.phase = 4;
                        getSprite().blocking = false;
                        countdown = 3;
                        this.timer = 0;
                        shuffleCorners();
                    }
                }
                // The same cycle as phase 1, but with aimed kind-2 shots at 9 and 17 and a corner
                // shuffle in place of the random teleport.
                this.timer++;
                if (this.timer > 20) {
                    if (this.timer == 21) {
                        poseAttack();
                        assignSlot(1, 4, 1, 113);
                    }
                    if (getSprite().animEnded) {
                        shuffleCorners();
                        facePlayer();
                        poseAttack();
                        this.timer = 0;
                    }
                } else if (this.timer > 4 && this.timer % 8 == 1) {
                    poseWalk();
                    assignSlot(0, 2, 20, 104);
                }
                if (getSprite().animEnded) {
                    facePlayer();
                    poseStand();
                    break;
                }
                break;
            case 4:
                // Once the volley is spent, this enemy returns to phase 3 as a solid enemy. The
                // boss is revived if needed and also put back into phase 3, which ends its phase-5
                // hold.
                if (countdown < 0) {
                    this.phase = 3;
                    getSprite().blocking = true;
                    resetActionCounter();
                    if (((Enemy2) Game.player.boss).removed) {
                        ((Enemy2) Game.player.boss).restoreDefaults();
                    }
                    ((Enemy2) Game.player.boss).phase = 3;
                    ((Enemy2) Game.player.boss).resetActionCounter();
                }
                poseRun();
                // The same loop as phase 2 but with kind-1 shots; countdown 3 gives four shots.
                if (this.timer > 0 && getSprite().frameIndex > 11) {
                    this.timer = 0;
                    countdown--;
                    assignSlot(2, 1, 1, 102);
                }
                if (getSprite().animEnded) {
                    getSprite().animEnded = false;
                    this.timer = 1;
                    break;
                }
                break;
            case 5:
                getSprite().setAnim(4, false);
                break;
            case 10:
                // pooled helper: move according to its slot's movement kind
                if (this.targetSlot >= 0) {
                    Entity sprite = getByIndex(savedSlots[this.targetSlot][0]).getSprite();
                    if (!sprite.dead) {
                        switch (savedSlots[this.targetSlot][2]) {
                            // Kind 1 snaps back onto the player, one pixel lower, each time its
                            // animation ends.
                            case 1:
                                if (sprite.animEnded) {
                                    sprite.posX = stateRef.getX();
                                    sprite.posY = stateRef.getY() + 1;
                                    break;
                                }
                                break;
                            case 2:
                                // cos and sin come back scaled by 100, so speed 5 and a cosine of
                                // 60 give dx = 300 / 100 = 3. The y step is subtracted because
                                // screen y grows downward.
                                int dx = (savedSlots[this.targetSlot][4] * TextUtil.cos(savedSlots[this.targetSlot][3])) / 100;
                                int dy = (savedSlots[this.targetSlot][4] * TextUtil.sin(savedSlots[this.targetSlot][3])) / 100;
                                sprite.posX += dx;
                                sprite.posY -= dy;
                                break;
                            case 3:
                                // Kind 3 re-aims at the player on every update at a fixed speed of
                                // 4.
                                int angle = Game.angleBetween(sprite, stateRef.getSprite());
                                int stepX = (4 * TextUtil.cos(angle)) / 100;
                                int stepY = (4 * TextUtil.sin(angle)) / 100;
                                sprite.posX += stepX;
                                sprite.posY -= stepY;
                                break;
                        }
                        // Lifetime counts animation cycles: a lifetime of 1 dies after the first
                        // cycle and 20 after twenty. Once dead, the helper is free for assignSlot
                        // to pick again.
                        if (sprite.animEnded) {
                            sprite.animEnded = false;
                            savedSlots[this.targetSlot][1]--;
                            if (savedSlots[this.targetSlot][1] < 1) {
                                sprite.dead = true;
                                this.targetSlot = -1;
                                break;
                            }
                        }
                    }
                }
                break;
        }
    }
}
