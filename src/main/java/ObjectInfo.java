/**
 * Plain holder of public fields for one object: kind starts at -1, enabled at false, and the int
 * arrays stay null until assigned.
 */
public final class ObjectInfo {
    public int kind = -1;
    public int level;
    public String title;
    public String description;
    public boolean enabled = false;
    public int width;
    public int height;
    public int[] xs;
    public int[] ys;
    public int[] widths;
    public int[] heights;
    public int flags;
    public int frames;
    public int frameCount;
    public int[][] grid;
}
