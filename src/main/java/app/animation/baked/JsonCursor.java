/*
 * Wraps a single payload whose type depends on the constructor used, with kind recording which
 * one. Over a byte array, the reader methods share and advance pos as one forward-only cursor and
 * pass every validity check to GenerationCache.require; each reader casts data to byte[], so it
 * works only on a cursor built from a byte array. Over a MapRegion, accept runs with a worker's
 * ThreadContext, rebuilds the region's mesh from the current client map settings, and hands it
 * over under the map's regions lock, releasing it if the hand-over is refused.
 */
package app.animation.baked;

import app.journal.GameClient;
import app.cache.GenerationCache;
import resource.Resource;
import app.util.Assertions;
import com.alrevia.obmedex.client.render.terrain.EventBus;
import world.map.MapRegion;
import world.map.WorldMap;
import app.worldmap.ContextConsumer;
import app.worldmap.ThreadContext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Holds one of several payloads, selected by {@link #kind}.
 *
 * <p>Over a byte array it is a cursor for the strict ASCII JSON subset used by generation
 * documents and rejects malformed constructs; over a {@link MapRegion} it rebuilds that
 * region's mesh.
 */
public final class JsonCursor implements ContextConsumer {
    /**
     * Payload selector set by each constructor; within this class only toString branches on it.
     */
    public final int kind;
    /**
     * Offset of the next unread byte for a byte-array cursor; for a MapRegion cursor it is the
     * build token passed to commit and onBuildFailed.
     */
    public int pos;
    public Object data;

    public JsonCursor(Resource data, int pos) {
        kind = 3;
        Assertions.checkNotNull(data);
        this.data = data;
        this.pos = pos;
    }

    public JsonCursor(String data, int pos) {
        kind = 0;
        this.pos = pos;
        this.data = data;
    }

    public JsonCursor(int pos, MapRegion data) {
        kind = 1;
        this.data = data;
        this.pos = pos;
    }

    public JsonCursor(int kind) {
        this.kind = kind;
        // For kind 5 the cursor starts past the single null element of a one-element list, so pos
        // equals the list size.
        if (kind == 5) {
            pos = 1;
            data = Collections.singletonList(null);
        }
    }

    public JsonCursor(ArrayList data) {
        kind = 5;
        pos = 0;
        this.data = data;
    }

    public JsonCursor(byte[] data) {
        kind = 4;
        this.data = data;
    }

    /**
     * Reads a quoted run of 64 hex digits and stores the 32 decoded bytes into v starting at index
     * len, high nibble first; for example the digit pair 0a becomes v[len] = 0x0a.
     */
    public void readHex(int len, byte[] v) throws IOException {
        expect('"');
        byte[] bytes = (byte[]) data;
        for (int i = 0; i < 32; i++) {
            GenerationCache.require(pos + 1 < bytes.length);
            int hi = GenerationCache.hexDigit(bytes[pos++] & 0xff);
            int lo = GenerationCache.hexDigit(bytes[pos++] & 0xff);
            GenerationCache.require(hi >= 0 && lo >= 0);
            v[len + i] = (byte) ((hi << 4) | lo);
        }
        expect('"');
    }

    @Override
    public void accept(ThreadContext state) {
        MapRegion region = (MapRegion) data;
        // Captured before building so the same token reaches either commit or onBuildFailed.
        int token = pos;
        GenerationCache built = null;
        try {
            // The region is skipped if the map no longer treats it as current; the check is
            // repeated after prepare so a region superseded meanwhile is not built.
            if (!region.map.isCurrent(region)) {
                return;
            }
            // The detail setting is clamped to 0..3, so for example 5 builds at level 3 and -1 at
            // level 0.
            int detail = Math.max(0, Math.min(3, GameClient.mapDetailLevel));
            boolean smoothing = GameClient.mapSmoothing;
            boolean shading = GameClient.mapShading;
            state.reset();
            region.prepare(state, false);
            if (!region.map.isCurrent(region)) {
                return;
            }
            built = region.buildMesh(state, detail, smoothing, shading);
            WorldMap map = region.map;
            boolean accepted = false;
            // Only hand the result over while the region is still the registered one.
            synchronized (map.regions) {
                // The hand-over needs the map to be active, this exact region object to still be
                // stored under its key, and commit itself to return true.
                if (map.active && map.regions.get(region.key) == region && region.commit(built, token)) {
                    accepted = true;
                }
            }
            // A refused mesh is released here because no region took it.
            if (!accepted) {
                EventBus.release(built);
                built.contents = null;
            }
        } catch (Exception e) {
            if (built != null) {
                EventBus.release(built);
                built.contents = null;
            }
            region.map.onBuildFailed(token, region);
            System.err.println("[WorldMap] chunk build failed region=" + region.regionX + "/" + region.regionY + ": " + e);
            e.printStackTrace();
        }
    }

    public void expect(char token) throws IOException {
        GenerationCache.require(consume(token));
    }

    /**
     * Reads an unsigned decimal with no sign, fraction or exponent. At least one digit is
     * required, a leading zero is allowed only for the lone digit 0, and the value is checked
     * against Integer.MAX_VALUE after each digit, so "2147483647" passes while "2147483648" and
     * "012" are rejected.
     */
    public int readInt() throws IOException {
        skipWhitespace();
        byte[] bytes = (byte[]) data;
        int start = pos;
        long value = 0;
        while (pos < bytes.length && bytes[pos] >= '0' && bytes[pos] <= '9') {
            pos++;
            value = value * 10 + (bytes[pos - 1] - '0');
            GenerationCache.require(value <= Integer.MAX_VALUE);
        }
        GenerationCache.require(pos > start && (pos - start == 1 || bytes[start] != '0'));
        return (int) value;
    }

    public void skipWhitespace() {
        byte[] bytes = (byte[]) data;
        while (pos < bytes.length
                && (bytes[pos] == ' '
                        || bytes[pos] == '\n'
                        || bytes[pos] == '\r'
                        || bytes[pos] == '\t')) {
            pos++;
        }
    }

    /**
     * Reads a quoted string. Without escapes, the bytes between the quotes, each at least 0x20,
     * are decoded as UTF-8 in one piece; at the first backslash the scanned prefix is decoded and
     * the rest is read byte by byte, where plain bytes must be printable ASCII and only the
     * standard JSON escapes are accepted.
     */
    public String readString() throws IOException {
        expect('"');
        byte[] bytes = (byte[]) data;
        int fast = pos;
        while (pos < bytes.length && bytes[pos] != '"' && bytes[pos] != '\\') {
            GenerationCache.require((bytes[pos] & 0xff) >= 0x20);
            pos++;
        }
        GenerationCache.require(pos < bytes.length);
        if (bytes[pos] == '"') {
            String value = pos == fast
                    ? ""
                    : new String(bytes, fast, pos - fast, StandardCharsets.UTF_8);
            pos++;
            return value;
        }
        StringBuilder out = new StringBuilder(new String(bytes, fast, pos - fast, StandardCharsets.UTF_8));
        while (true) {
            if (pos >= bytes.length) {
                throw new IOException("incomplete generation JSON string");
            }
            int value = bytes[pos++] & 0xff;
            if (value == '"') {
                return out.toString();
            }
            if (value == '\\') {
                GenerationCache.require(pos < bytes.length);
                int escaped = bytes[pos++] & 0xff;
                switch (escaped) {
                    case '"': out.append('"'); break;
                    case '\\': out.append('\\'); break;
                    case '/': out.append('/'); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'n': out.append('\n'); break;
                    case 'r': out.append('\r'); break;
                    case 't': out.append('\t'); break;
                    case 'u':
                        int code = 0;
                        for (int i = 0; i < 4; i++) {
                            GenerationCache.require(pos < bytes.length);
                            int digit = GenerationCache.hexDigit(bytes[pos++] & 0xff);
                            GenerationCache.require(digit >= 0);
                            code = (code << 4) | digit;
                        }
                        // Each u escape with four hex digits becomes one char, for example digits
                        // 0041 give 'A'; surrogate halves are appended one by one.
                        out.append((char) code);
                        break;
                    default:
                        throw new IOException("invalid generation JSON escape");
                }
            } else {
                GenerationCache.require(value >= 0x20 && value < 0x80);
                out.append((char) value);
            }
        }
    }

    /**
     * Skips whitespace and advances past the next byte only if it equals token; on a mismatch pos
     * stays at that byte, so a caller can try another token.
     */
    public boolean consume(char token) {
        skipWhitespace();
        byte[] bytes = (byte[]) data;
        if (pos < bytes.length && bytes[pos] == token) {
            pos++;
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        // Kind 2 prints the payload and pos as payload=pos; every other kind uses the default
        // Object form.
        if (kind == 2) {
            return data + "=" + pos;
        }
        return super.toString();
    }
}
