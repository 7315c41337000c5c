import javax.microedition.lcdui.Graphics;

/**
 * The one concrete creature: the player, every monster and the pet companion. Pet.useItem and
 * applyStats set the stats and ranges a monster acts on; Enemy2 builds the boss kinds on it.
 */
public class Enemy extends Creature {
    // The current floor, the scene being played; the boss and mode 4 monsters scale with it
    public static int globalTurn;

    Entity entity;

    public int dodge;
    // Creatures that Pet.applyStats does not set (the player, the boss kinds) keep these
    public int critRate = 150;
    public int attackMode;
    public int energy;
    public int defense;
    public int hitRate = 80;
    public short accuracy;
    // Walking speed in pixels a turn
    public int baseValue;
    // Non-zero: the sprite turns to face where it walks
    public int shift;
    public short bonusDamage;
    public int armor;
    public int hp2;
    public int entityIndex;
    public int stance;
    public boolean visible = true;
    public boolean guarded;
    // 0 shows the red marker over the monster (the player's target)
    public int hideBar = 1;
    // The effect animation played on the creature by setAnimation
    public Entity sprite;
    public boolean animStopped;
    public boolean animFinished;
    public Enemy escapeCell;
    public int[][] skills = new int[0][];

    // The player's
    public Creature boss;
    public boolean underFire;

    private int typeId;
    private int imageId;
    private int sizeW;
    private int sizeH;
    private int armor2;
    private int chaseRange;
    private int maxDistance;
    // Turns a chase may last without an attack before the monster gives up; -1 never
    private int timeout;
    // Percent of max HP regained on getting home; -1 none
    private int recover;
    // An attack every pace * 5 turns at most
    private int pace;
    private int shield;
    private int homeX;
    private int homeY;
    private int cooldown;
    private int chaseTurns;
    private boolean returning;
    int actions;

    /**
     * The entity may be null, as it is for the player until startScene gives it one; anything that
     * reads entity fails until then.
     */
    public Enemy(Entity entity) {
        this.entity = entity;
        if (entity != null) {
            entity.controller = this;
        }
    }

    public final void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public final void setAttackRange(int range) {
        this.attackRange = range;
    }

    public final void setChaseRange(int range) {
        this.chaseRange = range;
    }

    public final void setTimeout(int turns) {
        this.timeout = turns;
    }

    /**
     * Sets the percent healed on getting home (recover), not hp.
     */
    public final void setHp(int percent) {
        this.recover = percent;
    }

    public final void setMaxDistance(int distance) {
        this.maxDistance = distance;
    }

    public final void setSlowPace(int pace) {
        this.pace = pace;
    }

    public final void resetSavedValue() {
        this.cooldown = 0;
        this.chaseTurns = 0;
    }

    public final void setImageId(int id) {
        this.imageId = id;
    }

    public final void setSize(int w, int h) {
        this.sizeW = w;
        this.sizeH = h;
    }

    public final void setKind(int kind) {
        // Stored as a byte, so values above 127 wrap to negatives.
        this.kind = (byte) kind;
    }

    public final void setSightRange(int range) {
        this.sightRange = range;
    }

    public final void setArmor2(int armor) {
        this.armor2 = armor;
    }

    // Left, top, right, bottom as offsets from the foot; nothing to set without an entity
    public final void setBounds(int left, int top, int right, int bottom) {
        if (entity != null) {
            entity.boundLeft = (short) left;
            // top lands in boundBottom and bottom in boundTop: Game.touches takes boundBottom as
            // the smaller y offset, and getHeight2 reads the height as -boundBottom.
            entity.boundBottom = (short) top;
            entity.boundRight = (short) right;
            entity.boundTop = (short) bottom;
        }
    }

    public final void setHome(int x, int y) {
        this.homeX = x;
        this.homeY = y;
    }

    public final void resetToHome() {
        setLocation(homeX, homeY);
        returning = false;
        chaseTurns = 0;
    }

    public final void setUnderFire(boolean underFire) {
        this.underFire = underFire;
    }

    // Plays animation anim of the icon sprite (19) over the creature once, in palette bank
    public final void setAnimation(int bank, int anim, boolean restart) {
        // A fresh entity each call, so a new effect replaces any one still playing.
        sprite = new Entity();
        sprite.sprite = Game.statusIcon.sprite;
        sprite.flipMode = (byte) bank;
        sprite.loop = false;
        sprite.setAnim(anim, restart);
        animStopped = false;
        animFinished = false;
    }

