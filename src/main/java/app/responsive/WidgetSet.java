/*
 * Holds one set of runtime widget slots, read through widgetAt and checkSlotType, together with
 * fixed snapshots of two intent lists. It also has scale and zoom values that start as NaN, a
 * ready flag, and type-ID tables. Static helpers work on their arguments alone. They pack flat
 * integer triples, check a field group's dimensions, pull a label out of a marked string and test
 * membership in the inventory table. Failures either throw or add a message to a caller-supplied
 * error list, depending on the helper.
 */
package app.responsive;

import app.base.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public final class WidgetSet {
    /**
     * The first three values here are exactly INVENTORY_TYPE_IDS, but isInventorySlot only
     * consults the inventory table.
     */
    public static final int[] ALL_TYPE_IDS = {1151, 12855, 29999, 12050, 1829, 1689};
    public static final int[] INVENTORY_TYPE_IDS = {1151, 12855, 29999};
    public static final int[] ITEM_TYPE_IDS = {36995, 35099, 35182, 37303, 37305, 37307, 37315, 37511, 35078};
    public static final int[] GRID_TYPE_IDS = {35008, 35107, 35094};
    public static final int[] MULTILINE_TYPE_IDS = {1644, 3213, 5385, 5292, 5063};
    /**
     * These are the first two entries of MULTILINE_TYPE_IDS.
     */
    public static final int[] PAIR_TYPE_IDS = {1644, 3213};
    public static final int[] COUNT_TABLE = {639, 337, 42, 0, 0};
    public static final int[] KIND_TABLE = {0, 0, 0, 1, 2};
    /**
     * The array is stored by reference, so later writes through the caller's array show up here.
     * Slots may be null, which checkSlotType reports as absent.
     */
    public final SpriteState[] widgets;
    public final List intents;
    public final List textIntents;
    /**
     * NaN compares unequal to everything, itself included, so a test for whether these have been
     * assigned needs Float.isNaN rather than ==.
     */
    public float scaleX = Float.NaN;
    public float scaleY = Float.NaN;
    public float zoom = Float.NaN;
    public boolean ready;

    public WidgetSet(SpriteState[] widgets, ArrayList intents, ArrayList textIntents) {
        this.widgets = widgets;
        // The list is copied before wrapping, so later changes to the constructor argument are not
        // seen here, and add or remove on the result throws UnsupportedOperationException.
        this.intents = Collections.unmodifiableList(new ArrayList(intents));
        this.textIntents = Collections.unmodifiableList(new ArrayList(textIntents));
    }

    public static void toIntArray(TreeSet values) {
        int[] copy = new int[values.size()];
        Iterator itr = values.iterator();

        for (int i = 0; i < copy.length; ++i) {
            copy[i] = (Integer) itr.next();
        }

    }

    /**
     * Values go in the fixed order keyModel, x, y, so readers must walk the flat list in strides
     * of three. For example, addTriple(out, 5, 10, 20) on an empty list fills indices 0, 1 and 2
     * with 5, 10 and 20.
     */
    public static void addTriple(ArrayList output, int keyModel, int x, int y) {
        output.add(Integer.valueOf(keyModel));
        output.add(Integer.valueOf(x));
        output.add(Integer.valueOf(y));
    }

    /**
     * All three dimensions must match exactly; the first mismatch rejects the group, and the
     * message names it through StringUtil.describe.
     */
    public static void checkShape(FieldGroup group, int width, int height, int depth) {
        if (group.width != width || group.height != height || group.depth != depth) {
            throw new IllegalArgumentException("OBMEDEX synthesis intent shape mismatch for ".concat(StringUtil.describe(group.groupId)));
        }
    }

    /**
     * Only the segment after the first marker is returned, so "a@lre@b@lre@c" gives "b". Because
     * split drops trailing empty strings, "a@lre@" yields a single part and is reported as
     * missing. In that case the error is added to the list and null is returned instead of
     * throwing.
     */
    public static String parseLabel(String value, String fieldName, ArrayList errors) {
        String[] parts = value.split("@lre@");
        if (parts.length < 2) {
            errors.add(fieldName + " has no @lre@ label segment");
            return null;
        } else {
            return parts[1];
        }
    }

    /**
     * Linear scan over the three inventory IDs; any type outside that table, negatives included,
     * gives false.
     */
    public static boolean isInventorySlot(int type) {
        int[] types = INVENTORY_TYPE_IDS;
        int length = types.length;

        for (int i = 0; i < length; ++i) {
            int candidate = types[i];
            if (type == candidate) {
                return true;
            }
        }

        return false;
    }

    /**
     * Both bounds are checked, so -1 or widgets.length throws with the offending index in the
     * message. A slot inside the range may still be null.
     */
    public final SpriteState widgetAt(int modelModulo) {
        if (modelModulo >= 0 && modelModulo < widgets.length) {
            return widgets[modelModulo];
        } else {
            throw new IndexOutOfBoundsException(StringUtil.concatInt("OBMEDEX runtime widget slot: ", modelModulo));
        }
    }

    /**
     * Unlike widgetAt, the index is not range-checked here, so a bad idx surfaces as
     * ArrayIndexOutOfBoundsException. A null slot or a differing anchorY throws
     * IllegalArgumentException whose message shows the expected value and either "absent" or the
     * actual one.
     */
    public final void checkSlotType(int idx, int expectedType) {
        SpriteState expected = widgets[idx];
        if (expected == null || expected.anchorY != expectedType) {
            throw new IllegalArgumentException(StringUtil.builderOf(idx, expectedType, "OBMEDEX merged runtime slot ",
                    " missing or type mismatch: expected=", ", actual=")
                    .append(expected == null ? "absent" : expected.anchorY).toString());
        }
    }

    static {
        // Known mapping gaps; built at class load but not retained.
        Collections.unmodifiableList(Arrays.asList(
                "FIELD.commonExtended: the serialized values are live; several specialized unknownCa/unknownCb/flag consumers still require individual oracle audits",
                "FIELD.items: itemsVertical/itemWrap/itemCentered/itemUnknown/modelOffsetX/modelOffsetY/spriteTextures/modelOffsetX2/modelOffsetY2 lack a proven complete live mapping",
                "FIELD.text: rectangleFlag/textFlagAb/textFlagAa/textFlagBx/opacityFloat/textContent2/draggable/clickable and four-color text semantics lack a proven complete live mapping",
                "FIELD.grid: gridVertical/gridInvert/gridUnknown1/gridUnknown2 and type-11 child behavior lack a live OBMEDEX grid owner",
                "FIELD.worldmap: worldmapZoom and type-13 color behavior lack a live owner",
                "FIELD.multiline: type-14 textLines/font/color behavior requires continued consumer-level parity review"));
        Collections.unmodifiableList(Arrays.asList(
                "TYPE.2: isolated inventory payload is complete; live OBMEDEX layout, per-slot descriptor, model-offset, and action semantics are incomplete",
                "TYPE.7: isolated item-text payload is complete; live OBMEDEX font/layout/item-text dispatch is incomplete",
                "TYPE.8: isolated common payload is complete; live OBMEDEX type-8 dispatch has not been source-mapped",
                "TYPE.11: live grid-container rendering/input remains an active consumer-level parity surface",
                "TYPE.12: isolated common payload is complete; live OBMEDEX type-12 dispatch has not been source-mapped",
                "TYPE.13: isolated world-map payload is complete; live world-map rendering/input dispatch is absent",
                "TYPE.14: live multiline editing/rendering/input requires continued consumer-level parity review"));
        Collections.emptyList();
    }
}
