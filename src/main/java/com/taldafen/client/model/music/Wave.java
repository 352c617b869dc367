package com.taldafen.client.model.music;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A WAV sound effect played through libgdx.
 *
 * <ul>
 *   <li>First call per sound: samples are normalized and decoded and stored in a bounded LRU cache.
 *       <ul>
 *          <li>8bit -> converted to 16bit PCM.</li>
 *          <li>16bit -> already good to go.</li>
 *          <li>Other formats -> decode may fail and skip.</li>
 *       </ul></li>
 * </ul>
 */
public class Wave {

    // Max decoded WAV handles kept in memory. Prevents an unbounded leak
    //   during long sessions with many transient tracks.
    private static final int MAX_CACHED = 128;

    /**
     * With access order on, get() moves an entry to the end, so the eldest entry is the least
     * recently used.
     */
    private static final Map<Long, Sound> CACHE = new LinkedHashMap<Long, Sound>(16, 0.75f, true) {
        // Evicts and disposes the least recently used sound once the cache is full.
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, Sound> eldest) {
            if (size() > MAX_CACHED) {
                Sound dropped = eldest.getValue();
                if (dropped != null) {
                    dropped.dispose();
                }
                return true;
            }
            return false;
        }
    };

    // 0-1 volume from a 0-100 percent.
    private final float volume;
    // Stereo position; defaults to center (no pan).
    enum Position {
        LEFT,
        RIGHT,
        NORMAL
    }

    private Position curPosition;

    // WAV bytes.
    private final byte[] wavBytes;

    /**
     * @param v The 0-100 volume, clamped to [0, 1] after scaling.
     * @param snd the WAV bytes.
     */
    public Wave(double v, byte[] snd) {
        // Clamp to [0, 1].
        float vol = (float) v / 100f;
        // For example, 50 gives 0.5, and 150 is clamped to 1.
        if (vol < 0f) vol = 0f;
        else if (vol > 1f) vol = 1f;
        this.volume = vol;

        this.wavBytes = snd;
        this.curPosition = Position.NORMAL;
    }

    // Plays the cached or freshly decoded Sound at this volume and pan.
    public void play() {
        if (wavBytes == null || wavBytes.length == 0) {
            return;
        }
        if (Gdx.audio == null) {
            return;
        }

        Sound s = getOrDecode(wavBytes);
        if (s == null) {
            return;
        }

        // -1 to 1 (left to right)
        float pan = curPosition == Position.LEFT ? -1 : (curPosition == Position.RIGHT ? 1 : 0);
        try {
            // Center uses the volume-only overload. Left and right pass pitch 1 (unchanged) with
            // pan -1 or 1.
            if (pan == 0) {
                s.play(volume);
            } else {
                s.play(volume, /*pitch*/ 1, pan);
            }
        } catch (RuntimeException ignored) {
            // Play failures should not propagate into the game loop
        }
    }

    //  LinkedHashMap based LRU cache first.
    //   Only path that constructs a Sound.
    private static Sound getOrDecode(byte[] snd) {
        // Identical byte arrays share one Sound. Arrays with equal length and hash also share a
        // key.
        long key = contentKey(snd);
        // Lookup, decode and insert all hold the cache lock, so the same content is never decoded
        // twice at once.
        synchronized (CACHE) {
            Sound hit = CACHE.get(key);
            if (hit != null) {
                return hit;
            }
            Sound s;
            try {
                byte[] decoded = WavCodec.normalizeTo16Bit(snd);
                s = Gdx.audio.newSound(new InMemoryFileHandle(decoded, "wav"));
            } catch (RuntimeException e) {
                // Malformed sample. Log and return null
                System.err.println("[Wave] sound decode failed: " + e.getMessage());
                // Failures are not cached, so the same bytes are decoded again on every play.
                return null;
            }
            CACHE.put(key, s);
            return s;
        }
    }

    // Content-based key: array length in the high 32 bits, content hash in the low 32 bits.
    private static long contentKey(byte[] b) {
        // Masking stops a negative hash from sign-extending over the length bits. For example,
        // length 1000 puts 1000 in the high word.
        return ((long) b.length << 32) ^ (Arrays.hashCode(b) & 0xFFFFFFFFL);
    }
}
