/*
 * Formats and stores item description text. The static helpers append one signed stat line to a
 * builder, using a green tag for positive values, or read per-character tables in CaptureState.
 * The instance maps hold description strings keyed by integer id. putSentence stores text with
 * closing punctuation added, and copyDescription reuses one id's text under another id.
 */
package harvest;

import java.util.HashMap;
import java.util.Locale;

public final class ShardFuture {

    public ShardFuture() {
        descriptions = new HashMap<>();
        notes = new HashMap<>();
    }

    public static void appendDoubleStat(StringBuilder description, String name, double value, String prefix) {
        // Values within 1e-6 of zero add nothing, not even the name.
        if (Math.abs(value) < 1.0E-6D)
            return;

        description.append(name).append(": ");

        if (value > 0.0D)
            description.append("@gre@+");
        else
            description.append("@wre@");

        // Whole values print without decimals. Other values are formatted to two places, then
        // trailing zeros and a bare dot are cut, so 1.5 gives "1.50" and then "1.5".
        if (value == Math.rint(value)) {
            description.append(Long.toString(Math.round(value)));
        } else {
            String s = String.format(Locale.ROOT, "%.2f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
            description.append(s);
        }

        description.append(prefix).append('\n');
    }

    public static void appendIntStat(int value, String name, StringBuilder description) {
        if (value == 0) {
            return;
        }
        description.append(name).append(": ");
        if (value > 0) {
            description.append("@gre@+");
        } else {
            description.append("@wre@");
        }
        description.append(value);
        description.append('\n');
    }

    public static boolean isPrintable(int cp) {
        // Code points outside 0 to 65023 return false without reading the table.
        return cp >= 0 && cp < 65024 && CaptureState.printable[cp];
    }

    public static int getCharFlag(int cp) {
        // Code points outside the table's range get flag 0.
        return cp >= 0 && cp < CaptureState.charFlags.length
                ? CaptureState.charFlags[cp]
                : 0;
    }

    public final HashMap shortNames = new HashMap();
    public final HashMap examineTexts = new HashMap();
    public HashMap descriptions, notes;
    public long[] timestamps = new long[0];
    public int[] counts = new int[0];
    public boolean loaded;

    public boolean ready = false;

    public final void copyDescription(int newId, int suffixId) {
        String current = (String) descriptions.get(suffixId);
        // If the source id is missing, an error is logged and the map is left unchanged.
        if (current == null) {
            System.err.println("[ItemDescriptionHandler]: error copying " + newId + " from " + suffixId);
            return;
        }
        descriptions.put(newId, current);
    }

    public final void putSentence(String txt, int i) {
        // Terminate the text with a period unless it already ends in punctuation
        if (!(
                txt.endsWith(".")
                        || txt.endsWith("!")
                        || txt.endsWith("?")
                        || txt.endsWith("^")
        ))
            txt += ".";
        descriptions.put(i, txt);
    }
}
