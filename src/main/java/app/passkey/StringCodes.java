/*
 * Static lookup and arithmetic helpers with no shared state. Most methods map small 1-based codes
 * to constant names; unmatched codes return the string "null", except in getMarker and
 * getStateName, which throw NullPointerException. parseRankSafe normalises free text and then
 * relies on parseStaffRank. casSet and casClear form a pair for claiming and releasing a single
 * AtomicReference slot.
 */
package app.passkey;

import androidx.fragment.app.M_2;

import app.client.IntPair;

import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

public abstract class StringCodes {
    public static String getJsonTokenName(int code) {
        switch (code) {
            case 1: return "BEGIN_ARRAY";
            case 2: return "END_ARRAY";
            case 4: return "END_OBJECT";
            case 5: return "NAME";
            case 3: return "BEGIN_OBJECT";
            case 6: return "STRING";
            case 7: return "NUMBER";
            case 8: return "BOOLEAN";
            case 9: return "NULL";
            case 10: return "END_DOCUMENT";
            default: return "null";
        }
    }

    public static String getJsonTypeName(int code) {
        switch (code) {
            case 1: return "object";
            case 2: return "array";
            case 3: return "stringValue";
            case 4: return "doubleValue";
            case 5: return "longValue";
            case 6: return "booleanValue";
            case 7: return "nullValue";
            default: return "null";
        }
    }

    /**
     * Rank 1 maps to the empty string, and any rank outside 1–9 throws.
     */
    public static String getMarker(int rank) {
        switch (rank) {
            case 1: return "";
            case 2: return "@do1@";
            case 3: return "@do2@";
            case 4: return "@do3@";
            case 5: return "@do4@";
            case 6: return "@do5@";
            case 7: return "@do6@";
            case 8: return "@do7@";
            case 9: return "@do8@";
        }
        throw null;
    }

    public static String getStateName(int code) {
        switch (code) {
            case 1: return "SIGN_IN";
            case 2: return "RESTORING";
            case 3: return "PAIRING";
            case 4: return "ACCOUNTS";
            case 5: return "OTHER";
        }
        throw null;
    }

    /**
     * Kinds below 11 always get capacity 1. From 11 upward, the value is read from the array
     * returned by M_2.e(9) at index kind − 10, so kind 11 reads index 1 and this method never
     * reads index 0.
     */
    public static int getCapacity(int kind) {
        return kind < 11 ? 1 : M_2.e(9)[kind - 10];
    }

    public static String getSourceName(int code) {
        switch (code) {
            case 1: return "Classpath";
            case 2: return "Internal";
            case 3: return "External";
            case 4: return "Absolute";
            case 5: return "Local";
        }
        return "null";
    }

    /**
     * floorDiv rounds toward negative infinity, so -1 gives -1 and -9 gives -2, where plain
     * division would give 0 and -1.
     */
    public static long toEighths(long x) { return Math.floorDiv(x, (long)8); }

    /**
     * Example: raw 2, scale 3, offset 1 and factor 2 give (6 + 1) × 2 = 14.
     */
    public static float scaleOffset(float raw, float scale, float offset, float factor) { return (raw * scale + offset) * factor; }

    /**
     * start must come from System.nanoTime, because nanoTime values are only comparable with each
     * other; offset is added to the elapsed nanoseconds.
     */
    public static long elapsedSince(long start, long offset) { return System.nanoTime() - start + offset; }

    public static String getFailureName(int code) {
        switch (code) {
            case 1: return "CANCELED";
            case 2: return "TIMED_OUT";
            case 3: return "WORKER_FAILED";
            case 4: return "INSTALL_FAILED";
            case 5: return "SUBMISSION_REJECTED";
        }
        return "null";
    }

    /**
     * Both multiplications wrap on overflow. The product modulo 2^64 is rotated left by shift
     * bits, with shift taken mod 64, and then multiplied again.
     */
    public static long hashMix(long first, long second, int shift, long modulus) {
        return Long.rotateLeft(first * second, shift) * modulus;
    }

