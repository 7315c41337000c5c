import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the game's resource files beside this one, in the formats Sprite, Entity and PetData
 * read: /an.hy (sprite map, frames, animations), /gf.hy (sprite headers, then names), /ad.hy
 * (PNG images and RLE cell data), /sc.hy (scenes) and /it.hy (the item table). The art is a
 * blank placeholder: one plain colour per sprite. Run: java src/main/resources/MakeResources.java
 */
public class MakeResources {
    /**
     * Must equal the rows of SPEC. Every offset table below holds SPRITES + 1 entries.
     */
    static final int SPRITES = 20;
    static final int ANIMS = 18;
    // Per sprite: kind (0 cut from a PNG, 1 RLE), cell width, height, cell count, colours (one per
    // palette bank, 16-bit with alpha in the top four bits)
    static final int[][] SPEC = {
        { 0, 8, 8, 1, 0xF888 }, // 0 spare
        { 0, 12, 4, 1, 0xF222 }, // 1 shadow, drawn in the player's frames through the sprite map
        { 0, 10, 10, 1, 0xFFD0 }, // 2 item
        { 0, 32, 16, 1, 0xF840 }, // 3 door
        { 0, 14, 12, 1, 0xF90C }, // 4 chest that spawns at random
        { 1, 24, 38, 2, 0xFC22 }, // 5 boss and partner
        { 0, 60, 6, 1, 0xF333 }, // 6 HP bar
        { 0, 60, 6, 1, 0xF333 }, // 7 MP bar
        { 1, 10, 10, 2, 0xFF80 }, // 8 boss helper
        { 1, 20, 24, 2, 0xF6A3, 0xF3A6, 0xFA63 }, // 9 to 14 pet and monster species, 3 variants
        { 1, 20, 24, 2, 0xF9C4, 0xF4C9, 0xFC94 },
        { 1, 20, 24, 2, 0xF8AD, 0xFD8A, 0xFAD8 },
        { 1, 20, 24, 2, 0xFB7B, 0xF7BB, 0xFBB7 },
        { 1, 20, 24, 2, 0xF5B8, 0xF85B, 0xFB58 },
        { 1, 20, 24, 2, 0xFCA6, 0xF6CA, 0xFAC6 },
        { 0, 32, 24, 1, 0xF4CF }, // 15 exit
        { 1, 16, 31, 2, 0xF8CF }, // 16 player
        { 0, 8, 8, 1, 0xF888 }, // 17, 18 spare
        { 0, 8, 8, 1, 0xF888 },
        { 0, 8, 8, 14, 0xFFF8 }, // 19 icons and popups
    };

    public static void main(String[] args) throws IOException {
        String dir = args.length > 0 ? args[0] : "src/main/resources";
        ByteArrayOutputStream an = new ByteArrayOutputStream();
        ByteArrayOutputStream headers = new ByteArrayOutputStream();
        ByteArrayOutputStream names = new ByteArrayOutputStream();
        ByteArrayOutputStream ad = new ByteArrayOutputStream();
        // Entry 0 stays 0 and entry s + 1 is where sprite s ends, so sprite s spans offsets[s] to
        // offsets[s + 1].
        int[] anOffsets = new int[SPRITES + 1];
        int[] headerOffsets = new int[SPRITES + 1];
        int[] nameOffsets = new int[SPRITES + 1];
        for (int s = 0; s < SPRITES; s++) {
            int[] p = SPEC[s];
            frames(new DataOutputStream(an), s, p);
            header(new DataOutputStream(headers), s, p);
            DataOutputStream n = new DataOutputStream(names);
            // Each name is a length-prefixed UTF string followed by a zero byte.
            n.writeUTF("s" + s);
            n.writeByte(0);
            entry(new DataOutputStream(ad), p);
            anOffsets[s + 1] = an.size();
            headerOffsets[s + 1] = headers.size();
            nameOffsets[s + 1] = names.size();
        }
        DataOutputStream out = new DataOutputStream(new FileOutputStream(dir + "/an.hy"));
        out.writeByte(2);
        out.write(new byte[] { 1, 1 });
        table(out, anOffsets);
        out.write(an.toByteArray());
        out.close();
        out = new DataOutputStream(new FileOutputStream(dir + "/gf.hy"));
        table(out, headerOffsets);
        out.write(headers.toByteArray());
        // Name offsets count from the start of the names block, which follows the headers and the
        // second table.
        table(out, nameOffsets);
        out.write(names.toByteArray());
        out.close();
        out = new DataOutputStream(new FileOutputStream(dir + "/ad.hy"));
        out.write(ad.toByteArray());
        out.close();
        scenes(dir);
        items(dir);
    }

