/*
 * Parses a run-record entry from split text fields, checks it, and shows it in a record panel
 * through FaceTransformer. parse validates the category, mode and the five times; showRecords
 * picks row labels and values by category, and formatDuration turns milliseconds into clock text,
 * with zero meaning no time recorded.
 */
package app.journal;

import java.util.Locale;

public final class RunRecord {
    public final AreaManager category;
    public final int mode;
    public final long bestTime;
    public final long lastTime;
    public final long entryTime;
    public final long normalTime;
    public final long expertTime;

    public RunRecord(AreaManager category, int mode, long bestTime, long lastTime,
                     long entryTime, long normalTime, long expertTime) {
        this.category = category;
        this.mode = mode;
        this.bestTime = bestTime;
        this.lastTime = lastTime;
        this.entryTime = entryTime;
        this.normalTime = normalTime;
        this.expertTime = expertTime;
    }

    public static String formatTime(long timeMs) {
        return formatDuration(timeMs);
    }

    /**
     * The row set depends on the category: RAID shows four difficulty times, positive trailTier
     * shows best and last trail, TRACKED_RUN shows best and last run, and the rest show only the
     * best time.
     */
    public final void showRecords(Widget[] widgets) {
        AreaManager category = this.category;
        // mode 0 = still loading, 1 = available, 2 = unavailable
        if (mode != 1) {
            FaceTransformer.showRecordPanel(
                    widgets,
                    category.displayName,
                    mode == 0
                            ? "Checking your saved run records..."
                            : "Run records are currently unavailable.",
                    new String[0],
                    new String[0],
                    category.trailTier
            );
            return;
        }
        long bestTime = this.bestTime;
        String message;
        String[] rowNames;
        String[] rowValues;
        if (category == AreaManager.RAID) {
            rowNames = new String[]{"Best full run", "Entry mode", "Normal mode", "Expert mode"};
            rowValues = new String[]{
                    formatTime(bestTime),
                    formatTime(entryTime),
                    formatTime(normalTime),
                    formatTime(expertTime)
            };
            message = "Each difficulty shows its fastest full raid.";
        } else if (category.trailTier > 0) {
            rowNames = new String[]{"Best full trail", "Last full trail"};
            rowValues = new String[]{formatTime(bestTime), formatTime(lastTime)};
            message = "New trails are timed from first read to final step. Offline time counts.";
        } else {
            if (category == AreaManager.TRACKED_RUN) {
                rowNames = new String[]{"Best full run", "Last full run"};
                rowValues = new String[]{formatTime(bestTime), formatTime(lastTime)};
            } else {
                rowNames = new String[]{"Best full run"};
                rowValues = new String[]{formatTime(bestTime)};
            }
            message = "Times cover the entire run.";
        }
        FaceTransformer.showRecordPanel(widgets, category.displayName, message, rowNames, rowValues, category.trailTier);
    }

    public static RunRecord parse(int offset, String[] values) {
        // The entry must have exactly seven fields from offset: category, mode and five times; a
        // non-numeric category or mode makes Integer.parseInt throw instead of returning null.
        if (values.length != offset + 7) {
            return null;
        }
        int categoryIndex = Integer.parseInt(values[offset]);
        int mode = Integer.parseInt(values[offset + 1]);
        AreaManager[] categories = AreaManager.values();
        // The category number is 1-based, so 1 selects the first AreaManager constant.
        if (categoryIndex < 1 || categoryIndex > categories.length
                || mode < 0 || mode > 2) {
            return null;
        }
        AreaManager category = categories[categoryIndex - 1];
        long[] times = new long[5];
        for (int index = 0; index < times.length; index++) {
            String value = values[offset + 2 + index];
            // Each time must be 1 to 19 digits; a 19-digit value above Long.MAX_VALUE still
            // matches and makes parseLong throw.
            if (!value.matches("[0-9]{1,19}")) {
                return null;
            }
            times[index] = Long.parseLong(value);
            // only available records may carry times
            if (mode != 1 && times[index] != 0L) {
                return null;
            }
        }
        // Because && binds tighter than ||, this rejects a last time for non-TRACKED_RUN
        // categories with non-positive trailTier, and any entry, normal or expert time outside RAID.
        if (category != AreaManager.TRACKED_RUN && category.trailTier <= 0 && times[1] != 0L
                || category != AreaManager.RAID && (times[2] != 0L || times[3] != 0L || times[4] != 0L)) {
            return null;
        }
        return new RunRecord(category, mode, times[0], times[1], times[2], times[3], times[4]);
    }

    public static String formatDuration(long timeMs) {
        if (timeMs == 0L) {
            return "No time recorded";
        }
        // Milliseconds are kept separately as timeMs % 1000; 3_725_042 gives 3725 seconds and
        // "1:02:05.042", while 65_007 gives "1:05.007".
        long totalSeconds = timeMs / 1000L;
        if (totalSeconds >= 3600L) {
            return String.format(
                    Locale.ROOT,
                    "%d:%02d:%02d.%03d",
                    totalSeconds / 3600L,
                    totalSeconds / 60L % 60L,
                    totalSeconds % 60L,
                    timeMs % 1000L
            );
        }
        return String.format(
                Locale.ROOT,
                "%d:%02d.%03d",
                totalSeconds / 60L,
                totalSeconds % 60L,
                timeMs % 1000L
        );
    }
}
