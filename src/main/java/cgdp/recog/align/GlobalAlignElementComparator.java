/*
 * Sorts elements by where they are drawn rather than by their true position, so the order follows
 * the current layout; equal positions compare as 0.
 */
package cgdp.recog.align;

import java.util.Comparator;

/**
 * Orders elements by view position, left to right.
 */
class GlobalAlignElementComparator implements Comparator {

    public int compare(Object o1, Object o2) {
        return Double.compare(((GlobalAlignElement) o1).getViewPosition(),
                ((GlobalAlignElement) o2).getViewPosition());
    }
}