    static void table(DataOutputStream out, int[] offsets) throws IOException {
        // The count is SPRITES, yet all SPRITES + 1 offsets follow it as ints.
        out.writeShort(offsets.length - 1);
        for (int o : offsets) {
            out.writeInt(o);
        }
    }

    // Frame f shows cell f from the foot; the player's frames first draw the shadow of sprite 1
    static void frames(DataOutputStream out, int s, int[] p) throws IOException {
        int w = p[1], h = p[2], cells = p[3];
        out.writeByte(0);
        out.writeShort(cells);
        for (int f = 0; f < cells; f++) {
            boolean shadow = s == 16;
            // Part count: 2 for the player (shadow and body), 1 for every other sprite.
            out.writeByte(shadow ? 2 : 1);
            if (shadow) {
                // Same five-byte layout as the body part below, with 1 where that part has -1. The
                // -6, -2 centres the 12 by 4 shadow on the foot.
                out.write(new byte[] { 0, 1, 0, -6, -2 });
            }
            // Bars (6, 7) hang from their top left, icons (19) are centred and the rest stand on
            // their foot. For example, the 16 by 31 player is drawn from -8, -31.
            int x = s == 6 || s == 7 ? 0 : -w / 2;
            int y = s == 6 || s == 7 ? 0 : s == 19 ? -h / 2 : -h;
            // x and y are cast to signed bytes, so cell offsets must stay within -128..127.
            out.write(new byte[] { (byte) f, -1, 0, (byte) x, (byte) y });
            out.write(new byte[8]);
        }
        // One-cell sprites get a single one-step animation. The others get all 18, so animation
        // ids 0 to 17 are valid for them.
        int anims = p[3] == 1 ? 1 : ANIMS;
        out.writeShort(anims);
        for (int a = 0; a < anims; a++) {
            // Animation 3 (the boss's run) plays 14 steps; the others two
            int steps = cells == 1 ? 1 : a == 3 ? 14 : 2;
            out.writeByte(steps);
            for (int i = 0; i < steps; i++) {
                // Sprite 19's animation a starts on cell a % 14, so animations 14 to 17 wrap to
                // the first cells. Other sprites cycle from cell 0.
                int frame = s == 19 ? (a + i) % cells : i % cells;
                // The frame sits in the low byte under 2 << 8, so frame numbers must stay below
                // 256.
                out.writeInt(2 << 8 | frame);
            }
        }
    }

    static void header(DataOutputStream out, int s, int[] p) throws IOException {
        int kind = p[0], w = p[1], h = p[2], cells = p[3];
        out.writeByte(kind);
        out.writeByte(0);
        // Entries in ad.hy go one per sprite in order, so s is also the index of this sprite's
        // PNG.
        out.writeByte(kind == 0 ? s : 0);
        if (kind == 0) {
            out.writeByte(0);
        }
        out.writeByte(0);
        out.writeShort(cells);
        for (int c = 0; c < cells; c++) {
            if (kind == 0) {
                // Cell c starts at c * w in the side-by-side PNG. The byte casts need c * w, w and
                // h below 256; sprite 19 reaches 13 * 8 = 104.
                out.write(new byte[] { (byte) (c * w), 0, (byte) w, (byte) h });
            } else {
                // Kind 1 cells bob: every other one is two pixels shorter
                out.write(new byte[] { (byte) w, (byte) (h - c % 2 * 2) });
            }
        }
    }

