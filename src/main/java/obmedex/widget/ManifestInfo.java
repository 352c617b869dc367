/*
 * Holds a manifest's entry map, byte count and SHA-256 text; SpriteBindings writes the last two
 * into its state report.
 */
package obmedex.widget;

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
