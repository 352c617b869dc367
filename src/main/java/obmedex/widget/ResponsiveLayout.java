package obmedex.widget;

import app.passkey.GlConstants;
import app.responsive.SpriteData;

/** Wide/narrow component choices per slot plus their breakpoints. */
public final class ResponsiveLayout {
    /** Wide-layout ItemDefinitions indexed by slot identifier. */
    public final SpriteData[] wideSlots;

    /** Narrow-layout ItemDefinitions indexed by slot identifier. */
    public final SpriteData[] narrowSlots;

    /** Breakpoints choosing between the wide and narrow layouts. */
    public final int[] breakpoints;

    public ResponsiveLayout(final SpriteData[] wideSlots, final SpriteData[] narrowSlots, final int[] breakpoints) {
        this.wideSlots = wideSlots;
        this.narrowSlots = narrowSlots;
        // The arrays are kept as given, not copied.
        this.breakpoints = breakpoints;
    }

    /** Returns whether {@code rootId} is one of the known responsive roots. */
    public static boolean isKnownSlot(int rootId) {
        // Assumes rootIds and rootChildIds hold at least 15 entries.
        for (int i = 0; i < 15; ++i)
            if (ResponsiveLayoutLoader.rootIds[i] == rootId) return true;
        return false;
    }

    /** Returns a cloned slot table for one known responsive root, or null if unknown. */
    public static int[] getSlotTable(int rootId) {
        for (int i = 0; i < 15; ++i) {
            if (ResponsiveLayoutLoader.rootIds[i] == rootId) {
                // Cloned so callers cannot change the shared table.
                return (int[]) ResponsiveLayoutLoader.rootChildIds[i].clone();
            }
        }
        return null;
    }

    /**
     * Looks up the component descriptor for a slot index, selecting the wide or narrow layout.
     *
     * @param slotIndex slot identifier in [0, 65535)
     * @param widePanel true to read the wide layout
     * @return the wide or narrow SpriteData for the slot
     */
    public SpriteData getSlot(final int slotIndex, final boolean widePanel) {
        // Indices up to 65534 pass this check, so the chosen array must hold at least 65535
        // entries or indexing it throws.
        if (slotIndex < 0 || slotIndex >= 65535) throw new IndexOutOfBoundsException(GlConstants.appendInt("Obmedex responsive layout slot ", slotIndex));
        return widePanel ? this.wideSlots[slotIndex] : this.narrowSlots[slotIndex];
    }

    /** Defensive copy of the breakpoints. */
    public int[] getBreakpoints() {
        return (int[]) breakpoints.clone();
    }
}
