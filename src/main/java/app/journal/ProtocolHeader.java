/*
 * Parses and holds a pipe-separated header line made of a code, a timestamp, a start and end index
 * and seven counters. parse returns null for any line that fails a check or a number conversion,
 * so callers only receive headers whose fields passed every range rule. The constructor itself
 * checks nothing and keeps the counters array it is given.
 */
package app.journal;

public final class ProtocolHeader {

    public final int code;

    public final long timestamp;

    public final int startIndex;

    public final int endIndex;

    public final long[] counters;

    public ProtocolHeader(int code1, long timestamp1, int startIndex1, int endIndex1, long[] counters1) {
        code = code1;
        timestamp = timestamp1;
        startIndex = startIndex1;
        endIndex = endIndex1;
        counters = counters1;
    }

    // expects code|timestamp|start|end followed by seven non-negative counters
    public static ProtocolHeader parse(String line) {
        if (line == null || line.length() > 176) {
            return null;
        }
        // The -1 limit keeps trailing empty fields, so a line ending in a separator has an extra
        // part and fails the count of 11.
        String[] parts = line.split("\\|", -1);
        if (parts.length != 11) {
            return null;
        }
        try {
            int serverCode = Integer.parseInt(parts[0]);
            long timestamp = Long.parseLong(parts[1]);
            int firstIndex = Integer.parseInt(parts[2]);
            int lastIndex = Integer.parseInt(parts[3]);
            int clientMode = GameClient.mode;
            // Only these two codes are accepted; any other value rejects the line.
            boolean journalCode = (serverCode == 28000 || serverCode == 60500);
            if (!journalCode) {
                return null;
            }
            if (timestamp < 6L || timestamp > GameClient.maxTimestamp) {
                return null;
            }
            // Example: "28000|10|0|11|..." passes because 0 ≤ 0 ≤ 11 ≤ 10 + 1, while an end index
            // of 12 would fail.
            if (firstIndex < 0 || firstIndex > lastIndex || lastIndex > timestamp + 1L) {
                return null;
            }
            long[] counters = new long[7];
            for (int i = 0; i < counters.length; i++) {
                counters[i] = Long.parseLong(parts[i + 4]);
                if (counters[i] < 0L) {
                    return null;
                }
            }
            return new ProtocolHeader(serverCode, timestamp, firstIndex, lastIndex, counters);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
