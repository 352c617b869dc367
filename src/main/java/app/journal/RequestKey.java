/*
 * Identifies a request by cache definition, position, code and level, stamping creation time from
 * System.nanoTime.
 */
package app.journal;

public final class RequestKey {
    public final ComponentDef cache;
    public final int plane;
    public final int posX;
    public final int code;
    public final int level;
    public final long createdAt = System.nanoTime();
    public boolean valid;
    public RequestKey(final ComponentDef cache, final int plane, final int posX, final int code, final int level) {
        this.cache = cache;
        this.plane = plane;
        this.posX = posX;
        this.code = code;
        this.level = level;
    }
    public final String buildKey() {
        // Fields are joined with |; code 801 uses only the code, so cache id 5 gives "5|801",
        // otherwise "5|level|posX|code".
        return cache.id + (code == 801 ? "|" + code : "|" + level + "|" + posX + "|" + code);
    }
}
