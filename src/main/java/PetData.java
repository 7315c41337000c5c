import java.io.DataInputStream;
import java.io.IOException;

/**
 * Static tables hold one entry per (group, index) pair, filled once by load; instances copy one
 * entry's fields in create.
 */
public final class PetData {
    public static String[][] names;
    /**
     * Indexed like names; getCode widens the stored byte to a short for the cooldown.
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
    /**
     * Kept within 0..14; setSlot maps anything outside that range to 0.
     */
    private int slot;
    public byte state = -1;
    /**
     * Milliseconds assumed from update's use of a timestamp difference; ready flips back to true
     * once this much has passed.
     */
    public static long timeout = 2000L;
    public static long elapsed;
    public static boolean ready = true;
    private static long lastTime;
    /**
     * Pairs of (key, level) searched linearly by getLevelOf; an absent key yields -1.
     */
    private static byte[][] levelTable = new byte[][]{{8, 13}, {18, 13}, {41, 12}, {47, 11}, {51, 10}, {57, 12}, {58, 13}, {59, 14}, {61, 10}, {65, 11}, {67, 12}, {68, 13}, {69, 14}, {77, 12}, {79, 14}};
    private static String[] descriptions = new String[]{" Pet Trứng, bạn có thể vào các quản lý Pet để ấp trứng.", "Lập tức hồi phục 60% sinh mệnh.", "Trong 5s hồi phục 80% sinh mệnh.", "Trong 8s hồi phục 80% sinh mệnh cho Pet.", "Hồi sinh Pet.", "Lưới để bắt Pet. Thiết lập phím tắt,quăng vào quái vật khi chúng đầy máu và đánh bại quái vật trong 6s có thể thu được trứng Pet.", "Lưới để bắt Pet. Thiết lập phím tắt,quăng vào quái vật khi chúng đầy máu và đánh bại quái vật trong 8s có thể thu được trứng Pet.", "Lưới để bắt Pet. Thiết lập phím tắt,quăng vào quái vật khi chúng đầy máu và đánh bại quái vật trong 10s có thể thu được trứng Pet.", "Lập tức trở về thành phố hoặc cảng."};

    public final void setSlot(int n) {
        if (n < 0 || n > 14) {
            n = 0;
        }
        this.slot = n;
    }

    public final int getSlot() {
        return this.slot;
    }

    public static final short getCode(int n, int n2) {
        return PetData.codes[n][n2];
    }

    public static boolean isPetType(int n) {
        return n == 1 || n == 3 || n == 2 || n == 4;
    }

    public static boolean isValidSlot(int n, int n2) {
        // Group 0, positions 0 to 10 inclusive, matching the range toLevel maps to level 0.
        return n == 0 && n2 > -1 && n2 < 11;
    }

    public static boolean isInSlotRange(PetData petData) {
        return petData.posX == 0 && petData.posY > -1 && petData.posY < 11;
    }

    public static boolean isLevelRange(int n, int n2) {
        // Group 0, positions 15 to 17 inclusive; 14 and 18 are excluded.
        return n == 0 && n2 > 14 && n2 < 18;
    }

    public static boolean isSpecialSlot(int n, int n2) {
        return n == 0 && n2 == 14;
    }

    /**
     * Packed id: group * 1000 + index, so 2005 reads group 2, entry 5.
     */
    public static final short getAreaType(int n) {
        // When this setting is -1 every area lookup reports 0 instead of the stored id.
        if (Game.settings[5] == -1) {
            return 0;
        }
        return PetData.data[n / 1000][n % 1000][0];
    }

    private static int getDurationOf(int n, int n2) {
        // Stored duration is scaled by 100 on read, so a stored 30 gives 3000.
        return PetData.data[n][n2][1] * 100;
    }

    public static final int getDurationAt(int n) {
        return PetData.data[n / 1000][n % 1000][1] * 100;
    }

    public static final String getName(int n, int n2) {
        return PetData.names[n][n2];
    }

    public static final short getCount(int n, int n2) {
        return PetData.data[n][n2][2];
    }

    public static final short getSkillId(int n, int n2, int n3) {
        // Skill pairs start at slot 3; pair 2 id sits at 3 + 4 = 7 and its value at 8.
        return PetData.data[n][n2][3 + (n3 << 1)];
    }

    public static final short getSkillValue(int n, int n2, int n3) {
        return PetData.data[n][n2][3 + ((n3 << 1) + 1)];
    }

    /**
     * While not ready, only measures time since the last ready tick; once ready, keeps refreshing
     * lastTime so the next wait starts from the latest call.
     */
    public static void update(long l) {
        if (!PetData.ready) {
            // Elapsed is stored even when the timeout has not yet passed.
            if ((PetData.elapsed = l - PetData.lastTime) > PetData.timeout) {
                PetData.ready = true;
            }
            return;
        }
        PetData.lastTime = l;
    }

