/*
 * Takes a set of alignment elements and records a single direction for them: negative only on a
 * strict majority, otherwise positive.
 */
package cgdp.recog.align;

import java.util.Iterator;
import java.util.Set;

/**
 * The consensus of an ortholog group: the direction that most of its elements share.
 */
class OrthologGroup {

    private int direction;

    OrthologGroup(Set alignElementSet) {
        // Elements that are not negative, including ones with no direction, count toward positive.
        // For example, 2 negatives of 3 gives 4 > 3, which is negative, while 2 of 4 gives 4 > 4,
        // which is false, so positive.
        int negativeCount = 0;
        for (Iterator it = alignElementSet.iterator(); it.hasNext();) {
            if (((GlobalAlignElement) it.next()).isNegative()) {
                negativeCount++;
            }
        }
        // 同数の場合は正方向
        this.direction = negativeCount * 2 > alignElementSet.size()
                ? GlobalAlignElement.DIRECTION_NEGATIVE
                : GlobalAlignElement.DIRECTION_POSITIVE;
    }

    int getDirection() {
        return this.direction;
    }
}
