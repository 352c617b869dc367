/*
 * Immutable account record whose constructor normalizes input: the name is trimmed, lower-cased
 * with the root locale, and has spaces and hyphens turned into underscores, so " Big-Name "
 * becomes "big_name"; any type other than 1 becomes 0.
 */
package account;

import java.util.Arrays;
import java.util.Locale;

public final class SavedAccount {

    public final String name;

    public final int accountType;

    public final int worldId;

    public final int[] slotValues;

    public final int[] colorValues;

    /**
     * Slot arrays of 12 to 16 values are zero-padded to 16 and others become null; colors are kept
     * only at exactly five values.
     */
    public SavedAccount(
        String name, int rawType, int worldId, int[] slotValues, int[] colorValues) {
        String canonical = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
        this.name = canonical.replace(' ', '_').replace('-', '_');
        this.accountType = rawType == 1 ? 1 : 0;
        this.worldId = worldId;
        this.slotValues =
            slotValues.length < 12 || slotValues.length > 16
                ? null
                : Arrays.copyOf(slotValues, 16);
        this.colorValues = colorValues == null || colorValues.length != 5 ? null : colorValues.clone();
    }
}
