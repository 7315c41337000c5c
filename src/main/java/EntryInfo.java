/**
 * Plain holder of public per-entry flags, masks, palettes, offsets, sizes, names and paths; the
 * constructor sets no field from source.
 */
public final class EntryInfo {
    public boolean hasPalette;
    public boolean hasTiles;
    public boolean hasAnimation;
    public boolean hasExtra;
    public long requiredMask;
    public long optionalMask;
    public byte[][] palettes;
    public int[] offsets;
    public int[] sizes;
    public String[] names;
    public String[] paths;

    public EntryInfo(SourceHeader source) {
    }
}
