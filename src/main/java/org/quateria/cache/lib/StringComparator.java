package org.quateria.cache.lib;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Raw Comparator, so a non-String key fails with ClassCastException.
 */
final class StringComparator implements Serializable, Comparator {
    private static final long serialVersionUID = -5547720960251952411L;

    /**
     * Compares two String values lexicographically.
     *
     * @return 0 if equal, a negative value if v1 &lt; v2, a positive value if v1 &gt; v2
     */
    @Override
    public final int compare(Object v1, Object v2) {
        String s1 = (String) v1;
        String s2 = (String) v2;
        // A null key throws NullPointerException.
        return s1.compareTo(s2);
    }
}
