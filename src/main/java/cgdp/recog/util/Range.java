/*
 * An immutable pair of int ends, kept in the order given.
 */
package cgdp.recog.util;

/**
 * A range of two ends. X1 may be above X2, as for a view that crosses the origin of a circular
 * chromosome.
 */
public class Range {

    private int x1;

    private int x2;

    public Range(int x1, int x2) {
        this.x1 = x1;
        this.x2 = x2;
    }

    public int getX1() {
        return this.x1;
    }

    public int getX2() {
        return this.x2;
    }

    public double getCenter() {
        // The midpoint is taken regardless of end order. For example, Range(900, 200) gives 550.
        return (this.x1 + this.x2) / 2.0;
    }

    // 小さい方の端から大きい方の端まで(両端を含む)
    public boolean contains(int x) {
        // For example, Range(900, 200) contains 500 but not 950, so the part that wraps across the
        // origin is not covered.
        return x >= Math.min(this.x1, this.x2) && x <= Math.max(this.x1, this.x2);
    }
}
