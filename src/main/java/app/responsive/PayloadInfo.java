/*
 * Immutable description of one encoded payload: its name, dimensions, compression flag, generation
 * and hash fields, plus a private copy of its bytes. The label is derived from the name, and the
 * encoded length from the copy. toString shows either just the label with a suppressed marker or a
 * full field summary.
 */
package app.responsive;

import app.base.DeviceKeyUtil;
import app.base.StringUtil;

public final class PayloadInfo {
    public final String name;
    public final String versionLabel;
    public final int kind;
    public final int level;
    public final int width;
    public final int height;
    public final int gzip;
    public final int encodedLength;
    public final String generation;
    public final String jsonName;
    public final String expectedHash;
    public final boolean hashVerified;
    public final boolean suppressed;
    public final byte[] payload;

    public PayloadInfo(String name, int kind, int level, int width, int height, int gzip, byte[] payload, String generation, String jsonName, String sidecarSha256, boolean suppressed) {
        this.name = name;
        this.versionLabel = "20/".concat(name);
        this.kind = kind;
        this.level = level;
        this.width = width;
        this.height = height;
        this.gzip = gzip;
        // Cloning keeps later changes to the caller's array from altering this object. A null
        // payload stays null, and its encoded length is recorded as 0.
        this.payload = payload == null ? null : payload.clone();
        this.encodedLength = this.payload == null ? 0 : this.payload.length;
        this.generation = generation;
        this.jsonName = jsonName;
        this.expectedHash = sidecarSha256;
        this.hashVerified = sidecarSha256 != null && sidecarSha256.equals(jsonName);
        this.suppressed = suppressed;
    }

    @Override
    public final String toString() {
        // A suppressed payload prints only its label, so a name of "foo" gives
        // "20/foo{suppressed}", and no other field appears.
        if (suppressed) {
            return StringUtil.concat(versionLabel, "{suppressed}");
        } else {
            StringBuilder builder = StringUtil.builderOf(versionLabel, "{").append(DeviceKeyUtil.describeSource(kind)).append(',')
                    .append(StringUtil.describeLevel(level)).append(',').append(width).append('x').append(height).append(",gzip=").append(gzip).append(",encoded=")
                    .append(encodedLength).append(",generation=").append(generation).append(",hashVerified=").append(hashVerified).append('}');
            return builder.toString();
        }
    }
}