    private void init(int n, int n2, int n3, String string, String string2, int n4, short[] arrs, short[] arrs2, int n5) {
        this.areaId = (short)n;
        this.posX = (short)n2;
        this.posY = (short)n3;
        this.text = string;
        this.duration = n4;
        this.skillIds = arrs;
        this.skillValues = arrs2;
        this.cooldown = (short)n5;
    }

    public static byte getLevelOf(int n) {
        for (int i = 0; i < PetData.levelTable.length; ++i) {
            if (n != PetData.levelTable[i][0]) continue;
            return PetData.levelTable[i][1];
        }
        return -1;
    }

    public final void setValue(int n) {
        this.value = (short)n;
    }

    public final void addValue(int n) {
        // Compound assignment narrows back to short, so large sums wrap.
        this.value += n;
    }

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
        // Throws if called after reset, which nulls the arrays.
        return this.skillIds.length;
    }

    public final int getSkillIdAt(int n) {
        return this.skillIds[n];
    }

    public final int getSkillValueAt(int n) {
        return this.skillValues[n];
    }

    public final int getCooldown() {
        return this.cooldown;
    }

    public final void reset() {
        this.text = null;
        this.skillIds = null;
        this.skillValues = null;
        this.state = -1;
    }

    /**
     * Builds an instance from table entry [n][n2]; both indices must be in range or an array
     * exception follows.
     */
    public static PetData create(int n, int n2) {
        PetData petData = new PetData();
        short s = Game.settings[5] == -1 ? (short)0 : PetData.data[n][n2][0];
        short s2 = PetData.getCode(n, n2);
        short s3 = PetData.getCount(n, n2);
        short[] arrs = new short[s3];
        short[] arrs2 = new short[s3];
        for (int i = 0; i < s3; ++i) {
            arrs[i] = PetData.getSkillId(n, n2, i);
            arrs2[i] = PetData.getSkillValue(n, n2, i);
        }
        // Both branches differ only in the area id; name, duration, skills and cooldown are the
        // same.
        if (Game.settings[5] == -1) {
            petData.init(0, n, n2, PetData.names[n][n2], "", PetData.getDurationOf(n, n2), arrs, arrs2, s2);
        } else {
            petData.init(s, n, n2, PetData.getName(n, n2), "", PetData.getDurationOf(n, n2), arrs, arrs2, s2);
        }
        // Only group 0 entries carry a level; toLevel still returns -1 for indices above 18.
        if (n == 0) {
            petData.level = PetData.toLevel(n2);
        } else {
            petData.level = -1;
        }
        return petData;
    }

    /**
     * Loads only once; a later call with a different name is ignored while names is non-null.
     */
    public static void load(String string) {
        if (PetData.names != null) {
            return;
        }
        // Tables are allocated before reading, so an IOException leaves names non-null and load
        // will not retry, with later groups left null.
        PetData.names = new String[5][];
        PetData.codes = new byte[5][];
        PetData.data = new short[5][][];
        try {
            DataInputStream dataInputStream = new DataInputStream(Game.openStream(string));
            for (int i = 0; i < 5; ++i) {
                int n;
                int n2;
                // Each of the five groups starts with 4 skipped bytes followed by its entry count.
                dataInputStream.skip(4L);
                int n3 = dataInputStream.readInt();
                PetData.names[i] = new String[n3];
                PetData.codes[i] = new byte[n3];
                PetData.data[i] = new short[n3][];
                for (int j = 0; j < n3; ++j) {
                    PetData.names[i][j] = dataInputStream.readUTF();
                    n2 = dataInputStream.readByte();
                    PetData.codes[i][j] = dataInputStream.readByte();
                    n = dataInputStream.readShort();
                    int n4 = dataInputStream.readByte();
                    // Entry layout: area id, duration, skill count, then one id/value pair per
                    // skill.
                    PetData.data[i][j] = new short[3 + (n4 << 1)];
                    PetData.data[i][j][0] = (short)n2;
                    PetData.data[i][j][1] = (short)n;
                    PetData.data[i][j][2] = (short)n4;
                    for (n = 0; n < n4; ++n) {
                        // Skill ids are stored as signed bytes, so ids above 127 read back
                        // negative.
                        PetData.data[i][j][3 + (n << 1)] = (short)dataInputStream.readByte();
                        PetData.data[i][j][3 + (n << 1) + 1] = dataInputStream.readShort();
                    }
                }
            }
            dataInputStream.close();
        }
        catch (IOException iOException) {
            iOException.printStackTrace();
        }
    }

    static String getDescription(int n) {
        return PetData.descriptions[n];
    }

    static byte toLevel(int n) {
        if (n > -1 && n < 11) {
            return 0;
        }
        if (n == 11) {
            return 1;
        }
        if (n == 12) {
            return 2;
        }
        if (n == 13) {
            return 3;
        }
        if (n == 14) {
            return 4;
        }
        if (n == 15) {
            return 5;
        }
        if (n == 16) {
            return 6;
        }
        if (n == 17) {
            return 7;
        }
        if (n == 18) {
            return 8;
        }
        return -1;
    }
}
