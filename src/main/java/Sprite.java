/*
 * Loads, caches and draws multi-cell sprite frames on a 240x320 screen. Loading walks several
 * resources in step by sprite index: frame layouts from /an.hy, per-sprite headers from /gf.hy
 * through the shared dataStream, then one image entry per sprite once Game.loadSection("/ad.hy")
 * has run. For each index it does not read, it skips that entry's bytes so every later entry stays
 * aligned. Kind 0 sprites draw sub-rectangles of one of 41 shared, reference-counted images; kind
 * 1 sprites hold run-length pixel data decoded per palette bank into cached RGB images. paintFrame
 * draws each cell of a frame, possibly taken from another sprite chosen through spriteMap and
 * Game.animTable, with mirroring done through Nokia DirectGraphics.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    /**
     * Sprite table by index, created from the count in /an.hy on the first loadSpritesByMask; a
     * null slot means that sprite is not loaded.
     */
    public static Sprite[] sprites;
    /**
     * Slot in images and imageRefs used by a kind 0 sprite, read as an unsigned byte in
     * readHeader.
     */
    private short imageIndex;
    /**
     * 0 means cells are rectangles cut from a shared image; 1 means run-length pixel data decoded
     * through tilePalettes; paintFrame draws no other kind.
     */
    private byte kind;
    /**
     * Shared images with a count per slot in imageRefs: readImageEntry fills a slot and adds one,
     * release removes one, and clearUnusedImages drops slots whose count is zero.
     */
    private static Image[] images = new Image[41];
    private static byte[] imageRefs = new byte[41];
    /**
     * Run-length pixel stream of a kind 1 sprite; frameOffsets gives where each entry's runs
     * begin.
     */
    private byte[] pixels;
    private short[] frameOffsets;
    /**
     * Per-entry cell rectangles indexed by the cell id in frames: four unsigned bytes (srcX, srcY,
     * width, height) for kind 0, two (width, height) for kind 1.
     */
    private byte[] frameData;
    private boolean hasOffsetData = false;
    // Set once readImageEntry has read this sprite's image entry; a kept sprite is not read again
    private boolean imageRead;
    /**
     * Two signed bytes per entry, x then y, which paintFrame subtracts from a borrowed cell's
     * position, or adds when that axis is flipped.
     */
    private byte[] offsetData;
    /**
     * Masks a signed byte to 0..255.
     */
    private static int byteMask = 255;
    /**
     * Each frame is four bytes per cell (cell id, transform bits, signed dx, signed dy) followed
     * by two four-byte records; a 3-cell frame is 20 bytes, with the records at 12 and 16.
     */
    private byte[][] frames;
    /**
     * Per cell: -1 draws from this sprite; any other value indexes spriteMap, and a non-zero value
     * is first replaced by an entry of Game.animTable.
     */
    private byte[][] frameFlags;
    /**
     * Maps frameFlags and animTable values to a sprite table index, which is also used as the
     * image slot; read from the head of /an.hy.
     */
    private static byte[] spriteMap;
    private static int pixelMask = 255;
    /**
     * Set by bit value 2 of the frame flags byte; compressed frames skip eight blocks instead of
     * reading their trailing records, which then stay zero.
     */
    private boolean compressed;
    /**
     * Per frame, packed 16-bit values: the high byte is half a width, the low byte is an index.
     */
    private short[][] cellSizes;
    /**
     * Number of low bits in each run token that pick a palette colour; the remaining high bits
     * hold run length minus one.
     */
    private short bitDepth;
    private int bitMaskValue;
    /**
     * Number of palette banks; rows is the number of colours in each bank.
     */
    private short cols;
    private short rows;
    /**
     * Raw colour words as read, with bank c colour r stored at c * rows + r.
     */
    private short[] tileGrid;
    /**
     * Colours per bank after Game.toPalette; one bank row is the palette passed to decodeRle.
     */
    private int[][] tilePalettes;
    /**
     * Stream over /gf.hy shared by the loading steps, open only between openStreams and
     * closeStream.
     */
    private static DataInputStream dataStream;
    /**
     * Count+1 positions of the per-sprite header entries; the difference of neighbours is one
     * entry's length for skipping.
     */
    private static int[] streamOffsets;
    private static int streamCount;
    /**
     * Same kind of table for the image entries, read by readOffsets.
     */
    private static int[] dataOffsets;
    /**
     * Decoded images per bank and entry, built lazily by paintFrame or for a whole bank by
     * createFrameImages.
     */
    private Image[][] frameImages;
    /**
     * Shared by all sprites and calls, so the alternation cadence counts every animated cell
     * drawn, not cells per sprite.
     */
    private static boolean alternating = false;
    private static int animCounter = 0;
    /**
     * Decode buffer for one cell; a cell's w*h must fit in 992 pixels, for example 31x32.
     */
    private static int[] scratchPixels = new int[992];
    /**
     * Never written, so all zero: copying it clears scratchPixels to transparent pixels, which
     * runs of colour 0 then leave in place.
     */
    private static int[] blankPixels = new int[992];
    /**
     * Shared result buffers: each call to getFrameTrailer or getFrameTail overwrites the array it
     * returns.
     */
    private static byte[] trailerBuffer = new byte[4];
    private static int frameLength = 0;
    private static byte[] lastBytes = new byte[4];

    // Nokia DirectGraphics flip flags for the given mirroring
    public static int flipFlags(boolean flipH, boolean flipV) {
        // 0x2000 and 0x4000 are DirectGraphics FLIP_HORIZONTAL and FLIP_VERTICAL; with both flips
        // set the result is 0x6000.
        if (flipH) {
            return flipV ? 0x6000 : 0x2000;
        }
        return flipV ? 0x4000 : 0;
    }

    public static void resetClip(Graphics g) {
        // The full 240x320 screen, the same bounds the clip helpers clamp to; paintFrame leaves
        // the clip set to the last cell it drew.
        g.setClip(0, 0, 240, 320);
    }

    public static void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public static void clipToScreen(Graphics g, int x, int y, int w, int h) {
        // Clamps the rectangle to the screen: x -10 with width 30 becomes x 0, width 20, and x 230
        // with width 30 becomes width 10.
        int clipH = h;
        int clipY = y;
        if (clipY < 0) {
            clipH = clipH + clipY;
            clipY = 0;
        }
        if (clipY + clipH > 320) {
            clipH = 320 - clipY;
        }
        int clipW = w;
        int clipX = x;
        if (clipX < 0) {
            clipW = clipW + clipX;
            clipX = 0;
        }
        if (clipX + clipW > 240) {
            clipW = 240 - clipX;
        }
        Sprite.setClip(g, clipX, clipY, clipW, clipH);
    }

    private static void clipToViewport(Graphics g, int x, int y, int w, int h) {
        // Clamps exactly as clipToScreen does; paintFrame uses this one when forceClip is set.
        int clipH = h;
        int clipY = y;
        if (clipY < 0) {
            clipH = clipH + clipY;
            clipY = 0;
        }
        if (clipY + clipH > 320) {
            clipH = 320 - clipY;
        }
        int clipW = w;
        int clipX = x;
        if (clipX < 0) {
            clipW = clipW + clipX;
            clipX = 0;
        }
        if (clipX + clipW > 240) {
            clipW = 240 - clipX;
        }
        Sprite.setClip(g, clipX, clipY, clipW, clipH);
    }

    // Run-length decodes palette-indexed pixels; runs of colour 0 leave dest untouched
    private static void decodeRle(byte[] src, int srcPos, int w, int h, int bitDepth, int bitMask, int[] palette, int[] dest) {
        int pixelPos = 0;
        int total = w * h;
        int pos = srcPos;
        while (pixelPos < total) {
            int token = src[pos++] & 255;
            // With bitDepth 4 (mask 15), token 0x35 gives a run of 4 pixels in palette colour 5;
            // pixels fill w*h as one linear run.
            int count = (token >> bitDepth) + 1;
            int color = palette[token & bitMask];
            if (color != 0) {
                int endPos = pixelPos + count;
                while (pixelPos < endPos) {
                    dest[pixelPos++] = color;
                }
                continue;
            }
            pixelPos += count;
        }
    }

    public static void drawImage(Graphics g, Image img, int imgW, int x, int y, int anchor) {
        g.drawImage(img, x, y, anchor);
    }

    public static void drawTransformedImage(Graphics g, Image img, int srcX, int srcY, int w, int h, int transform, int destX, int destY) {
        // Clipping to the destination cell lets the whole image be drawn while only the source
        // rectangle shows.
        Sprite.setClip(g, destX, destY, w, h);
        if (transform == 0) {
            g.drawImage(img, destX - srcX, destY - srcY, 0);
            return;
        }
        // After a flip the source rectangle moves to the mirrored side: image width 64, srcX 8 and
        // w 16 give srcX 40.
        if ((transform & 0x2000) != 0) {
            srcX = img.getWidth() - srcX - w;
        }
        if ((transform & 0x4000) != 0) {
            srcY = img.getHeight() - srcY - h;
        }
        DirectUtils.getDirectGraphics(g).drawImage(img, destX - srcX, destY - srcY, 0, transform);
    }

    public static void loadSprites(int[] required) {
        try {
            DataInputStream in = new DataInputStream("/an.hy".getClass().getResourceAsStream("/an.hy"));
            // The spriteMap block is skipped, so the map from the last loadSpritesByMask stays in
            // use.
            int skipLen = Game.readByte(in);
            in.skipBytes(skipLen);
            int spriteCount = Game.readShort(in);
            int[] offsets = new int[spriteCount + 1];
            for (int i = 0; i < spriteCount + 1; i++) {
                offsets[i] = Game.readInt(in);
            }
            Sprite.openStreams();
            int idx = 0;
            while (idx < spriteCount) {
                boolean skipEntry = true;
                for (int r = 0; r < required.length; r++) {
                    // Reads only indexes listed in required that are not yet loaded; sprites must
                    // already exist, or the first such test throws and the catch ends the load.
                    if (idx != required[r] || sprites[idx] != null) continue;
                    Sprite sprite = new Sprite();
                    sprites[idx] = sprite;
                    sprite.readFrames(in);
                    sprite.readHeader();
                    Sprite.storeSprite(sprite, idx);
                    skipEntry = false;
                    break;
                }
                if (skipEntry) {
                    // Skips this index in both /an.hy and /gf.hy so that both streams are
                    // positioned on the next index.
                    in.skip(offsets[idx + 1] - offsets[idx]);
                    Sprite.skipStreamEntry(idx);
                }
                ++idx;
            }
            in.close();
            // The image-entry offset table follows the last header in /gf.hy.
            Sprite.readOffsets();
            Game.loadSection("/ad.hy");
            idx = 0;
            while (idx < sprites.length) {
                boolean skipDataEntry = true;
                for (int r = 0; r < required.length; r++) {
                    // Runs over the whole table, so every required index must be non-null by now;
                    // image entries already read are skipped.
                    if (idx != required[r] || sprites[idx].imageRead) continue;
                    sprites[idx].readImageEntry();
                    skipDataEntry = false;
                    break;
                }
                if (skipDataEntry) {
                    dataStream.skip(dataOffsets[idx + 1] - dataOffsets[idx]);
                    Game.skipEntry();
                }
                ++idx;
            }
            // Any exception ends loading at that step and leaves whatever was loaded before it.
            Game.finishLoad();
            Sprite.closeStream();
        }
        catch (Exception e) {
        }
    }

    public static void unloadSprite(int index) {
        if (sprites[index] != null) {
            // release gives up this sprite's image reference first, so clearUnusedImages can free
            // the shared image once no sprite holds it.
            sprites[index].release();
            sprites[index] = null;
        }
        Sprite.clearUnusedImages();
    }

    private static void unloadSpritesByMask(int spriteCount, long mask) {
        for (int i = 0; i < spriteCount; i++) {
            // Bit i of mask selects sprite i; loadSpritesByMask passes the complement of its load
            // mask, so sprites outside it are dropped before new ones are read.
            if ((mask & (1L << i)) == 0L || sprites[i] == null) continue;
            sprites[i].release();
            sprites[i] = null;
        }
        Sprite.clearUnusedImages();
        System.gc();
    }

    public static void loadSpritesByMask(long mask) {
        try {
            DataInputStream in = new DataInputStream("/an.hy".getClass().getResourceAsStream("/an.hy"));
            // The leading count and bytes form spriteMap, which paintFrame uses to resolve
            // borrowed cells.
            int mapSize = Game.readByte(in);
            spriteMap = new byte[mapSize];
            for (int i = 0; i < mapSize; i++) {
                spriteMap[i] = Game.readByte(in);
            }
            int spriteCount = Game.readShort(in);
            int[] offsets = new int[spriteCount + 1];
            for (int i = 0; i < spriteCount + 1; i++) {
                offsets[i] = Game.readInt(in);
            }
            // The table is created only once; later calls keep its size and contents.
            if (sprites == null) {
                sprites = new Sprite[spriteCount];
            }
            Sprite.unloadSpritesByMask(spriteCount, ~mask);
            Sprite.openStreams();
            for (int i = 0; i < spriteCount; i++) {
                // Indexes outside mask are skipped in both streams and released.
                if ((mask & (1L << i)) == 0L) {
                    in.skip(offsets[i + 1] - offsets[i]);
                    Sprite.skipStreamEntry(i);
                    if (sprites[i] != null) {
                        sprites[i].release();
                        sprites[i] = null;
                    }
                    continue;
                }
                // Sprites already loaded are kept as they are, and their entries are skipped.
                if (sprites[i] == null) {
                    Sprite sprite = new Sprite();
                    sprites[i] = sprite;
                    sprite.readFrames(in);
                    sprite.readHeader();
                    Sprite.storeSprite(sprite, i);
                    continue;
                }
                in.skip(offsets[i + 1] - offsets[i]);
                Sprite.skipStreamEntry(i);
            }
            in.close();
            // Frees shared images whose last user was released above.
            Sprite.clearUnusedImages();
            Sprite.readOffsets();
            Game.loadSection("/ad.hy");
            // Sprites loaded in this call have their data read; all others, kept ones included, are
            // skipped, so this step relies on the table already matching mask.
            Sprite.skipUnloaded();
            Game.finishLoad();
            Sprite.closeStream();
        }
        catch (Exception e) {
        }
    }

    private static void storeSprite(Sprite sprite, int index) {
        // Callers have already put the sprite in the table; indexes 19, 6 and 7 are also attached
        // to Game's popupIcon, popupFrame, statusIcon, hpBar and mpBar, with their starting
        // animations set.
        if (index == 19) {
            Game.popupIcon.sprite = sprite;
            Game.popupIcon.setAnim(0, true);
            Game.popupFrame.sprite = sprite;
            Game.popupFrame.setAnim(10, true);
            Game.statusIcon.sprite = sprite;
        } else if (index == 6) {
            Game.hpBar.sprite = sprite;
            Game.hpBar.setAnim(0, true);
        } else if (index == 7) {
            Game.mpBar.sprite = sprite;
            Game.mpBar.setAnim(0, true);
        } else {
            Sprite.sprites[index] = sprite;
        }
    }

    private void readFrames(DataInputStream in) {
        int flags = Game.readUnsignedByte(in);
        this.compressed = (flags & 2) != 0;
        short frameCount = Game.readShort(in);
        this.frames = new byte[frameCount][];
        this.frameFlags = new byte[frameCount][];
        for (int i = 0; i < frameCount; i++) {
            int cellCount = Game.readUnsignedByte(in);
            // Room for the cells plus the two four-byte trailing records.
            this.frames[i] = new byte[(cellCount + 2) * 4];
            this.frameFlags[i] = new byte[cellCount];
            for (int j = 0; j < cellCount; j++) {
                // The stream order is cell id, source flag, transform, dx, dy; the flag goes to
                // frameFlags so that frames keeps a fixed four-byte stride.
                this.frames[i][j * 4] = (byte)Game.readUnsignedByte(in);
                this.frameFlags[i][j] = Game.readByte(in);
                this.frames[i][j * 4 + 1] = (byte)Game.readUnsignedByte(in);
                this.frames[i][j * 4 + 2] = Game.readByte(in);
                this.frames[i][j * 4 + 3] = Game.readByte(in);
            }
            if (this.compressed) {
                for (int j = 0; j < 8; j++) {
                    Game.skipBlock(in);
                }
                continue;
            }
            for (int j = cellCount; j < cellCount + 2; j++) {
                this.frames[i][j * 4] = Game.readByte(in);
                this.frames[i][j * 4 + 1] = Game.readByte(in);
                this.frames[i][j * 4 + 2] = Game.readByte(in);
                this.frames[i][j * 4 + 3] = Game.readByte(in);
            }
        }
        int cellTableCount = Game.readShort(in);
        this.cellSizes = new short[cellTableCount][];
        for (int i = 0; i < cellTableCount; i++) {
            int entryCount = Game.readUnsignedByte(in);
            this.cellSizes[i] = new short[entryCount];
            for (int j = 0; j < entryCount; j++) {
                // Only the low 16 bits of each int are kept.
                this.cellSizes[i][j] = (short)Game.readInt(in);
            }
        }
    }

    private static void openStreams() {
        // Reopens from the start, since every load walks /gf.hy from its header.
        if (dataStream != null) {
            Sprite.closeStream();
        }
        Sprite.dataStream = new DataInputStream("/gf.hy".getClass().getResourceAsStream("/gf.hy"));
        try {
            Sprite.streamCount = Game.readShort(dataStream);
            Sprite.streamOffsets = new int[streamCount + 1];
            for (int i = 0; i < streamCount + 1; i++) {
                Sprite.streamOffsets[i] = Game.readInt(dataStream);
            }
        }
        catch (Exception e) {
        }
    }

    private static void closeStream() {
        try {
            Sprite.dataStream.close();
            Sprite.dataStream = null;
        }
        catch (IOException e) {
        }
    }

    private static void skipStreamEntry(int index) {
        try {
            // Relies on readHeader consuming exactly one entry's length, so read and skipped
            // entries move the stream equally.
            Sprite.dataStream.skip(streamOffsets[index + 1] - streamOffsets[index]);
        }
        catch (IOException e) {
        }
    }

    private static void readOffsets() {
        try {
            short count = Game.readShort(dataStream);
            dataOffsets = new int[count + 1];
            for (int i = 0; i < count + 1; i++) {
                dataOffsets[i] = Game.readInt(dataStream);
            }
        }
        catch (Exception e) {
        }
    }

    private static void skipUnloaded() {
        try {
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i] != null && !sprites[i].imageRead) {
                    sprites[i].readImageEntry();
                    continue;
                }
                dataStream.skip(dataOffsets[i + 1] - dataOffsets[i]);
                Game.skipEntry();
            }
        }
        catch (IOException e) {
        }
    }

    private void readImageEntry() {
        // Set before reading, so an entry that throws is not tried again by a later load.
        this.imageRead = true;
        try {
            if (this.kind == 0) {
                // The string is read and dropped; the image itself comes from
                // Game.createImageBuffer.
                dataStream.readUTF();
                Sprite.images[this.imageIndex] = Game.createImageBuffer();
                // Counted so that clearUnusedImages keeps the slot while any sprite uses it.
                imageRefs[this.imageIndex]++;
                Sprite.images[this.imageIndex].getWidth();
                Sprite.images[this.imageIndex].getHeight();
            } else if (this.kind == 1) {
                dataStream.readUTF();
                this.readTileGrid();
            }
            // Each image entry ends with one more byte.
            dataStream.skip(1L);
        }
        catch (Exception e) {
        }
    }

    private void readHeader() {
        try {
            DataInputStream in = dataStream;
            // Header order: kind, one skipped byte, imageIndex, an extra byte only for kind 0, the
            // offset-data flag, then the entry count and entries.
            this.kind = (byte)Game.readUnsignedByte(in);
            in.skip(1L);
            this.imageIndex = (short)Game.readUnsignedByte(in);
            if (this.kind == 0) {
                Game.readUnsignedByte(in);
            }
            this.hasOffsetData = (byte)Game.readUnsignedByte(in) != 0;
            short frameCount = Game.readShort(in);
            // This entry count sizes frameData and offsetData and is separate from the frame count
            // read in readFrames.
            this.frameData = this.kind == 0 ? new byte[frameCount * 4] : new byte[frameCount * 2];
            if (this.hasOffsetData) {
                this.offsetData = new byte[frameCount * 2];
            }
            for (int i = 0; i < frameCount; i++) {
                if (this.kind == 0) {
                    this.frameData[i * 4] = (byte)Game.readUnsignedByte(in);
                    this.frameData[i * 4 + 1] = (byte)Game.readUnsignedByte(in);
                    this.frameData[i * 4 + 2] = (byte)Game.readUnsignedByte(in);
                    this.frameData[i * 4 + 3] = (byte)Game.readUnsignedByte(in);
                } else {
                    this.frameData[i * 2] = (byte)Game.readUnsignedByte(in);
                    this.frameData[i * 2 + 1] = (byte)Game.readUnsignedByte(in);
                }
                if (!this.hasOffsetData) continue;
                this.offsetData[i * 2] = (byte)Game.readUnsignedByte(in);
                this.offsetData[i * 2 + 1] = (byte)Game.readUnsignedByte(in);
            }
        }
        catch (Exception e) {
        }
    }

    private void readTileGrid() throws IOException {
        // Tile data comes from Game.resourceStream, not from dataStream.
        DataInputStream in = Game.resourceStream;
        int skipSize = in.readInt();
        int flags = Game.readFlags(in);
        this.bitDepth = (short)Game.readUnsignedByte(in);
        // Shift binds after subtraction, so this is 255 >> (8 - bitDepth): bitDepth 4 gives 15,
        // bitDepth 2 gives 3.
        this.bitMaskValue = 255 >> 8 - this.bitDepth;
        int pixelDataSize = Game.readFlags(in);
        this.cols = (short)Game.readUnsignedByte(in);
        this.rows = (short)Game.readUnsignedByte(in);
        this.tileGrid = new short[this.cols * this.rows];
        for (int c = 0; c < this.cols; c++) {
            for (int r = 0; r < this.rows; r++) {
                short tile = (short)Game.readInt(in);
                // Words with none of the top four bits set are stored as 0.
                if ((tile & 0xF000) == 0) {
                    tile = 0;
                }
                this.tileGrid[c * this.rows + r] = tile;
            }
        }
        this.pixels = new byte[pixelDataSize];
        in.readFully(this.pixels);
        // One image per kind 1 entry, since each takes two bytes of frameData.
        int entryCount = this.frameData.length / 2;
        this.frameImages = new Image[this.cols][entryCount];
        this.frameOffsets = new short[entryCount];
        int offset = 0;
        for (int f = 0; f < entryCount; f++) {
            this.frameOffsets[f] = (short)offset;
            // Flag 0x200000 selects int lengths, otherwise byte lengths; lengths 10 then 7 give
            // start offsets 0 and 10.
            if ((flags & 0x200000) == 0) {
                offset += Game.readUnsignedByte(in);
                continue;
            }
            offset += Game.readInt(in);
        }
        this.tilePalettes = new int[this.cols][this.rows];
        for (int c = 0; c < this.cols; c++) {
            for (int r = 0; r < this.rows; r++) {
                this.tilePalettes[c][r] = Game.toPalette(this.tileGrid[c * this.rows + r]);
            }
        }
    }

    public final void createFrameImages(int frameBank) {
        // Only kind 1 sprites have frame images to build.
        if (this.kind != 1) {
            return;
        }
        // A bank counts as built once its entry 0 exists.
        if (this.frameImages[frameBank][0] != null) {
            return;
        }
        for (int i = 0; i < this.frameOffsets.length; i++) {
            int w = this.frameData[i * 2] & byteMask;
            int h = this.frameData[i * 2 + 1] & byteMask;
            // Starts each entry from transparent pixels, since decodeRle does not write colour-0
            // runs.
            System.arraycopy(blankPixels, 0, scratchPixels, 0, blankPixels.length);
            // Offsets are stored as shorts and masked to read as unsigned, up to 65535.
            Sprite.decodeRle(this.pixels, this.frameOffsets[i] & 65535, w, h, this.bitDepth, this.bitMaskValue, this.tilePalettes[frameBank], scratchPixels);
            this.frameImages[frameBank][i] = Image.createRGBImage(scratchPixels, w, h, true);
        }
    }

    private void release() {
        if (this.kind == 0) {
            // Only kind 0 sprites hold a shared image slot.
            imageRefs[this.imageIndex]--;
        }
        this.frameData = null;
        this.frames = null;
        this.cellSizes = null;
        if (this.kind == 1) {
            for (int c = 0; c < this.cols; c++) {
                for (int f = 0; f < this.frameOffsets.length; f++) {
                    this.frameImages[c][f] = null;
                }
            }
        }
        this.pixels = null;
        this.frameOffsets = null;
        this.frameImages = null;
    }

    public static void unloadAll() {
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i] == null) continue;
                sprites[i].release();
                sprites[i] = null;
            }
        }
        // After this, loadSpritesByMask must run before loadSprites, which needs the table.
        sprites = null;
        Sprite.clearUnusedImages();
        Sprite.dataStream = null;
        Sprite.streamOffsets = null;
        Sprite.dataOffsets = null;
    }

    private static void clearUnusedImages() {
        // Slots with a zero count are dropped, including ones never loaded.
        for (int i = 0; i < 41; i++) {
            if (imageRefs[i] != 0) continue;
            images[i] = null;
        }
    }

    public final void paintFrame(int bankIdx, Graphics g, int startX, int startY, boolean mirrorX, boolean mirrorY, int frameIndex, int frameBank, boolean forceClip) {
        byte[] frameData = this.frames[frameIndex];
        int srcX = 0;
        int srcY = 0;
        int cellW = 0;
        int cellH = 0;
        // Stops before the two trailing records, which hold no cells.
        int limit = frameData.length - 8;
        for (int j = 0; j < limit; j += 4) {
            int cellID = frameData[j] & pixelMask;
            int transFlags = frameData[j + 1] & pixelMask;
            Sprite src = this;
            byte[] src2 = this.frameData;
            Image srcImg = images[this.imageIndex];
            byte frameSource = this.frameFlags[frameIndex][j >> 2];
            byte spriteIdx = -1;
            if (frameSource != -1) {
                spriteIdx = frameSource;
                if (spriteIdx != 0) {
                    // With bankIdx -1 there is no animation row, so cells that need one are not
                    // drawn.
                    if (bankIdx == -1) continue;
                    if (Game.animTable[bankIdx].length > 2) {
                        alternating = true;
                    } else {
                        alternating = false;
                    }
                    if (alternating) {
                        // Post-increment trace: counts 0 to 5 pick entry 0; at 6 the test passes,
                        // the counter resets and entry 2 is used, so one call in seven takes entry
                        // 2.
                        if (animCounter++ > 5) {
                            animCounter = 0;
                            spriteIdx = Game.animTable[bankIdx][2];
                        } else {
                            spriteIdx = Game.animTable[bankIdx][0];
                        }
                    } else {
                        spriteIdx = Game.animTable[bankIdx][0];
                    }
                }
                // Sprite and image both come from spriteMap[spriteIdx]; the image slot is that
                // mapped index, not src.imageIndex.
                src = sprites[spriteMap[spriteIdx]];
                src2 = src.frameData;
                srcImg = images[spriteMap[spriteIdx]];
            }
            if (src.kind == 0) {
                srcX = src2[cellID * 4] & byteMask;
                srcY = src2[cellID * 4 + 1] & byteMask;
                cellW = src2[cellID * 4 + 2] & byteMask;
                cellH = src2[cellID * 4 + 3] & byteMask;
            } else if (src.kind == 1) {
                // Kind 1 cells keep srcX and srcY from earlier cells, but their draw uses 0,0.
                cellW = src2[cellID * 2] & byteMask;
                cellH = src2[cellID * 2 + 1] & byteMask;
            }
            // dx and dy are signed; mirroring reflects them around startX and startY.
            int finalX = mirrorX ? startX - frameData[j + 2] : startX + frameData[j + 2];
            int finalY = mirrorY ? startY - frameData[j + 3] : startY + frameData[j + 3];
            // A cell's own bit 0 and bit 1 toggle the frame's horizontal and vertical mirroring.
            boolean flipH = mirrorX ^ (transFlags & 1) != 0;
            boolean flipV = mirrorY ^ (transFlags & 2) != 0;
            if (frameSource != -1 && src.hasOffsetData) {
                finalX = flipH ? finalX + src.offsetData[cellID * 2] : finalX - src.offsetData[cellID * 2];
                finalY = flipV ? finalY + src.offsetData[cellID * 2 + 1] : finalY - src.offsetData[cellID * 2 + 1];
            }
            // A flipped cell extends back from its anchor: startX 100, dx 10, mirrored, width 16
            // gives 90, then 74, covering 74..89.
            if (flipH) {
                finalX -= cellW;
            }
            if (flipV) {
                finalY -= cellH;
            }
            // Cells wholly outside the 240x320 screen are not drawn.
            if (finalX + cellW < 0 || finalX >= 240 || finalY + cellH < 0 || finalY >= 320) continue;
            if (src.kind == 0) {
                int transform;
                if (forceClip) {
                    transform = Sprite.flipFlags(flipH, flipV);
                    Sprite.clipToViewport(g, finalX, finalY, cellW, cellH);
                    if (transform == 0) {
                        g.drawImage(srcImg, finalX - srcX, finalY - srcY, 0);
                    } else {
                        // Moves the source rectangle to its mirrored place, as
                        // drawTransformedImage does.
                        if ((transform & 0x2000) != 0) {
                            srcX = srcImg.getWidth() - srcX - cellW;
                        }
                        if ((transform & 0x4000) != 0) {
                            srcY = srcImg.getHeight() - srcY - cellH;
                        }
                        DirectUtils.getDirectGraphics(g).drawImage(srcImg, finalX - srcX, finalY - srcY, 0, transform);
                    }
                } else {
                    transform = Sprite.flipFlags(flipH, flipV);
                    Sprite.clipToScreen(g, finalX, finalY, cellW, cellH);
                    if (transform == 0) {
                        g.drawImage(srcImg, finalX - srcX, finalY - srcY, 0);
                    } else {
                        if ((transform & 0x2000) != 0) {
                            srcX = srcImg.getWidth() - srcX - cellW;
                        }
                        if ((transform & 0x4000) != 0) {
                            srcY = srcImg.getHeight() - srcY - cellH;
                        }
                        DirectUtils.getDirectGraphics(g).drawImage(srcImg, finalX - srcX, finalY - srcY, 0, transform);
                    }
                }
                continue;
            }
            if (src.kind != 1) continue;
            // Decodes and caches the cell image per palette bank on first use.
            if (src.frameImages[frameBank][cellID] == null) {
                System.arraycopy(blankPixels, 0, scratchPixels, 0, blankPixels.length);
                Sprite.decodeRle(src.pixels, src.frameOffsets[cellID] & 65535, cellW, cellH, src.bitDepth, src.bitMaskValue, src.tilePalettes[frameBank], scratchPixels);
                src.frameImages[frameBank][cellID] = Image.createRGBImage(scratchPixels, cellW, cellH, true);
            }
            if (forceClip) {
                Sprite.clipToViewport(g, finalX, finalY, cellW, cellH);
            } else {
                Sprite.clipToScreen(g, finalX, finalY, cellW, cellH);
            }
            // drawTransformedImage sets its own clip to the unclamped cell rectangle, replacing
            // the clip set just above.
            Sprite.drawTransformedImage(g, src.frameImages[frameBank][cellID], 0, 0, cellW, cellH, Sprite.flipFlags(flipH, flipV), finalX, finalY);
        }
    }

    public final int getCellWidth(int frameIndex, int cellIndex) {
        // The high byte doubled: 0x0A03 gives width 20, and getCellIndex gives 3.
        return (this.cellSizes[frameIndex][cellIndex] & 0xFFFF) >> 8 << 1;
    }

    public final int getCellIndex(int frameIndex, int cellIndex) {
        return this.cellSizes[frameIndex][cellIndex] & 255;
    }

    public final int getCellCount(int frameIndex) {
        return this.cellSizes[frameIndex].length;
    }

    /**
     * Sums the doubled widths: entries 0x0A03 and 0x0601 give 20 + 12 = 32.
     */
    public final int getTotalWidth(int frameIndex) {
        int total = 0;
        int count = this.cellSizes[frameIndex].length;
        for (int i = 0; i < count; i++) {
            total += this.getCellWidth(frameIndex, i);
        }
        return total;
    }

    public final byte[] getFrameTrailer(int index) {
        // Bytes length-8..length-5 of the frame, the first trailing record.
        frameLength = this.frames[index].length;
        int outIdx = 0;
        for (int i = frameLength - 8; i < frameLength - 4; i++) {
            Sprite.trailerBuffer[outIdx++] = this.frames[index][i];
        }
        return trailerBuffer;
    }

    public final byte[] getFrameTail(int index) {
        frameLength = this.frames[index].length;
        int outIdx = 0;
        // The last four bytes of the frame, the second trailing record; copy the result before the
        // next call.
        for (int i = frameLength - 4; i < frameLength; i++) {
            Sprite.lastBytes[outIdx++] = this.frames[index][i];
        }
        return lastBytes;
    }
}
