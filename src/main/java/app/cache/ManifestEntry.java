/*
 * Parses one manifest object from JSON into validated fields: kind, content hash, byte sizes,
 * optional decoded and legacy hashes, and a list of dependency strings. Whether an "encoded_bytes"
 * field exists decides which size field is read and whether a decoded hash is required.
 * estimateSize builds a byte estimate from the dependency strings.
 */
package app.cache;

import androidx.fragment.app.M_2;
import app.buffer.JsonNode;
import app.passkey.StringCodes;
import java.io.IOException;

public final class ManifestEntry {
    public final String kind;
    public final boolean hasEncodedBytes;
    public final String sha256;
    public final int compressedBytes;
    public final int decodedBytes;
    public final String decodedSha256;
    public final String legacySha256;
    public final int legacyCompressedBytes;
    public final String[] dependencies;

    public ManifestEntry(JsonNode jsonNode) throws IOException {
        this.kind = jsonNode.stringField("kind");
        CacheManager.requireValid(this.kind.equals("inventory") || this.kind.equals("region") || this.kind.equals("model") || this.kind.equals("texture"));
        this.hasEncodedBytes = jsonNode.field("encoded_bytes") != null;
        this.sha256 = jsonNode.stringField("sha256");
        // With encoded_bytes present, that value is used and compressed_bytes is not read. Without
        // it, compressed_bytes is used and the decoded and legacy hashes stay null.
        this.compressedBytes = jsonNode.intField(this.hasEncodedBytes ? "encoded_bytes" : "compressed_bytes");
        this.decodedBytes = jsonNode.intField("decoded_bytes");
        this.decodedSha256 = this.hasEncodedBytes ? jsonNode.stringField("decoded_sha256") : null;
        this.legacySha256 = this.hasEncodedBytes ? jsonNode.stringFieldOr("legacy_sha256", null) : null;
        // The legacy size is read only when a legacy hash is present, and is 0 otherwise.
        this.legacyCompressedBytes = this.legacySha256 == null ? 0 : jsonNode.intField("legacy_compressed_bytes");
        // Encoded entries need at least 13 bytes and a decoded hash of 64 lowercase hex digits.
        CacheManager.requireValid(!this.hasEncodedBytes || this.compressedBytes >= 13 && this.decodedSha256.matches("[0-9a-f]{64}"));
        CacheManager.requireValid(this.legacySha256 == null || this.legacySha256.matches("[0-9a-f]{64}") && this.legacyCompressedBytes > 0 && this.legacyCompressedBytes <= 0x1000000);
        // The main hash must be 64 lowercase hex digits, the stored size 1 byte to 16 MiB, and the
        // decoded size 1 byte to 8 MiB.
        CacheManager.requireValid(this.sha256.matches("[0-9a-f]{64}") && this.compressedBytes > 0 && this.compressedBytes <= 0x1000000 && this.decodedBytes > 0 && this.decodedBytes <= 0x800000);
        // Textures must decode to exactly 0x15554 bytes.
        CacheManager.requireValid(!this.kind.equals("texture") || this.decodedBytes == 0x15554);
        JsonNode dependencyNode = jsonNode.field("dependencies");
        String[] stringArray;
        if (dependencyNode == null) {
            stringArray = new String[]{};
        } else {
            // A present dependencies field must be an array; an absent one yields an empty list.
            if (dependencyNode.type != 2) {
                throw new IllegalStateException("Value is not an array: ".concat(StringCodes.getJsonTypeName(dependencyNode.type)));
            }
            stringArray = new String[dependencyNode.size];
            int n = 0;
            for (JsonNode child = dependencyNode.child; child != null; child = child.next) {
                String value;
                // type ordinals: 2 string, 3 double, 4 long, 5 boolean, 6 null
                switch (M_2.d(child.type)) {
                    case 2:
                        value = child.stringValue;
                        break;
                    case 3:
                        value = child.stringValue;
                        if (value == null) {
                            value = Double.toString(child.doubleValue);
                        }
                        break;
                    case 4:
                        value = child.stringValue;
                        if (value == null) {
                            value = Long.toString(child.longValue);
                        }
                        break;
                    case 5:
                        // Booleans become "true" or "false" depending on whether longValue is
                        // nonzero.
                        value = child.longValue != 0L ? "true" : "false";
                        break;
                    case 6:
                        value = null;
                        break;
                    default:
                        throw new IllegalStateException("Value cannot be converted to string: ".concat(StringCodes.getJsonTypeName(child.type)));
                }
                stringArray[n] = value;
                ++n;
            }
        }
        this.dependencies = stringArray;
        // At most 4096 dependencies are allowed, each in the same group/number form that index
        // parsing checks, such as "0/5" or "2/10".
        CacheManager.requireValid(this.dependencies.length <= 4096);
        for (String string : this.dependencies) {
            CacheManager.requireValid(string.matches("[01245]/(0|[1-9][0-9]{0,8})"));
        }
    }

    /**
     * The estimate is 256 bytes plus, per dependency, 48 bytes and two bytes per character: "2/10"
     * and "0/5" give 256 + 56 + 54 = 366.
     */
    public long estimateSize() {
        long l = 256L;
        for (String string : this.dependencies) {
            l += 48L + (long)string.length() * 2L;
        }
        return l;
    }
}
