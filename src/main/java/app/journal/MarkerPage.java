/*
 * Parses one page of milestone entries from an RS-separated string into a holder of final fields
 * that mirror the header, plus one ActivityMilestone per record. parse first bounds the raw
 * length, then splits off the header and checks its numbers against each other and against
 * GameClient.getEntries. From those numbers it works out how many records this page must hold, and
 * validates and builds each one. Any broken rule, a malformed number included, yields null instead
 * of an exception. The three flags widen the grammar to the 8-field header and the 6-field refInfo
 * forms.
 */
package app.journal;

/**
 * One page of milestone entries parsed from a record-separated string.
 *
 * <p>Grammar, at most {@value #MAX_BYTES} characters:
 * {@code page|pages|total|label[|regionId|mode|selectedMin|selectedMax]RS(skill|level|objectId|text|text[|refInfo])}.
 * {@code regionId} is -1 for all regions and {@code mode} ranges from 0 to 3;
 * a selected level range requires mode 2. {@code refInfo} is either a plain
 * quantity, a quantity with a {@value #SPARSE_PREFIX} marker, or a coordinate
 * pair with a {@value #MERCHANT_PREFIX} marker. Parsing uses
 * {@code split(String, -1)} so any trailing RS is rejected.</p>
 */
public final class MarkerPage {
    /**
     * Entries per page; it is also the divisor that fixes pageCount and the cap of PAGE_SIZE + 1
     * lines.
     */
    static final int PAGE_SIZE = 24;
    static final int MAX_BYTES = 4096;
    private static final String SPARSE_PREFIX = "s:";
    private static final String MERCHANT_PREFIX = "m:";

    public final int page;
    public final int pageCount;
    public final int total;
    public final String label;
    public final int regionId;
    public final int mode;
    public final int selectedMin;
    public final int selectedMax;
    public final ActivityMilestone[] entries;

    public MarkerPage(int page, int pageCount, int total, String label,
                      int regionId, int mode, int selectedMin, int selectedMax,
                      ActivityMilestone[] entries) {
        this.page = page;
        this.pageCount = pageCount;
        this.total = total;
        this.label = label;
        this.regionId = regionId;
        this.mode = mode;
        this.selectedMin = selectedMin;
        this.selectedMax = selectedMax;
        this.entries = entries;
    }

