/*
 * A static helper that treats null and empty collections alike.
 */
package cgdp.recog.util;

import java.util.Collection;

public class CollectionUtil {

    // null、または空の場合true
    public static boolean isNull(Collection collection) {
        return collection == null || collection.isEmpty();
    }
}
