/*
 * Orders map entries in ascending order of the priority of their CacheSlot values; any entry whose
 * value is not a CacheSlot throws ClassCastException on the cast.
 */
package app.journal;

import java.util.Comparator;
import java.util.Map;

public final class EntryOrderComparator implements Comparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        Map.Entry entry = (Map.Entry) obj;
        Map.Entry entry2 = (Map.Entry) obj2;
        return Integer.compare(((CacheSlot) entry.getValue()).priority, ((CacheSlot) entry2.getValue()).priority);
    }
}
