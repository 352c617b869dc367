/*
 * The identity record of one cache file in the current cache generation: its SHA-256 digest. The
 * statics hold the current generation's name and its records by path ("cache/4/12"); while no
 * generation is current, readers fall back to the legacy files and their CRC tables.
 */
package terrain.cache;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

public final class CacheGeneration {
    // name of the current generation, or null when the legacy cache is in use
    public static volatile String name;
    public static final ConcurrentHashMap<String, CacheGeneration> records = new ConcurrentHashMap<>();

    public final byte[] sha256;

    public CacheGeneration(byte[] sha256) {
        this.sha256 = sha256;
    }

    public static String current() {
        return name;
    }

    public static boolean exists(String path) {
        return records.containsKey(path);
    }

    /** False when the path has no record. */
    public static boolean matches(String path, byte[] data) {
        CacheGeneration record = records.get(path);
        return record != null && record.matches(data);
    }

    public final boolean matches(byte[] data) {
        if (data == null) {
            return false;
        }
        try {
            return Arrays.equals(sha256, MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
