/**
 * Scene-wide indices and sizes, filled by Entity's scene reader.
 */
public final class World {
    // Entity slots past the file's entities; the one extra slot holds the pet companion
    public static final short extraSlots = 1;
    public static short totalCapacity;
    public static short activeCapacity;
    public static short drawCount;
    // The entity drawn with sprite 16, and the scene's exit (kind 4)
    public static short playerIndex;
    public static short exitIndex;

    /**
     * Scene files name items by the same numbers the creatures hold them by.
     */
    public static int codeToId(int code) {
        // The code comes back unchanged, so an item has the same number in scene files and in
        // creature holdings.
        return code;
    }
}
