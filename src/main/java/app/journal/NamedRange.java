/*
 * Holds an id, an offset, a level range and a label, built from a pipe-separated line by parse,
 * which returns null rather than throwing on bad input.
 */
package app.journal;

public final class NamedRange {

    public final int id;

    public final int offset;

    public final int minLevel;

    public final int maxLevel;

    public final String label;

    public NamedRange(int id, int offset, int minLevel, int maxLevel, String label) {
        this.id = id;
        this.offset = offset;
        this.minLevel = minLevel;
        this.maxLevel = maxLevel;
        this.label = label;
    }

    // expects id|offset|min|max|label
    public static NamedRange parse(String line) {
        if (line == null || line.length() > 132) {
            return null;
        }
        String[] parts = line.split("\\|", -1);
        if (parts.length != 5) {
            return null;
        }
        String name = parts[4];
        // The label must not be blank, must be at most 96 characters and may not contain any
        // character that CharFilter(3) matches.
        if (name.trim().isEmpty() || name.length() > 96 || name.chars().anyMatch(new CharFilter(3))) {
            return null;
        }
        try {
            int id = Integer.parseInt(parts[0]);
            int offset = Integer.parseInt(parts[1]);
            int minValue = Integer.parseInt(parts[2]);
            int maxValue = Integer.parseInt(parts[3]);
            // Example: "5|0|1|10|North" is accepted, while an offset of 65535, a minimum above the
            // maximum or a maximum of 0 each yield null.
            if (id <= 0 || offset < 0 || offset >= 65535 || minValue < 0 || maxValue <= 0 || minValue > maxValue || maxValue > 65535) {
                return null;
            }
            return new NamedRange(id, offset, minValue, maxValue, name);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
