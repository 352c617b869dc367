/*
 * Orders map entries by the lastAccess of their CacheEntry value, least recently touched first. A
 * value of any other type throws ClassCastException.
 */
package app.client;

import java.util.Comparator;
import java.util.Map;

public final class LastAccessComparator implements Comparator {
    
    @Override
    public final int compare(Object a, Object b) {
        return Integer.compare(
            ((CacheEntry) ((Map.Entry) a).getValue()).lastAccess,
            ((CacheEntry) ((Map.Entry) b).getValue()).lastAccess
        );
    }
}