    // Kind 0: the PNG of all cells side by side. Kind 1: 4-bit RLE, a transparent top row, then
    // palette entry 1, with one palette of two colours per bank.
    static void entry(DataOutputStream out, int[] p) throws IOException {
        int w = p[1], h = p[2], cells = p[3];
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream b = new DataOutputStream(body);
        if (p[0] == 0) {
            BufferedImage img = new BufferedImage(w * cells, h, BufferedImage.TYPE_INT_ARGB);
            int c = p[4];
            // Each 4-bit channel n becomes n * 0x11, so 0xF888 gives 0xFF888888. The alpha product
            // overflows int but keeps the right bits.
            int argb = (c >> 12 & 15) * 0x11000000 | (c >> 8 & 15) * 0x110000 | (c >> 4 & 15) * 0x1100 | (c & 15) * 0x11;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w * cells; x++) {
                    img.setRGB(x, y, argb);
                }
            }
            ImageIO.write(img, "png", b);
        } else {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            int[] sizes = new int[cells];
            for (int c = 0; c < cells; c++) {
                int start = pixels.size();
                rle(pixels, w, 0);
                // One transparent row of w pixels, then the rest in index 1, two rows fewer on odd
                // cells to match header(). The player's cell 0 is 16 + 16 * 30 = 496 pixels.
                rle(pixels, w * (h - c % 2 * 2 - 1), 1);
                sizes[c] = pixels.size() - start;
            }
            // The colours after SPEC's four leading values, so 3 banks for sprites 9 to 14.
            int banks = p.length - 4;
            b.writeByte(0);
            b.writeShort(0);
            b.writeByte(4);
            // The pixel byte count goes out as 24 bits: the high byte here, then the low 16 bits
            // through writeShort.
            b.writeByte(pixels.size() >> 16);
            b.writeShort(pixels.size());
            b.writeByte(banks);
            b.writeByte(2);
            for (int bank = 0; bank < banks; bank++) {
                // Each bank holds two ints: entry 0 as 0 and entry 1 as the SPEC colour.
                b.writeInt(0);
                b.writeInt(p[4 + bank]);
            }
            b.write(pixels.toByteArray());
            for (int size : sizes) {
                // Cell sizes are single bytes, so a cell's RLE must stay under 256 bytes. The 24
                // by 38 boss cell takes 57.
                b.writeByte(size);
            }
        }
        // Every ad.hy entry is length-prefixed, so a reader can step over entries to reach sprite
        // s.
        out.writeInt(body.size());
        out.write(body.toByteArray());
    }

    static void rle(ByteArrayOutputStream out, int count, int index) {
        for (; count > 0; count -= 16) {
            // The run length minus 1 goes in the high nibble and the palette index in the low, so
            // runs are 1 to 16 and indexes below 16. 40 pixels of index 1 give 0xF1, 0xF1, 0x71.
            out.write((Math.min(count, 16) - 1) << 4 | index);
        }
    }

    // kind, sprite, animation, flags (4 visible, 0x20 dead, 0x40 blocking, 0x80 triggerable), x, y,
    // bounds (left, top, right, bottom), extra values
    static final int[][][] SCENES = {
        {
            { 4, 15, 0, 0x14, 200, 60, -16, -24, 16, 0 },
            { 1, 16, 0, 0x44, 120, 600, -8, -31, 8, 0 },
            { 9, 9, 0, 0x44, 60, 470, -10, -24, 10, 0, 0 },
            { 11, 11, 0, 0x44, 180, 420, -10, -24, 10, 0, 2 },
            { 17, 5, 0, 0x44, 55, 134, -12, -38, 12, 0 },
            { 18, 5, 0, 0x64, 186, 244, -12, -38, 12, 0 },
            { 19, 8, 0, 0x24, 0, 0, -5, -10, 5, 0 },
            { 19, 8, 0, 0x24, 0, 0, -5, -10, 5, 0 },
            { 19, 8, 0, 0x24, 0, 0, -5, -10, 5, 0 },
            { 19, 8, 0, 0x24, 0, 0, -5, -10, 5, 0 },
            { 19, 8, 0, 0x24, 0, 0, -5, -10, 5, 0 },
            { 2, 2, 0, 0x94, 210, 560, -5, -10, 5, 0, 0, 7 },
            { 3, 3, 0, 0xD4, 40, 330, -16, -16, 16, 0, 6, 0, 0, 0, 0, 0, 7 },
            { 5, 4, 0, 0x94, 120, 520, -7, -12, 7, 0, 0x28 },
        },
        {
            { 4, 15, 0, 0x14, 120, 80, -16, -24, 16, 0 },
            { 1, 16, 0, 0x44, 120, 560, -8, -31, 8, 0 },
            { 10, 10, 0, 0x44, 80, 400, -10, -24, 10, 0, 0 },
            { 12, 12, 0, 0x44, 160, 350, -10, -24, 10, 0, 1 },
            { 13, 13, 0, 0x44, 120, 250, -10, -24, 10, 0, 0 },
            { 14, 14, 0, 0x44, 60, 200, -10, -24, 10, 0, 1 },
        },
    };

    static void scenes(String dir) throws IOException {
        byte[][] bodies = new byte[SCENES.length][];
        for (int s = 0; s < SCENES.length; s++) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream b = new DataOutputStream(body);
            b.writeByte(0);
            b.writeLong(0);
            // Every SCENES row needs at least the ten fixed values: kind and sprite go out as
            // ints, the other eight as shorts.
            b.writeShort(SCENES[s].length);
            for (int[] e : SCENES[s]) {
                b.writeInt(e[0]);
                b.writeInt(e[1]);
                b.writeShort(e[2]);
                b.writeShort(e[3]);
                for (int i = 4; i < 10; i++) {
                    b.writeShort(e[i]);
                }
                // Extras are counted in bytes, two per short. The chest's one extra value writes
                // 2.
                b.writeInt((e.length - 10) * 2);
                for (int i = 10; i < e.length; i++) {
                    b.writeShort(e[i]);
                }
            }
            bodies[s] = body.toByteArray();
        }
        DataOutputStream out = new DataOutputStream(new FileOutputStream(dir + "/sc.hy"));
        // The scene count and every body length come first, so scene s begins after the summed
        // lengths of the scenes before it.
        out.writeShort(bodies.length);
        for (byte[] body : bodies) {
            out.writeInt(body.length);
        }
        for (byte[] body : bodies) {
            out.write(body);
        }
        out.close();
    }

    // Five groups; an entry: name, area id, code, duration / 100, then (skill id, value) pairs
    static final Object[][][] ITEMS = {
        { { "Trứng Pet", 1, 0, 0, new int[0] }, { "Bình máu", 2, 20, 30, new int[] { 6, 60 } },
            { "Lưới", 3, 40, 60, new int[] { 12, 5, 15, 20 } } },
        { { "Kiếm gỗ", 1001, 5, 0, new int[] { 16, 10 } } },
        { { "Áo vải", 2001, 5, 0, new int[] { 17, 10 } } },
        { { "Nhẫn", 3001, 5, 0, new int[] { 8, 30 } } },
        { { "Chìa khóa", 4007, 0, 0, new int[0] } },
    };

    static void items(String dir) throws IOException {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(dir + "/it.hy"));
        for (Object[][] group : ITEMS) {
            // Each group starts with a zero int and then its item count.
            out.writeInt(0);
            out.writeInt(group.length);
            for (Object[] item : group) {
                int[] skills = (int[]) item[4];
                out.writeUTF((String) item[0]);
                // Only id % 1000 is stored, so 2001 becomes 1. For every entry here the group's
                // place in ITEMS equals id / 1000.
                out.writeByte((Integer) item[1] % 1000);
                out.writeByte((Integer) item[2]);
                out.writeShort((Integer) item[3]);
                // Pairs are read two at a time, so each skills array must have even length. Ids
                // are bytes and values are shorts.
                out.writeByte(skills.length / 2);
                for (int i = 0; i < skills.length; i += 2) {
                    out.writeByte(skills[i]);
                    out.writeShort(skills[i + 1]);
                }
            }
        }
        out.close();
    }
}
