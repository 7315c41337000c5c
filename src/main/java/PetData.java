/*
 * Loads five groups of entries from a binary stream into shared static tables, and create then
 * builds instances from the entry at a group and index. The data table packs each entry's area,
 * duration and skill pairs. Accessors take either a group and index, or a combined id split as
 * id/1000 and id%1000. When Game.settings[5] is -1, every area read gives 0. load must run before
 * any accessor or create, since the tables stay null until then. A static throttle, driven by
 * update, is kept separately.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class PetData {
    /**
     * Entry names per group, filled by load. A non-null value makes later load calls return at
     * once.
     */
    public static String[][] names;
    /**
     * One signed byte per entry, which create copies into the instance's cooldown.
     */
    public static byte[][] codes;
    // Per entry: [0] area id, [1] duration / 100, [2] skill count, then (skill id, skill value) pairs
    public static short[][][] data;
    private short value;
    private short areaId;
    private short posX;
    private short posY;
    private String text;
    private byte level;
    private short cooldown;
    private int duration;
    private short[] skillIds;
    private short[] skillValues;
    private int slot;
    public byte state = -1;
    /**
     * Throttle shared by all instances: once ready is false, update sets it back to true after
     * more than timeout milliseconds since lastTime.
     */
    public static long timeout = 2000L;
    public static long elapsed;
    public static boolean ready = true;
    private static long lastTime;
    /**
     * Pairs of (key, level) searched linearly by getLevelOf; each key appears once.
     */
    private static byte[][] levelTable = new byte[][]{{8, 13}, {18, 13}, {41, 12}, {47, 11}, {51, 10}, {57, 12}, {58, 13}, {59, 14}, {61, 10}, {65, 11}, {67, 12}, {68, 13}, {69, 14}, {77, 12}, {79, 14}};
    /**
     * Nine entries read by getDescription, so indices outside 0..8 throw.
     */
    private static String[] descriptions = new String[]{" Pet Trứng, bạn có thể vào các quản lý Pet để ấp trứng.", "Lập tức hồi phục 60% sinh mệnh.", "Trong 5s hồi phục 80% sinh mệnh.", "Trong 8s hồi phục 80% sinh mệnh cho Pet.", "Hồi sinh Pet.", "Lưới để bắt Pet. Thiết lập phím tắt,quăng vào quái vật khi chúng đầy máu và đánh bại quái vật trong 6s có thể thu được trứng Pet.", "Lưới để bắt Pet. Thiết lập phím tắt,quăng vào quái vật khi chúng đầy máu và đánh bại quái vật trong 8s có thể thu được trứng Pet.", "Lưới để bắt Pet. Thiết lập phím tắt,quăng vào quái vật khi chúng đầy máu và đánh bại quái vật trong 10s có thể thu được trứng Pet.", "Lập tức trở về thành phố hoặc cảng."};

    public final void setSlot(int slot) {
        // Out-of-range slots fall back to 0 instead of failing; for example 15 and -1 both store
        // 0.
        if (slot < 0 || slot > 14) {
            slot = 0;
        }
        this.slot = slot;
    }

    public final int getSlot() {
        return this.slot;
    }

    public static final short getCode(int group, int index) {
        return PetData.codes[group][index];
    }

    public static boolean isPetType(int type) {
        return type == 1 || type == 3 || type == 2 || type == 4;
    }

    /**
     * Same index range, 0..10, that toLevel maps to level 0.
     */
    public static boolean isValidSlot(int group, int index) {
        return group == 0 && index > -1 && index < 11;
    }

    public static boolean isInSlotRange(PetData petData) {
        return petData.posX == 0 && petData.posY > -1 && petData.posY < 11;
    }

    /**
     * Group 0 indices 15..17, which toLevel maps to levels 5..7. Index 14 is handled by
     * isSpecialSlot.
     */
    public static boolean isLevelRange(int group, int index) {
        return group == 0 && index > 14 && index < 18;
    }

    public static boolean isSpecialSlot(int group, int index) {
        return group == 0 && index == 14;
    }

    /**
     * The combined id is group*1000+index, so 2005 reads group 2, index 5, and any index must stay
     * below 1000.
     */
    public static final short getAreaType(int id) {
        if (Game.settings[5] == -1) {
            return 0;
        }
        return PetData.data[id / 1000][id % 1000][0];
    }

    /**
     * Durations are stored divided by 100, so a stored 30 yields 3000.
     */
    private static int getDurationOf(int group, int index) {
        return PetData.data[group][index][1] * 100;
    }

    public static final int getDurationAt(int id) {
        return PetData.data[id / 1000][id % 1000][1] * 100;
    }

    public static final String getName(int group, int index) {
        return PetData.names[group][index];
    }

    public static final short getCount(int group, int index) {
        return PetData.data[group][index][2];
    }

    /**
     * Pairs begin at offset 3 and take two slots each, so skill 1 has its id at 5 and its value at
     * 6.
     */
    public static final short getSkillId(int group, int index, int skill) {
        return PetData.data[group][index][3 + (skill << 1)];
    }

    public static final short getSkillValue(int group, int index, int skill) {
        return PetData.data[group][index][3 + ((skill << 1) + 1)];
    }

    /**
     * While ready, each call only records now. While not ready, elapsed is measured from the last
     * call made while ready. For example, lastTime 10000 and now 12500 give elapsed 2500, which is
     * above 2000, so ready turns true, but that call still leaves lastTime unchanged.
     */
    public static void update(long now) {
        if (!PetData.ready) {
            if ((PetData.elapsed = now - PetData.lastTime) > PetData.timeout) {
                PetData.ready = true;
            }
            return;
        }
        PetData.lastTime = now;
    }

    /**
     * The fifth argument is never stored, and level is left for create to set.
     */
    private void init(int areaId, int group, int index, String text, String unused, int duration, short[] skillIds, short[] skillValues, int cooldown) {
        this.areaId = (short)areaId;
        this.posX = (short)group;
        this.posY = (short)index;
        this.text = text;
        this.duration = duration;
        this.skillIds = skillIds;
        this.skillValues = skillValues;
        this.cooldown = (short)cooldown;
    }

    /**
     * For example, key 41 returns 12, and a key absent from the table returns -1.
     */
    public static byte getLevelOf(int key) {
        for (int i = 0; i < PetData.levelTable.length; ++i) {
            if (key != PetData.levelTable[i][0]) continue;
            return PetData.levelTable[i][1];
        }
        return -1;
    }

    public final void setValue(int value) {
        this.value = (short)value;
    }

    /**
     * The sum is narrowed back to short, so it wraps: 32767 plus 1 becomes -32768.
     */
    public final void addValue(int amount) {
        this.value += amount;
    }

    /**
     * The area override is also checked at read time, so a change to Game.settings[5] after create
     * still takes effect.
     */
    public final int getAreaId() {
        if (Game.settings[5] == -1) {
            return 0;
        }
        return this.areaId;
    }

    public final int getValue() {
        return this.value;
    }

    public final int getPosX() {
        return this.posX;
    }

    public final int getPosY() {
        return this.posY;
    }

    public final String getText() {
        return this.text;
    }

    public final byte getLevel() {
        return this.level;
    }

    public final int getDuration() {
        return this.duration;
    }

    public final int getSkillCount() {
        return this.skillIds.length;
    }

    public final int getSkillIdAt(int index) {
        return this.skillIds[index];
    }

    public final int getSkillValueAt(int index) {
        return this.skillValues[index];
    }

    public final int getCooldown() {
        return this.cooldown;
    }

    /**
     * Clears only the text, the skill arrays and the state. getSkillCount and the skill getters
     * then throw until new arrays are set.
     */
    public final void reset() {
        this.text = null;
        this.skillIds = null;
        this.skillValues = null;
        this.state = -1;
    }

    /**
     * Builds an instance from table entry [group][index]; both indices must be in range or an array
     * exception follows.
     */
    public static PetData create(int group, int index) {
        PetData petData = new PetData();
        // Both this value and the branch below give area 0 when Game.settings[5] is -1.
        short areaId = Game.settings[5] == -1 ? (short)0 : PetData.data[group][index][0];
        short cooldown = PetData.getCode(group, index);
        short skillCount = PetData.getCount(group, index);
        short[] skillIds = new short[skillCount];
        short[] skillValues = new short[skillCount];
        for (int i = 0; i < skillCount; ++i) {
            skillIds[i] = PetData.getSkillId(group, index, i);
            skillValues[i] = PetData.getSkillValue(group, index, i);
        }
        if (Game.settings[5] == -1) {
            petData.init(0, group, index, PetData.names[group][index], "", PetData.getDurationOf(group, index), skillIds, skillValues, cooldown);
        } else {
            petData.init(areaId, group, index, PetData.getName(group, index), "", PetData.getDurationOf(group, index), skillIds, skillValues, cooldown);
        }
        // Only group 0 has levels; for example, index 12 gives level 2.
        if (group == 0) {
            petData.level = PetData.toLevel(index);
        } else {
            petData.level = -1;
        }
        return petData;
    }

    public static void load(String name) {
        // Loads only once: after a first call, even a failed one, names is non-null and later
        // calls do nothing.
        if (PetData.names != null) {
            return;
        }
        PetData.names = new String[5][];
        PetData.codes = new byte[5][];
        PetData.data = new short[5][][];
        try {
            DataInputStream in = new DataInputStream(Game.openStream(name));
            // Each group starts with four skipped bytes and an int entry count.
            for (int i = 0; i < 5; ++i) {
                in.skip(4L);
                int count = in.readInt();
                PetData.names[i] = new String[count];
                PetData.codes[i] = new byte[count];
                PetData.data[i] = new short[count][];
                for (int j = 0; j < count; ++j) {
                    PetData.names[i][j] = in.readUTF();
                    // Each entry is a UTF name, a signed byte area, a signed byte code, a short
                    // duration stored divided by 100 and a byte skill count. Then each skill has a
                    // byte id and a short value.
                    int areaId = in.readByte();
                    PetData.codes[i][j] = in.readByte();
                    int duration = in.readShort();
                    int skillCount = in.readByte();
                    PetData.data[i][j] = new short[3 + (skillCount << 1)];
                    PetData.data[i][j][0] = (short)areaId;
                    PetData.data[i][j][1] = (short)duration;
                    PetData.data[i][j][2] = (short)skillCount;
                    for (int k = 0; k < skillCount; ++k) {
                        PetData.data[i][j][3 + (k << 1)] = (short)in.readByte();
                        PetData.data[i][j][3 + (k << 1) + 1] = in.readShort();
                    }
                }
            }
            in.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    static String getDescription(int index) {
        return PetData.descriptions[index];
    }

    /**
     * Indices 0..10 map to 0 and indices 11..18 map to 1..8 in order; anything else, including
     * negatives, gives -1.
     */
    static byte toLevel(int index) {
        if (index > -1 && index < 11) {
            return 0;
        }
        if (index == 11) {
            return 1;
        }
        if (index == 12) {
            return 2;
        }
        if (index == 13) {
            return 3;
        }
        if (index == 14) {
            return 4;
        }
        if (index == 15) {
            return 5;
        }
        if (index == 16) {
            return 6;
        }
        if (index == 17) {
            return 7;
        }
        if (index == 18) {
            return 8;
        }
        return -1;
    }
}
