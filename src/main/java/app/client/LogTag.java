/*
 * Value holder with three constructors: a log tag with a bracketed prefix and its lowest enabled
 * Android log level, a validated MFA resume token with a client version and id, and a plain tag,
 * version and payload.
 */
package app.client;

import android.util.Log;
import java.util.UUID;

public final class LogTag {
    public final String tag;
    public final Object payload;
    public final int version;

    public LogTag(String tag, String... parts) {
        int count = parts.length;
        String prefix;
        if (count == 0) {
            prefix = "";
        } else {
            // Parts are joined with commas inside brackets plus a trailing space, so ("a", "b")
            // becomes "[a,b] ".
            StringBuilder builder = new StringBuilder();
            builder.append('[');

            for(int i = 0; i < count; ++i) {
                String part = parts[i];
                if (builder.length() > 1) {
                    builder.append(",");
                }

                builder.append(part);
            }

            prefix = builder.append("] ").toString();
        }

        this.payload = prefix;
        this.tag = tag;
        int tagLength = tag.length();
        Object[] args = new Object[]{tag, 23};
        if (tagLength > 23) {
            throw new IllegalArgumentException(String.format("tag \"%s\" is longer than the %d character maximum", args));
        } else {
            // First log level enabled for the tag; 8 if none is.
            int level;
            for(level = 2; level <= 7 && !Log.isLoggable(this.tag, level); ++level) {
            }

            this.version = level;
        }
    }

    public LogTag(int version, String token, UUID id) {
        this.payload = id;
        // The token must be 32 to 256 characters long and the version must be positive; the token
        // is checked first, so a null token with version 0 reports the token error.
        if (token != null && token.length() >= 32 && token.length() <= 256) {
            if (version <= 0) {
                throw new IllegalArgumentException("invalid client version");
            } else {
                this.tag = token;
                this.version = version;
            }
        } else {
            throw new IllegalArgumentException("invalid MFA resume token");
        }
    }

    public LogTag(String tag, int version, String payload, String extra) {
        this.version = version;
        this.tag = tag;
        this.payload = payload;
    }
}