    public static String getSurfaceName(int surface) {
        switch (surface) {
            case 1: return "FLOOR";
            case 2: return "STATIC_AREA";
            case 3: return "MODEL";
            case 4: return "WATER";
            case 5: return "TEXTURE";
            case 6: return "UNKNOWN";
            default: return "null";
        }
    }

    /**
     * Integer division truncates toward zero: raw 10, base 3, step 2 and offset 1 give 7 / 2 = 3,
     * plus 1 = 4. A step of 0 throws ArithmeticException.
     */
    public static int scaleIndex(int raw, int base, int step, int offset) { return (raw - base) / step + offset; }

    public static String getResultName(int code) {
        switch (code) {
            case 1: return "SUCCESS";
            case 2: return "NOT_FOUND";
            case 3: return "RETRYABLE";
            case 4: return "PERMANENT_FAILURE";
            case 5: return "CANCELED";
        }
        return "null";
    }

    /**
     * The returned pair is built from first and second and is independent of key. It is a
     * floor.IntPair, not the app.client.IntPair that putRange stores.
     */
    public static floor.IntPair chainPut(HashMap target, floor.IntPair key, Integer value, int first, int second) {
        target.put(key, value);
        return new floor.IntPair(first, second);
    }

    /**
     * Example: step 2, othing 1, scale 4 and offset 5 give (2 + 1) × 4 + 5 = 17.
     */
    public static int mapIndex(int step, int othing, int scale, int offset) { return (step + othing) * scale + offset; }

    public static String getLoadSource(int kind) {
        switch (kind) {
            case 1: return "CACHE";
            case 2: return "NETWORK";
            case 3: return "PROVIDED";
            case 4: return "SUPPRESSED";
        }
        return "null";
    }

    /**
     * Retries only when the swap fails yet the slot then reads empty, as when another thread
     * cleared it in between. Returns false once any value occupies the slot, including handle
     * itself.
     */
    public static boolean casSet(AtomicReference target, RequestState handle) {
        while (!target.compareAndSet(null, handle)) if (target.get() != null) return false;
        return true;
    }

    public static int parseRankSafe(String raw) {
        if (raw != null && !raw.trim().isEmpty()) {
            // Locale.ROOT keeps upper-casing independent of the device locale, and hyphens and
            // spaces become underscores, so " game-admin " becomes GAME_ADMIN and yields 5. Null,
            // blank or unknown input yields 1.
            String normalized = raw.trim().toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
            try {
                return parseStaffRank(normalized);
            } catch (IllegalArgumentException ignored) {
                return 1;
            }
        }
        return 1;
    }

    /**
     * Throws ClassCastException for any non-null argument and does nothing for null.
     */
    public static void requireNull(Object allowed) { if (allowed != null) throw new ClassCastException(); }

    /**
     * Any existing entry for key is replaced.
     */
    public static void putRange(int first, int last, HashMap target, Integer key) { target.put(key, new IntPair(first, last)); }

    /**
     * Matches exact upper-case names only; lenient input goes through parseRankSafe.
     */
    public static int parseStaffRank(String name) {
        if (name == null) throw new NullPointerException("Name is null");
        if (name.equals("PLAYER")) return 1;
        if (name.equals("HELPER")) return 2;
        if (name.equals("MODERATOR")) return 3;
        if (name.equals("PLAYER_ADMIN")) return 4;
        if (name.equals("GAME_ADMIN")) return 5;
        if (name.equals("GAME_MANAGER")) return 6;
        if (name.equals("SERVER_ADMIN")) return 7;
        throw new IllegalArgumentException("No enum constant com.alrevia.obmedex.client.model.StaffRanks." + name);
    }

    /**
     * Clears the slot only while it still holds handle, compared by identity. If another value is
     * present, it returns false and leaves that value in place.
     */
    public static boolean casClear(AtomicReference target, RequestState handle) {
        while (!target.compareAndSet(handle, null)) if (target.get() != handle) return false;
        return true;
    }
}