    public static MarkerPage parse(String raw,
                                    boolean allowMerchantRefinfo,
                                    boolean allowHugeMerchantRefinfo,
                                    boolean allowLibraryScopeHeader) {
        if (raw == null || raw.length() > MAX_BYTES) return null;
        // lines[0] always exists because split returns at least one element.
        String[] lines = raw.split(String.valueOf((char) 30), -1);
        String[] header = lines[0].split("\\|", -1);
        // Only 4 header fields pass unless allowLibraryScopeHeader also permits exactly 8.
        if (header.length != 4 && (!allowLibraryScopeHeader || header.length != 8)) return null;
        // header[3] is the label, capped at 48 chars; the line cap bounds the loop before any
        // number is parsed.
        if (header[3].length() > 48 || lines.length > PAGE_SIZE + 1) return null;
        try {
            int page = Integer.parseInt(header[0]);
            int pages = Integer.parseInt(header[1]);
            int total = Integer.parseInt(header[2]);
            int regionId = header.length == 8 ? Integer.parseInt(header[4]) : -1;
            int mode = header.length == 8 ? Integer.parseInt(header[5]) : 0;
            int selectedMin = header.length == 8 ? Integer.parseInt(header[6]) : 0;
            int selectedMax = header.length == 8 ? Integer.parseInt(header[7]) : 0;
            // pages must equal total / PAGE_SIZE rounded up, with a floor of 1: total 50 gives (50
            // + 23) / 24 = 3 and total 0 gives 1. A selected range is any non-zero min or max, and
            // it then needs mode 2, a region, and 1 <= min <= max <= 99.
            if (page < 1 || page > pages || total < 0 || total > 65535
                    || (regionId != -1 && GameClient.getEntries(regionId).isEmpty())
                    || mode < 0 || mode > 3
                    || ((selectedMin != 0 || selectedMax != 0)
                        && (mode != 2 || regionId < 0
                            || selectedMin < 1 || selectedMax < selectedMin || selectedMax > 99))
                    || pages != Math.max(1, (total + PAGE_SIZE - 1) / PAGE_SIZE))
                return null;
            // Records on this page: total 50 on page 3 gives min(24, 50 - 48) = 2, so exactly 3
            // lines are required; total 0 on page 1 gives 0 records and a header-only string.
            int entryCount = Math.min(PAGE_SIZE, total - ((page - 1) * PAGE_SIZE));
            if (lines.length != entryCount + 1) return null;
            ActivityMilestone[] entries = new ActivityMilestone[entryCount];
            for (int i = 0; i < entryCount; i++) {
                String[] field = lines[i + 1].split("\\|", -1);
                if ((field.length != 5 && (!allowMerchantRefinfo || field.length != 6))
                        || field[3].isEmpty() || field[3].length() > 96
                        || field[4].isEmpty() || field[4].length() > 52) return null;
                int skill = Integer.parseInt(field[0]);
                int level = Integer.parseInt(field[1]);
                int object = Integer.parseInt(field[2]);
                // Skill -1 passes only with allowMerchantRefinfo and a positive object id; any
                // other skill must have entries. With a region set every skill must equal it, and
                // with a selected range every level must fall inside it.
                if ((skill == -1 ? !allowMerchantRefinfo || object <= 0 : GameClient.getEntries(skill).isEmpty())
                        || level < 1 || level > 255 || object < -1 || object >= 65535
                        || (regionId >= 0 && skill != regionId)
                        || (selectedMin > 0 && (level < selectedMin || level > selectedMax))) return null;
                // -1 and null mark each refInfo variant absent; at most one of qty, sparseQty and
                // merchant gets set.
                int qty = -1;
                int sparseQty = -1;
                GameSession merchant = null;
                if (field.length == 6) {
                    // An entry with an object id carries no refInfo.
                    if (object != -1) return null;
                    // The prefixed forms are recognised only with allowHugeMerchantRefinfo;
                    // without it such text reaches the plain quantity parse and fails as a number.
                    if (allowHugeMerchantRefinfo && field[5].startsWith(SPARSE_PREFIX)) {
                        sparseQty = Integer.parseInt(field[5].substring(SPARSE_PREFIX.length()));
                        // && binds tighter than ||, so this reads: skill is neither 5 nor 6, or
                        // the quantity lies outside 1..65534.
                        if (skill != 5 && skill != 6
                                || sparseQty <= 0 || sparseQty >= 65535) return null;
                    } else if (allowHugeMerchantRefinfo && field[5].startsWith(MERCHANT_PREFIX)) {
                        String[] xy = field[5].substring(MERCHANT_PREFIX.length()).split(":", -1);
                        if (skill != 16 || xy.length != 2) return null;
                        int x = Integer.parseInt(xy[0]);
                        int y = Integer.parseInt(xy[1]);
                        if (x <= 0 || x >= 4096 || y <= 0 || y >= 4096) return null;
                        // The session takes the entry's first text field and its level; x and y
                        // must each lie in 1..4095.
                        merchant = new GameSession(field[3], "", level, "", x, y);
                    } else {
                        qty = Integer.parseInt(field[5]);
                        if (qty < 0 || qty >= 65535) return null;
                    }
                }
                entries[i] = new ActivityMilestone(skill, level, object, qty, sparseQty,
                        field[3], field[4], merchant);
            }
            return new MarkerPage(page, pages, total, header[3], regionId, mode,
                    selectedMin, selectedMax, entries);
        } catch (NumberFormatException e) {
            // An unparseable integer anywhere, in the header, an entry or a refInfo, ends parsing
            // with null.
            return null;
        }
    }
}
