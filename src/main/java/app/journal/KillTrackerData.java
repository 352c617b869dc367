/*
 * Parses a fixed-shape kill tracker response into an immutable record of header values and exactly
 * 22 BrotherEntry rows. parse checks every field and returns null at the first failure, so callers
 * never receive a partial result.
 */
package app.journal;

public final class KillTrackerData {
    public final int version;
    public final int size;
    public final int limit;
    public final boolean flagA;
    public final boolean flagB;
    public final BrotherEntry[] entries;

    public KillTrackerData(int version, int size, int limit, boolean flagA, boolean flagB, BrotherEntry[] entries) {
        this.version = version;
        this.size = size;
        this.limit = limit;
        this.flagA = flagA;
        this.flagB = flagB;
        this.entries = entries;
    }

    public static KillTrackerData parse(String response) {
        if (response == null || response.length() > 560) {
            return null;
        }

        // Records are split on U+001E with limit -1, so trailing empty records are kept and
        // counted: one header plus 22 entries makes 23.
        String[] lines = response.split("\u001e", -1);
        if (lines.length != 23) {
            return null;
        }

        String[] globalFields = lines[0].split("\\|", -1);
        // Header fields in order: version, entry total, size, limit, then two flags that must be
        // exactly "0" or "1".
        if (globalFields.length != 6 || !globalFields[4].matches("[01]") || !globalFields[5].matches("[01]")) {
            return null;
        }

        BrotherEntry[] parsed = new BrotherEntry[22];

        final int fieldVersion;
        final int fieldSize;
        final int fieldLimit;
        final int totalEntries;
        try {
            fieldVersion = Integer.parseInt(globalFields[0]);
            totalEntries = Integer.parseInt(globalFields[1]);
            fieldSize = Integer.parseInt(globalFields[2]);
            fieldLimit = Integer.parseInt(globalFields[3]);
        } catch (NumberFormatException error) {
            return null;
        }

        // Size and limit may be -1, the version must be positive and the total must be exactly 22.
        if (fieldVersion <= 0 || totalEntries != 22 || fieldSize < -1 || fieldLimit < -1) {
            return null;
        }

        for (int i = 0; i < 22; i++) {
            String[] fields = lines[i + 1].split("\\|", -1);
            if (fields.length != 4) {
                return null;
            }

            final int index;
            final int kills;
            final int capTotal;
            final int capPoints;
            try {
                index = Integer.parseInt(fields[0]);
                kills = Integer.parseInt(fields[1]);
                capTotal = Integer.parseInt(fields[2]);
                capPoints = Integer.parseInt(fields[3]);
            } catch (NumberFormatException error) {
                return null;
            }

            // Each row must carry its own position, kills 1 to 126, a cap of exactly 99 and points
            // 0 to 13034432, with points zero exactly when kills reach the cap: kills 99 with 0
            // points passes, kills 50 with 0 points fails.
            if (index != i || kills < 1 || kills > 126 || capTotal != 99 || capPoints < 0 || capPoints > 13034432 || (kills >= capTotal) != (capPoints == 0)) {
                return null;
            }

            parsed[i] = new BrotherEntry(index, kills, capTotal, capPoints);
        }

        return new KillTrackerData(fieldVersion, fieldSize, fieldLimit, "1".equals(globalFields[4]), "1".equals(globalFields[5]), parsed);
    }
}
