package org.quateria.cache.lib;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Raw Comparator, so a non-Long key fails with ClassCastException.
 */
final class LongComparator implements Serializable, Comparator {
    private static final long serialVersionUID = -8520392336381647679L;

    /**
     * Compares two Long values.
     *
     * @return 0 if equal, -1 if v1 &lt; v2, 1 if v1 &gt; v2
     */
    @Override
    public final int compare(Object v1, Object v2) {
        Long s1 = (Long) v1;
        Long s2 = (Long) v2;
        return s1.compareTo(s2);
    }
}