    public final void draw(Graphics g, int offsetX, int offsetY) {
        // Needs setAnimation first: sprite is null until then.
        sprite.posX = entity.posX;
        sprite.posY = entity.posY;
        sprite.drawSelf(g, offsetX, offsetY);
    }

    public final void advanceAnimation() {
        // Same precondition as draw: sprite must have been set by setAnimation.
        sprite.updateAnim();
        animFinished = sprite.animEnded;
    }

    public final void finishAnimation() {
        animStopped = true;
    }

    // A bar of HP over a blocking creature, then its effect icons
    public final void drawHealthBar(Graphics g, int cameraX, int cameraY) {
        if (entity.blocking) {
            int x = cameraX + entity.posX - 10;
            int y = cameraY + entity.posY - getHeight2() - 4;
            Sprite.resetClip(g);
            TextUtil.fillRect(g, x, y, 20, 3, 0);
            // 20 px is a full bar; max(1, ...) keeps a zero maxHp from dividing by zero. Example:
            // hp 50 of 200 draws 5 px.
            TextUtil.fillRect(g, x, y, hp * 20 / Math.max(1, maxHp), 3, 0xFF0000);
        }
        drawEffects(g, cameraX, cameraY);
    }

    public final void drawPopup(Graphics g, int cameraX, int cameraY) {
        drawPopups(g, cameraX, cameraY);
    }

    public final int getActionCounter() {
        return actions;
    }

    public final void resetActionCounter() {
        actions = 0;
    }

    // The index of the held item with that id, or -1
    public final int findIndex(int id) {
        for (int i = 0; i < items.size(); i++) {
            if (World.codeToId(((Entity) items.elementAt(i)).extraData[1]) == id) {
                return i;
            }
        }
        return -1;
    }

    // The player's attack animation (2) has played through
    public final boolean isAnimDone() {
        return entity.animEnded && entity.animId == 2;
    }

    public final void advanceAnim() {
        entity.setAnim(0, true);
    }

    /**
     * Compares squared distances to avoid a root; a point exactly range away counts. Example: dx
     * 3, dy 4, range 5 gives 25 <= 25.
     */
    private boolean within(Entity other, int x, int y, int range) {
        int dx = x - other.posX;
        int dy = y - other.posY;
        return dx * dx + dy * dy <= range * range;
    }

    private void walkTo(int x, int y) {
        // Each axis is clamped on its own, so a diagonal step can move baseValue on both. Example:
        // baseValue 4, target 10 right and 2 up moves 4 right and 2 up.
        int dx = Math.max(-baseValue, Math.min(baseValue, x - entity.posX));
        int dy = Math.max(-baseValue, Math.min(baseValue, y - entity.posY));
        setLocation(entity.posX + dx, entity.posY + dy);
        if (shift != 0 && dx != 0) {
            setDirection(dx < 0 ? 3 : 2);
        }
        // No restart, so a walk already playing goes on without jumping back to its first frame.
        entity.setAnim(1, false);
    }

    private void hit(Creature foe) {
        Game.screen.attack(foe, this);
        // tick counts cooldown down once a turn. Example: pace 2 waits 10 turns between hits.
        // chaseTurns restarts, so timeout measures turns without a hit.
        cooldown = pace * 5;
        chaseTurns = 0;
        entity.setAnim(2, true);
    }

    /**
     * A monster's turn: it goes for the player while the player is within its chase range of
     * home, hits it within its attack range as often as its pace allows, and walks home when it
     * loses the player, is past its maximum distance or its chase times out.
     */
    public void onEnter() {
        Entity foe = Game.player.getSprite();
        // Checked first so that once leaving is decided, the player is ignored until home. A
        // timeout of 0 or below never ends a chase.
        if (!returning && (!within(entity, homeX, homeY, maxDistance)
                || timeout > 0 && chaseTurns > timeout)) {
            returning = true;
        }
        if (returning) {
            walkTo(homeX, homeY);
            // Within one step of home, it snaps there; resetToHome also clears returning and
            // chaseTurns.
            if (within(entity, homeX, homeY, baseValue)) {
                resetToHome();
                if (recover > 0) {
                    // Capped at maxHp. Example: maxHp 100, recover 25, hp 90 gives 100.
                    hp = Math.min(maxHp, hp + maxHp * recover / 100);
                }
                entity.setAnim(0, false);
            }
        } else if (within(foe, entity.posX, entity.posY, attackRange) && !Game.player.removed) {
            // In range but cooling down, it stands still rather than walking. A removed player is
            // never hit, and is chased or left instead.
            if (cooldown == 0) {
                hit(Game.player);
            }
        } else if (within(foe, homeX, homeY, chaseRange)) {
            // Chase range is measured from home to the player, not from the monster, so it lets go
            // once the player leaves that circle, however close the monster is.
            chaseTurns++;
            walkTo(foe.posX, foe.posY);
        } else if (entity.posX != homeX || entity.posY != homeY) {
            // The player got away
            returning = true;
        } else if (entity.animEnded || entity.animId == 1) {
            entity.setAnim(0, false);
        }
    }

