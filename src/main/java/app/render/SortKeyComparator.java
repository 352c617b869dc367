/*
 * Orders FileRecord objects by squared distance from the point given by the three keys, nearest
 * first; ties are broken by each record's own sort key.
 */
package app.render;

import java.util.Comparator;

public final class SortKeyComparator implements Comparator {
    public final int firstKey;
    public final int secondKey;
    public final int thirdKey;

    public SortKeyComparator(int firstKey, int secondKey, int thirdKey) {
        this.firstKey = firstKey;
        this.secondKey = secondKey;
        this.thirdKey = thirdKey;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        FileRecord record = (FileRecord) obj;
        FileRecord record2 = (FileRecord) obj2;
        int compare = Integer.compare(ObjectManager.distanceSquared(record, this.firstKey, this.secondKey, this.thirdKey), ObjectManager.distanceSquared(record2, this.firstKey, this.secondKey, this.thirdKey));
        return compare == 0 ? Integer.compare(record.getSortKey(), record2.getSortKey()) : compare;
    }
}
