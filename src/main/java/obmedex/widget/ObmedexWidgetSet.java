/*
 * Holds a set of runtime widget definitions together with unmodifiable copies of the item and grid
 * lists, plus static tables of slot ids. Its static helpers check the shape of a synthesis intent,
 * pull the @lre@ label segment out of a text, test whether a slot is an inventory slot, and append
 * int triples to a list. The instance methods guard access to the widget array: getWidget checks
 * bounds, and checkRuntimeSlot checks that a slot holds a widget of the expected type.
 */
package obmedex.widget;

import app.passkey.GlConstants;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public final class ObmedexWidgetSet
{
    public static final int[] sizeTable = new int[] {639, 337, 42, 0, 0};
    public static final int[] kindTable = new int[] {0, 0, 0, 1, 2};
    public static final int[] itemSlotIds =
    {
        36995, 35099, 35182, 37303, 37305, 37307, 37315, 37511, 35078
    };
    /**
     * isInventorySlot scans this table. Its three ids are also the first three entries of
     * allSlotIds.
     */
    public static final int[] inventorySlotIds = new int[] {1151, 12855, 29999};
    public static final int[] allSlotIds =
    {
        1151, 12855, 29999, 12050, 1829, 1689
    };
    public static final int[] gridSlotIds = new int[] {35008, 35107, 35094};
    public static final int[] mixedSlotIds = new int[] {1644, 3213, 5385, 5292, 5063};
    /**
     * These two ids are the first two entries of mixedSlotIds.
     */
    public static final int[] multilineSlotIds = new int[] {1644, 3213};

    public boolean dirty;
    public final MutableItemDefinition[] widgets;
    public final List itemList;
    public final List gridList;
    /**
     * NaN marks these values as not yet set. NaN never equals itself, so a caller must test it
     * with Float.isNaN, not with ==.
     */
    public float offsetX = Float.NaN;
    public float offsetY = Float.NaN;
    public float scale = Float.NaN;

    static
    {
        Collections.unmodifiableList(Arrays.asList(new String[] {
            "FIELD.commonExtended: the serialized values are live; several specialized unknownCa/unknownCb/flag consumers still require individual oracle audits"
            , "FIELD.items: itemsVertical/itemWrap/itemCentered/itemUnknown/modelOffsetX/modelOffsetY/spriteTextures/modelOffsetX2/modelOffsetY2 lack a proven complete live mapping"
            , "FIELD.text: rectangleFlag/textFlagAb/textFlagAa/textFlagBx/opacityFloat/textContent2/draggable/clickable and four-color text semantics lack a proven complete live mapping"
            , "FIELD.grid: gridVertical/gridInvert/gridUnknown1/gridUnknown2 and type-11 child behavior lack a live OBMEDEX grid owner"
            , "FIELD.worldmap: worldmapZoom and type-13 color behavior lack a live owner"
            , "FIELD.multiline: type-14 textLines/font/color behavior requires continued consumer-level parity review"
        }));

        Collections.unmodifiableList(Arrays.asList(new String[] {
            "TYPE.2: isolated inventory payload is complete; live OBMEDEX layout, per-slot descriptor, model-offset, and action semantics are incomplete"
            , "TYPE.7: isolated item-text payload is complete; live OBMEDEX font/layout/item-text dispatch is incomplete"
            , "TYPE.8: isolated common payload is complete; live OBMEDEX type-8 dispatch has not been source-mapped"
            , "TYPE.11: live grid-container rendering/input remains an active consumer-level parity surface"
            , "TYPE.12: isolated common payload is complete; live OBMEDEX type-12 dispatch has not been source-mapped"
            , "TYPE.13: isolated world-map payload is complete; live world-map rendering/input dispatch is absent"
            , "TYPE.14: live multiline editing/rendering/input requires continued consumer-level parity review"
        }));

        Collections.emptyList();
    }

    public ObmedexWidgetSet(MutableItemDefinition[] widgets, ArrayList items, ArrayList grids)
    {
        this.widgets = widgets;
        // Copying before wrapping keeps later changes to the caller's lists from showing through,
        // and the wrapped lists reject modification. A null argument fails in the ArrayList
        // constructor.
        this.itemList = Collections.unmodifiableList(new ArrayList(items));
        this.gridList = Collections.unmodifiableList(new ArrayList(grids));
    }

    /**
     * Appends the three values in the order first, second, third, so the list grows by exactly
     * three boxed Integers.
     */
    public static void addTriple(ArrayList list, int first, int second, int third)
    {
        list.add(Integer.valueOf(first));
        list.add(Integer.valueOf(second));
        list.add(Integer.valueOf(third));
    }

    public static void checkShape(FieldIntent intent, int primary, int secondary, int tertiary)
    {
        // All three components must match exactly. The exception message names the intent kind
        // through GlConstants.getUiFlagName.
        if (intent.primary != primary || intent.secondary != secondary || intent.tertiary != tertiary)
        {
            throw new IllegalArgumentException("OBMEDEX synthesis intent shape mismatch for ".concat(GlConstants.getUiFlagName(intent.kind)));
        }
    }

    public static String extractLabel(String text, String name, ArrayList problems)
    {
        // "@lre@" contains no regex metacharacters, so it splits literally. Segment 1 is the text
        // between the first and second marker, or up to the end: "A@lre@B@lre@C" gives "B", and
        // "@lre@B" gives "B". split drops trailing empty strings, so "A@lre@" yields one segment
        // and counts as missing.
        String[] segments = text.split("@lre@");
        String label;

        if (segments.length < 2)
        {
            // The problem is recorded and null is returned instead of throwing, so a caller can
            // gather every bad name in one pass.
            problems.add(name + " has no @lre@ label segment");
            label = null;
        }
        else
        {
            label = segments[1];
        }

        return label;
    }

    public static boolean isInventorySlot(int slot)
    {
        boolean found = false;
        int[] slots = inventorySlotIds;
        int count = slots.length;
        int index = 0;

        while (true)
        {
            // Linear scan that stops at the first match. For example, 12855 matches at index 1 and
            // returns true, while any id outside the table returns false.
            if (index < count)
            {
                if (slot != slots[index])
                {
                    ++index;
                    continue;
                }

                found = true;
            }

            return found;
        }
    }

    public static void toIntArray(TreeSet values)
    {
        int[] array = new int[values.size()];
        int index = 0;

        int value;
        for (Iterator iterator = values.iterator(); iterator.hasNext(); array[index++] = value)
        {
            value = ((Integer) iterator.next()).intValue();
        }
    }

    public final MutableItemDefinition getWidget(int index)
    {
        // A null entry inside the bounds is returned as it is. Only an index outside 0..length-1
        // throws.
        if (index >= 0 && index < this.widgets.length)
        {
            return this.widgets[index];
        }

        throw new IndexOutOfBoundsException("OBMEDEX runtime widget slot: " + index);
    }

    public final void checkRuntimeSlot(int slot, int expectedType)
    {
        // This method checks no bounds, so an out-of-range slot fails here with
        // ArrayIndexOutOfBoundsException. The type compared is read from rotationX.
        MutableItemDefinition widget = this.widgets[slot];

        if (widget == null || widget.rotationX != expectedType)
        {
            throw new IllegalArgumentException("OBMEDEX merged runtime slot " + slot + " missing or type mismatch: expected=" + expectedType + ", actual=" + (widget == null ? "absent" : Integer.valueOf(widget.rotationX)));
        }
    }

}