    /**
     * The companion's turn: it hits what the player fights when that is in range, else keeps
     * near the player.
     */
    public void onTurn() {
        Creature target = Game.player.target;
        Entity foe = Game.player.getSprite();
        if (removed) {
            return;
        }
        // canBeHit checks for null first, so target.getSprite() is only reached for a real target.
        if (Game.canBeHit(target) && within(target.getSprite(), entity.posX, entity.posY, attackRange)) {
            if (cooldown == 0) {
                hit(target);
            }
        } else if (!within(entity, foe.posX - 20, foe.posY, baseValue)) {
            // Keeps 20 px left of the player and stops within one step of that point.
            walkTo(foe.posX - 20, foe.posY);
        } else if (entity.animId == 1) {
            entity.setAnim(0, false);
        }
    }

    public void onExit() {
    }

    public void onUpdate() {
    }

    public void release() {
    }

    // Only the boss has a second stage (Enemy2)
    public boolean tryActivate() {
        return false;
    }

    public void setDirection(int direction) {
        // 3 faces left by flipping; any other direction unflips.
        entity.flipX = direction == 3;
    }

    public final void playAnim(Entity entity, int anim, boolean restart) {
        entity.setAnim(anim, restart);
    }

    public final Entity getSprite() {
        return entity;
    }

    public final void setMagic(int m) {
        energy = m;
    }

    public final void setDodge(int d) {
        dodge = d;
    }

    public final int getX() {
        return entity.posX;
    }

    public final int getY() {
        return entity.posY;
    }

    public final void setLocation(int x, int y) {
        entity.posX = x;
        entity.posY = y;
    }

    public final int getMp() {
        return mp;
    }

    public final int getHeight2() {
        return -entity.boundBottom;
    }

    public final void endShield() {
        shield = 0;
    }

    public final void setShield(int s) {
        shield = s;
    }

    public final void setArmor(int a) {
        armor = a;
    }

    public final int getArmor() {
        return armor;
    }

    // The game has no sounds
    public final void playSound(int sound) {
    }

    public final int getSkillCount() {
        return skills.length;
    }

    public final int getSkillId(int index) {
        return skills[index][0];
    }

    public final int getSkillLevel(int index) {
        return skills[index][1];
    }

    public final void tick() {
        // Never goes below 0; hit and onEnter only attack at exactly 0.
        if (cooldown > 0) {
            cooldown--;
        }
    }

    public final void changeHp(int amount) {
        hp += amount;
    }

    public final Entity getWeapon() {
        return sprite;
    }

    /**
     * Removed with its sprite dead, unless the boss goes on to its second stage. A dead companion
     * marks the pet dead; a monster killed with the companion out gives the pet exp.
     */
    public final void die() {
        // The base creature never activates, so only Enemy2 can go on past this point.
        if (tryActivate()) {
            return;
        }
        removed = true;
        visible = false;
        entity.dead = true;
        if (this == Game.actors[1]) {
            Pet.dead = true;
        } else if (this != Game.player && Game.actors[1] != null && !Pet.dead && Pet.getActivePet() != null) {
            // Exp goes to the pet for any monster killed while a live companion is out, whoever
            // landed the blow.
            Pet.getActivePet().addExp(getExp());
        }
    }

    public final int getMaxHp() {
        return maxHp;
    }

    public final int getPower() {
        return attack;
    }

    public final int getDefense() {
        // The shield adds to defense until endShield sets it back to 0.
        return defense + shield;
    }

    public final int getAgility() {
        return accuracy;
    }

    public final int getMagic() {
        return energy;
    }

    public final int getDodge() {
        return dodge;
    }

    public final int getCritRate() {
        return critRate;
    }

    // Pet copies hitRate as the hit rate and the small accuracy value as speed
    public final int getAccuracy() {
        return hitRate;
    }

    public final int getEvasion() {
        return accuracy;
    }

    // Exp given for the kill
    public final int getExp() {
        // Example: power 5 gives 100 exp.
        return power * 20;
    }
}
