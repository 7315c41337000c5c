/**
 * Ties an entity to an optional shadow entity: setShadow places the shadow at the current entity's
 * position, and clearFlags marks both dead with a timeout of -1 and also stops the shadow's loop.
 */
final class TargetLink {
    private Entity current;
    private Entity shadow;

    public TargetLink(BattleFlags battleFlags, Entity entity) {
        this.current = entity;
    }

    public final Entity getCurrent() {
        return this.current;
    }

    public final void setShadow(Entity entity) {
        this.shadow = entity;
        this.shadow.posX = this.current.posX;
        this.shadow.posY = this.current.posY;
    }

    public final void clearFlags() {
        this.current.dead = true;
        this.current.timeout = -1L;
        if (this.shadow != null) {
            this.shadow.dead = true;
            this.shadow.loop = false;
            this.shadow.timeout = -1L;
        }
    }
}
