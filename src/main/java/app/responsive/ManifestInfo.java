/*
 * An immutable holder for a parsed manifest's entry map, byte count and SHA-256 text.
 * SpriteBindings copies the count and hash into its report.
 */
package app.responsive;

import java.util.Map;

public final class ManifestInfo {
    public final Map entries;
    public final int byteCount;
    public final String sha256;

    public ManifestInfo(Map entries, int byteCount, String sha256) {
        this.entries = entries;
        this.byteCount = byteCount;
        this.sha256 = sha256;
    }
}
