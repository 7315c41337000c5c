import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game canvas and its loop: loads the scenes and their sprites, builds the creatures, runs
 * their turns and the fight, and draws the scene, the HUD and the message box.
 */
public final class Game extends Canvas implements Runnable {
    public static final int MODE_PLAY = 1;
    public static final int MODE_MESSAGE = 2;
    public static final int MODE_OVER = 3;
    // Key bits: bit n is number key n, bits 12 to 16 the arrows and FIRE; a mask joins the two
    public static final int KEY_LEFT = 1 << 12 | 1 << 4;
    public static final int KEY_RIGHT = 1 << 13 | 1 << 6;
    public static final int KEY_UP = 1 << 14 | 1 << 2;
    public static final int KEY_DOWN = 1 << 15 | 1 << 8;
    public static final int KEY_FIRE = 1 << 16 | 1 << 5;
    private static final int SCENES = 2;
    private static final int FRAME_MS = 50;
    private static final int PLAYER_MP = 50;
    // The message box's page height; its page-end arrow hangs 10 px below it
    private static final int BOX_HEIGHT = 44;

    public static Game screen;
    // The player creature; Pet reads it as actors[0], and actors[1] is the pet companion
    public static Enemy player;
    public static Enemy[] actors = new Enemy[2];
    // The scene's creatures, indexed by Entity.monsterIndex (the entity's own index)
    public static Enemy[] monsters = new Enemy[0];
    // spriteMap keys a frame cell from another sprite is drawn with, one row per render mode
    public static byte[][] animTable = { { 1 }, { 1 } };
    public static short[] entityFlags;
    public static int loadCount;
    public static int pendingArg;
    public static boolean gameOver;
    public static boolean hardMode;
    public static long gameTime;
    public static int mode;
    public static Entity hpBar = new Entity();
    public static Entity mpBar = new Entity();
    public static Entity popupIcon = new Entity();
    public static Entity popupFrame = new Entity();
    public static Entity statusIcon = new Entity();
    // [5] is the miss image
    public static Image[] popupImages = new Image[6];
    public static DataInputStream resourceStream;
    public static byte[] saveData = new byte[16];
    public static byte[] settings = new byte[8];
    // Pixels of a message revealed a paint
    public static int textSpeed = 6;
    static Random random = new Random();

    private static int held;
    private static int pending;
    private static int pressed;
    static Vector messages = new Vector();
    static ScrollText box;
    private static Graphics frameGraphics;
    public boolean playing;
    private int scene;
    private int viewX;
    private int viewY;

    public Game() {
        screen = this;
        setFullScreenMode(true);
    }

