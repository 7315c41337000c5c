/**
 * Mutable integer pair; set overwrites both coordinates and returns this for chaining, and sameAs
 * compares both values.
 */
public final class Point {
    int x = 0;
    int y = 0;

    public Point(int n, int n2) {
    }

    public final Point set(int n, int n2) {
        this.x = n;
        this.y = n2;
        return this;
    }

    public final boolean sameAs(Point point) {
        return this.x == point.x && this.y == point.y;
    }
}