    public void run() {
        start();
        while (screen == this) {
            // Runs until another Game takes screen. Frames start at least 50 ms apart (20 a second
            // at most); a slow frame is followed by no sleep.
            long start = System.currentTimeMillis();
            tick();
            repaint();
            serviceRepaints();
            long rest = FRAME_MS - (System.currentTimeMillis() - start);
            if (rest > 0) {
                try {
                    Thread.sleep(rest);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    // Builds the player and its first pet, then the first scene
    void start() {
        // A blank 16 by 7 mutable image.
        popupImages[5] = Image.createImage(16, 7);
        player = new Enemy(null);
        player.maxHp = player.hp = 200;
        player.mp = PLAYER_MP;
        player.power = 5;
        player.attack = 12;
        player.defense = 2;
        player.accuracy = 10;
        player.dodge = 10;
        // As far as the farthest-reaching monster (Pet.useItem) hits from
        player.attackRange = 96;
        Pet.initSlots();
        PetData.load("/it.hy");
        // The player sets out with one hatched pet
        Pet.spawn(Pet.findFreeSlot(), 1, randomInRange(0, 10));
        // startScene builds the companion only if Pet.getActivePet() returns one, so the pet must
        // be spawned first.
        startScene(0);
    }

    /**
     * Loads a scene and the sprites it uses, then builds its creatures: the player on the entity
     * with sprite 16, a monster set up by Pet.useItem for each kind 9 to 14 (variant in its first
     * extra value), the boss kinds 17 to 19 as Enemy2, and the companion on the extra slot.
     */
    void startScene(int scene) {
        this.scene = scene;
        Enemy.globalTurn = scene;
        // paint draws nothing while player.entity is null, so a half-loaded scene is never drawn.
        player.entity = null;
        Entity.loadLevel(scene);
        // Sprites 1, 6, 7 and 19 always load, whatever the scene holds. Java takes a long shift
        // count mod 64, so sprite indices must stay below 64.
        long mask = 1L << 1 | 1L << 6 | 1L << 7 | 1L << 19;
        for (int i = 0; i < Entity.count; i++) {
            mask |= 1L << Entity.entities[i].spriteIndex;
        }
        Sprite.loadSpritesByMask(mask);
        Entity.linkSprites();
        player.entity = Entity.entities[World.playerIndex];
        player.entity.controller = player;
        player.boss = null;
        player.target = null;
        player.clearEnemies();
        actors[0] = player;
        actors[1] = null;
        // Sized to every entity so an entity's own index reaches its creature; slots that hold no
        // creature stay null.
        monsters = new Enemy[Entity.count];
        int partner = -1;
        // The trailing extra slots are left out; the last of them holds the companion.
        for (int i = 0; i < Entity.count - World.extraSlots; i++) {
            Entity e = Entity.entities[i];
            if (e.kind >= 9 && e.kind <= 14) {
                e.monsterIndex = (short) i;
                monsters[i] = new Enemy(e);
                Pet.useItem(monsters[i], scene + 1, e.extraData == null ? 0 : e.extraData[0]);
                monsters[i].setHome(e.posX, e.posY);
            } else if (e.kind >= 17 && e.kind <= 19) {
                e.monsterIndex = (short) i;
                monsters[i] = new Enemy2(e, e.kind);
                partner = e.kind == 18 ? i : partner;
            } else {
                continue;
            }
            monsters[i].entityIndex = i;
        }
        // The boss reads its partner through entityIndex
        if (player.boss != null) {
            ((Enemy) player.boss).entityIndex = partner;
        }
        int slot = Entity.count - 1;
        if (Pet.getActivePet() != null) {
            Entity e = Entity.entities[slot];
            e.monsterIndex = (short) slot;
            actors[1] = monsters[slot] = new Enemy(e);
            Pet.reset(actors[1]);
            actors[1].resetToHome();
            // A pet that died stays dead in the next scene.
            e.dead = Pet.dead;
            actors[1].removed = Pet.dead;
        }
        follow();
        playing = true;
    }

    // The player reached the exit: the monsters let go, and the next scene loads
    private void leaveScene() {
        for (int i = 0; i < monsters.length; i++) {
            if (monsters[i] != null) {
                monsters[i].onExit();
                monsters[i].release();
            }
        }
        Entity.reset();
        // Scenes cycle 0, 1, 0, ...
        startScene((scene + 1) % SCENES);
    }

    private void follow() {
        viewX = player.entity.posX - 120;
        viewY = player.entity.posY - 200;
    }

    void tick() {
        // Presses gathered between frames count in this frame only; pending starts empty for the
        // next one.
        pressed = pending;
        pending = 0;
        gameTime = System.currentTimeMillis();
        if (box != null) {
            // While a message box is open it takes every key and the scene stands still.
            if (box.handleKeys()) {
                nextMessage();
            }
        } else if (playing) {
            play();
        }
        mode = box != null ? MODE_MESSAGE : gameOver ? MODE_OVER : MODE_PLAY;
    }

    private void play() {
        Entity me = player.entity;
        // Opposite keys held together cancel out; 4 px a frame on each axis.
        int dx = (isKeyHeld(KEY_LEFT) ? -4 : 0) + (isKeyHeld(KEY_RIGHT) ? 4 : 0);
        int dy = (isKeyHeld(KEY_UP) ? -4 : 0) + (isKeyHeld(KEY_DOWN) ? 4 : 0);
        if (dx != 0 || dy != 0) {
            player.setLocation(me.posX + dx, me.posY + dy);
            // Moving straight up or down keeps the facing.
            me.flipX = dx == 0 ? me.flipX : dx < 0;
            // Walking does not cut off an attack animation.
            if (me.animId != 2) {
                me.setAnim(1, false);
            }
        } else if (me.animId == 1) {
            me.setAnim(0, false);
        }
        if (isKeyPressed(KEY_FIRE)) {
            fire();
        }
        for (int i = 0; i < monsters.length; i++) {
            Enemy m = monsters[i];
            if (m == null || m.removed) {
                continue;
            }
            // The companion is skipped here: onEnter is the monster turn.
            if (m != actors[1]) {
                m.onEnter();
            }
            m.updateEffects(gameTime);
            m.hideBar = m == player.target ? 0 : 1;
            // A pooled helper that reaches the player casts the skill its state holds on it
            if (m.getSprite().kind == 19 && m.state != 0 && !m.getSprite().dead && touches(m.getSprite(), me)) {
                m.castSkill(this, player, m.state, 0, scene + 1);
                m.getSprite().dead = true;
            }
        }
        Pet.nextTurn();
        player.updateEffects(gameTime);
        for (int i = 0; i < Entity.triggerCount; i++) {
            Entity e = Entity.entities[Entity.triggerIndices[i]];
            if (!e.dead && e.extraData != null && e.extraData[0] == 0 && touches(e, me)) {
                player.addItem(e);
                e.dead = true;
            }
        }
        // Checked after the monsters act, so a player who falls this frame cannot also take the
        // exit.
        if (gameOver) {
            playing = false;
            showMessage("Bạn đã gục ngã|Trò chơi kết thúc");
        } else if (touches(Entity.entities[World.exitIndex], me)) {
            leaveScene();
        }
        follow();
    }

    /**
     * The player hits the creature it fights (pickTarget) when that is in reach, else the nearest
     * live monster within its attack range; with none in range nothing happens.
     */
    private void fire() {
        Creature target = player.pickTarget();
        // The target picked before is dropped once it is out of reach or can no longer be hit.
        if (!canBeHit(target) || !reaches(player, target.getSprite())) {
            target = nearestInReach();
        }
        if (target == null) {
            return;
        }
        player.target = target;
        player.entity.setAnim(2, true);
        attack(target, player);
    }

    // The nearest live, blocking monster within the player's attack range, or null
    private Enemy nearestInReach() {
        Enemy nearest = null;
        int best = Integer.MAX_VALUE;
        for (int i = 0; i < monsters.length; i++) {
            Enemy m = monsters[i];
            // Strict less-than: of two at the same distance, the one earlier in monsters wins.
            if (canBeHit(m) && reaches(player, m.getSprite()) && distance2(player.entity, m.getSprite()) < best) {
                best = distance2(player.entity, m.getSprite());
                nearest = m;
            }
        }
        return nearest;
    }

    // A live, blocking monster other than the companion: what FIRE and the companion may hit
    static boolean canBeHit(Creature m) {
        // null first so the rest never reads through a null creature.
        return m != null && m != actors[1] && !m.removed && m.getSprite().blocking && !m.getSprite().dead;
    }

    private static int distance2(Entity a, Entity b) {
        int dx = a.posX - b.posX;
        int dy = a.posY - b.posY;
        // Overflows int once the two are more than about 46340 px apart on one axis.
        return dx * dx + dy * dy;
    }

    private static boolean reaches(Creature c, Entity e) {
        return distance2(c.getSprite(), e) <= c.attackRange * c.attackRange;
    }

    // The two entities' bounds overlap
    static boolean touches(Entity a, Entity b) {
        // Inclusive, so bounds that share just an edge count as touching.
        return a.posX + a.boundLeft <= b.posX + b.boundRight && b.posX + b.boundLeft <= a.posX + a.boundRight
                && a.posY + a.boundBottom <= b.posY + b.boundTop && b.posY + b.boundBottom <= a.posY + a.boundTop;
    }

    /**
     * hit takes a blow from attacker: the damage pops over hit, hit remembers the attacker with
     * the damage dealt as its threat, and hit's action counter counts the blow.
     */
    public void attack(Creature hit, Creature attacker) {
        int before = hit.hp;
        hit.attack(this, attacker);
        hit.spawnPopup(hit.getSprite().posX, hit.getSprite().posY - hit.getHeight2());
        // Never negative; a blow that leaves hp higher counts as 0. The short cast wraps damage
        // over 32767. hit must be an Enemy for the counter below.
        attacker.threat = (short) Math.max(0, before - hit.hp);
        hit.addEnemy(attacker);
        ((Enemy) hit).actions++;
    }

    public void refresh() {
        repaint();
    }

    protected void paint(Graphics g) {
        frameGraphics = g;
        Sprite.resetClip(g);
        g.setColor(0x2E4A2E);
        // The screen is taken as a fixed 240 by 320.
        g.fillRect(0, 0, 240, 320);
        if (Entity.entities == null || player == null || player.entity == null) {
            return;
        }
        Entity.renderAll(g, viewX, viewY);
        Sprite.resetClip(g);
        drawBar(g, hpBar, 4, player.hp, player.maxHp, 0xE02020);
        drawBar(g, mpBar, 12, player.mp, PLAYER_MP, 0x2040E0);
        if (box != null) {
            // The box sits 12 px above the bottom: 320 - 44 - 12 = 264.
            int y = 320 - BOX_HEIGHT - 12;
            popupFrame.posX = 4;
            popupFrame.posY = y - 4;
            popupFrame.drawSelf(g, 0, 0);
            popupIcon.posX = 226;
            popupIcon.posY = y - 4;
            popupIcon.drawSelf(g, 0, 0);
            Sprite.resetClip(g);
            box.paint(g, 7, y);
            popupFrame.updateAnim();
            popupIcon.updateAnim();
        }
    }

    private static void drawBar(Graphics g, Entity bar, int y, int value, int max, int color) {
        if (bar.sprite != null) {
            bar.posX = 4;
            bar.posY = y;
            bar.drawSelf(g, 0, 0);
            Sprite.resetClip(g);
        }
        // 58 px is a full bar; value is floored at 0, but one above max draws past 58. Example:
        // 100 of 200 gives 29 px.
        TextUtil.fillRect(g, 5, y + 1, 58 * Math.max(0, value) / Math.max(1, max), 4, color);
    }

    /**
     * Opens a message box over the scene ('|' starts a new line), revealed as a typewriter; FIRE
     * shows the whole page, then the next, then closes it. A message shown while one is open
     * waits its turn.
     */
    public static void showMessage(String text) {
        // FIFO: each message waits behind those queued before it.
        messages.addElement(text.replace('|', '\n'));
        if (box == null) {
            nextMessage();
        }
    }

    private static void nextMessage() {
        // Cleared first, so an empty queue closes the box.
        box = null;
        if (messages.size() > 0) {
            box = new ScrollText(1, 226, BOX_HEIGHT, 0x000000, 0xFFFFFF, 0, 0, 0);
            box.setText((String) messages.elementAt(0));
            box.startScrolling(0);
            messages.removeElementAt(0);
        }
    }

    protected void keyPressed(int keyCode) {
        // pending keeps a press that is released before the next frame, so it still counts as
        // pressed though not held.
        held |= keyBit(keyCode);
        pending |= keyBit(keyCode);
    }

    protected void keyReleased(int keyCode) {
        held &= ~keyBit(keyCode);
    }

    private int keyBit(int keyCode) {
        // Number keys are matched before game actions, so key 4 gives bit 4 rather than LEFT; each
        // KEY_ mask holds both bits. Example: NUM2 gives 1 << 2, which KEY_UP matches.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 1 << keyCode - KEY_NUM0;
        }
        switch (getGameAction(keyCode)) {
        case LEFT:
            return 1 << 12;
        case RIGHT:
            return 1 << 13;
        case UP:
            return 1 << 14;
        case DOWN:
            return 1 << 15;
        case FIRE:
            return 1 << 16;
        }
        return 0;
    }

    public static boolean isKeyHeld(int mask) {
        return (held & mask) != 0;
    }

    // A press counts once, in the frame after it happens
    public static boolean isKeyPressed(int mask) {
        return (pressed & mask) != 0;
    }

    // One random number from low to high, both ends included
    public static int randomInRange(int low, int high) {
        // high must be at least low, or nextInt throws. Example: 0 to 10 gives one of 11 values.
        return low + random.nextInt(high - low + 1);
    }

    /**
     * The angle from a to b in degrees, with y pointing up on the screen: the one whose cosine
     * and sine line up best with the way from a to b.
     */
    public static int angleBetween(Entity a, Entity b) {
        int dx = b.posX - a.posX;
        // Flipped because screen y grows downward. Example: b straight above a gives 90, straight
        // right gives 0.
        int dy = a.posY - b.posY;
        int best = 0;
        double bestDot = -Double.MAX_VALUE;
        // Tries every whole degree; with a and b at one spot every dot is 0 and the answer is 0.
        for (int angle = 0; angle < 360; angle++) {
            double dot = dx * Math.cos(Math.toRadians(angle)) + dy * Math.sin(Math.toRadians(angle));
            if (dot > bestDot) {
                bestDot = dot;
                best = angle;
            }
        }
        return best;
    }

    public static boolean shouldAnimate() {
        return mode == MODE_PLAY;
    }

    public static void flushRender() {
        // Uses the Graphics of the last paint.
        Sprite.resetClip(frameGraphics);
    }

    // Per-entity extras: the popups of a creature other than the player
    public static void drawEntity(Graphics g, Entity e, int x, int y) {
        if (e.controller != null && e.controller != player) {
            e.controller.drawPopups(g, screen.viewX, screen.viewY);
        }
    }

    // Paints frame icon of the icon sprite (19); flags 0x2000 and 0x4000 flip it
    public static void drawIcon(Graphics g, int icon, int x, int y, int flags) {
        if (statusIcon.sprite != null) {
            statusIcon.sprite.paintFrame(-1, g, x, y, (flags & 0x2000) != 0, (flags & 0x4000) != 0, icon, 0, true);
        }
    }

    public static void resetPlayer() {
        player.entity.setAnim(0, true);
    }

    // A 16-bit colour, alpha in its top four bits, as ARGB; alpha 0 is transparent, stored as 0
    public static int toPalette(short colour) {
        // The short sign-extends on shift; & 15 keeps just the four bits.
        int a = colour >> 12 & 15;
        if (a == 0) {
            return 0;
        }
        // Each 4-bit channel is scaled by 0x11 to 8 bits. Example: alpha 15, red 8 gives
        // 0xFF880000.
        return a * 0x11000000 | (colour >> 8 & 15) * 0x110000 | (colour >> 4 & 15) * 0x1100 | (colour & 15) * 0x11;
    }

    public static InputStream openStream(String name) {
        // Resolves through the String class, so a relative name looks in java.lang; names should
        // start with '/'.
        return name.getClass().getResourceAsStream(name);
    }

    /**
     * Positions the scene stream at scene level: the file starts with the scene count and the
     * byte length of each scene.
     */
    public static void loadHeader(DataInputStream in, int level) throws IOException {
        // All lengths are read before skipping, so the stream ends up just past the header plus
        // the earlier scenes. Example: lengths 100 and 200, level 1, skips 100.
        int count = in.readShort();
        int skip = 0;
        for (int i = 0; i < count; i++) {
            int length = in.readInt();
            skip += i < level ? length : 0;
        }
        in.readFully(new byte[skip]);
    }

    // Opens the image archive; each entry in it starts with its byte length
    public static void loadSection(String name) {
        resourceStream = new DataInputStream(openStream(name));
    }

    // Reads one archive entry as a PNG image
    public static Image createImageBuffer() throws IOException {
        // Entry length first, then that many PNG bytes.
        byte[] png = new byte[resourceStream.readInt()];
        resourceStream.readFully(png);
        return Image.createImage(png, 0, png.length);
    }

    public static void skipEntry() throws IOException {
        resourceStream.readFully(new byte[resourceStream.readInt()]);
    }

    public static void finishLoad() throws IOException {
        resourceStream.close();
        resourceStream = null;
    }

    public static byte readByte(DataInputStream in) {
        try {
            return in.readByte();
        } catch (IOException e) {
            // Errors and end of data read as 0, so a truncated file loads zeros with no error. The
            // same holds for the readers below.
            return 0;
        }
    }

    public static int readUnsignedByte(DataInputStream in) {
        try {
            return in.readUnsignedByte();
        } catch (IOException e) {
            return 0;
        }
    }

    public static short readShort(DataInputStream in) {
        try {
            return in.readShort();
        } catch (IOException e) {
            return 0;
        }
    }

    public static short readSigned(DataInputStream in) {
        return readShort(in);
    }

    public static int readInt(DataInputStream in) {
        try {
            return in.readInt();
        } catch (IOException e) {
            return 0;
        }
    }

    // A three-byte value: flags and sizes in the tile data
    public static int readFlags(DataInputStream in) {
        // Big-endian: bytes 01 02 03 give 0x010203.
        return readUnsignedByte(in) << 16 | readUnsignedByte(in) << 8 | readUnsignedByte(in);
    }

    public static long readLong(DataInputStream in) {
        try {
            return in.readLong();
        } catch (IOException e) {
            return 0;
        }
    }

    public static void skipBlock(DataInputStream in) {
        // Skips exactly one byte.
        readByte(in);
    }
}
