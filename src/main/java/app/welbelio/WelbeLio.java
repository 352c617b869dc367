/*
 * Traces text-input events to standard output without ever printing the text. Tracing is off
 * unless the obmedex.welbeLio property or setEnabled turns it on. Callers open or join a
 * correlation id. Each event line carries that id, a timestamp, the calling frame and a
 * fingerprint built from the length, the character-class counts and a salted hash prefix. The id
 * is kept both in a per-thread slot and in a shared id with an expiry time, so events on another
 * thread within the window join the same correlation. Hard caps on correlations and on events
 * switch tracing off until setEnabled(true) resets the counters.
 */
package app.welbelio;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public abstract class WelbeLio {
    /**
     * Supplies the correlation ids. It is never reset, so ids keep rising across enable cycles.
     */
    public static final AtomicLong correlationCounter = new AtomicLong();
    public static final AtomicInteger eventCounter = new AtomicInteger();
    /**
     * Counts the correlations begun since the last enable, checked against maxCorrelations.
     */
    public static final AtomicInteger correlationCount = new AtomicInteger();
    public static final ThreadLocal<Long> currentId = new ThreadLocal<>();
    /**
     * Property values are clamped: maxEvents=100000 becomes 50000, and a value that is not a
     * number falls back to 12000.
     */
    public static final int maxEvents = clampedIntProperty(12000, 200, 50000, "obmedex.welbeLio.maxEvents");
    public static final int maxCorrelations = clampedIntProperty(32, 1, 128, "obmedex.welbeLio.maxCorrelations");
    /**
     * Converts milliseconds to nanoseconds: the default 8000 ms gives 8,000,000,000 ns.
     */
    public static final long windowNanos = clampedIntProperty(8000, 250, 60000, "obmedex.welbeLio.windowMs") * 1_000_000L;
    /**
     * Filled at random once per process, so the same text hashes alike within one run but not
     * across runs.
     */
    public static final byte[] saltBytes = new byte[16];
    public static volatile boolean enabled = Boolean.parseBoolean(System.getProperty("obmedex.welbeLio", "false"));
    public static volatile boolean limitReached;
    public static volatile long startNanos = System.nanoTime();
    /**
     * Shared fallback id for threads that hold no id of their own, valid only until
     * activeUntilNanos.
     */
    public static volatile long activeId;
    public static volatile long activeUntilNanos;

    static {
        new SecureRandom().nextBytes(saltBytes);
        if (enabled) {
            logEnabled("system-property");
        }
    }

    /**
     * Starts a new correlation id for this thread and the shared time window, and logs the first event.
     * Returns 0 when tracing is off or the correlation limit has been reached.
     */
    public static long beginCorrelation(String stage, String textFingerprint, String reference) {
        if (!enabled) {
            return 0L;
        }
        // The count rises even on the call that exceeds the cap. stopTracing then disables
        // tracing, so later calls return 0 at the enabled check.
        int correlations = correlationCount.incrementAndGet();
        if (correlations > maxCorrelations) {
            stopTracing("correlations", maxCorrelations);
            return 0L;
        }
        long id = correlationCounter.incrementAndGet();
        currentId.set(id);
        activeId = id;
        // Opens or restarts the shared window: with the default, other threads share this id for 8
        // seconds.
        activeUntilNanos = System.nanoTime() + windowNanos;
        logEvent(id, stage, textFingerprint, reference);
        return id;
    }

    public static int clampedIntProperty(int defaultValue, int minimum, int maximum, String name) {
        try {
            // The property string is parsed and then clamped to the range from minimum to maximum.
            // Any parse failure, being a RuntimeException, returns defaultValue without clamping.
            return Math.max(minimum, Math.min(maximum, Integer.parseInt(System.getProperty(name, Integer.toString(defaultValue)))));
        } catch (RuntimeException ignored) {
            return defaultValue;
        }
    }

    public static void clearCorrelation() {
        if (!enabled) {
            return;
        }
        // Only this thread's slot is cleared; other threads' slots keep their ids.
        currentId.remove();
        activeId = 0L;
        activeUntilNanos = 0L;
    }

    public static String describeChar(int charCode) {
        String kind = charCode == '\b'
                ? "backspace"
                : charCode == '\t'
                ? "tab"
                : charCode == '\n' || charCode == '\r'
                ? "enter"
                : charCode == ' '
                ? "space"
                : charCode >= 0 && Character.isLetter((char) charCode)
                ? "letter"
                : charCode >= 0 && Character.isDigit((char) charCode)
                ? "digit"
                : charCode >= 32
                ? "punctuation"
                : "control";
        // The numeric code is printed only below 32, so printable characters are never revealed.
        // 'A' gives charKind=letter charCode=-1, a tab gives charKind=tab charCode=9, and a
        // negative code is reported as control with its own value.
        return "charKind=" + kind + " charCode=" + (charCode < 32 ? charCode : -1);
    }

    public static boolean hasCorrelation() {
        return currentCorrelation() != 0L;
    }

    public static void recordEvent(String stage, String textFingerprint) {
        long id = currentCorrelation();
        if (id == 0L) {
            // No current correlation: this event starts a new one.
            beginCorrelation(stage, textFingerprint, "client5.chat-input-state-machine:jadx/Q/o0.java:13380-13630");
            return;
        }
        // Joining refreshes this thread's slot and moves the shared window forward by windowNanos
        // from now, so a steady stream of events keeps one correlation alive.
        currentId.set(id);
        activeId = id;
        activeUntilNanos = System.nanoTime() + windowNanos;
        logEvent(id, stage, textFingerprint, "client5.chat-input-state-machine:jadx/Q/o0.java:13380-13630");
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isSpecialCode(int chatCode) {
        return chatCode == 196 || chatCode == 206 || chatCode == 253 || chatCode == 217 || chatCode == 126;
    }

    public static void setCorrelation(long id) {
        // Works even while tracing is off. An id of 0 clears the slot, so the value returned by
        // swapCorrelation can be restored here.
        if (id == 0L) {
            currentId.remove();
        } else {
            currentId.set(id);
        }
    }

    public static void logEnabled(String source) {
        System.out.println("[ObmedexWelbeLio] enabled source=" + sanitize(source)
                + " maxEvents=" + maxEvents
                + " maxCorrelations=" + maxCorrelations
                + " windowMs=" + (windowNanos / 1_000_000L)
                + " redaction=session-salted-fingerprint-no-content"
                + " reference=static-source-map-not-runtime-code");
    }

    public static long swapCorrelation(long id) {
        // Returns the id this thread held before, or 0 when there was none. When tracing is
        // disabled or the id is 0, the slot is left untouched and 0 is returned.
        if (!enabled || id == 0L) {
            return 0L;
        }
        Long previous = currentId.get();
        currentId.set(id);
        return previous == null ? 0L : previous;
    }

    public static void logEvent(long id, String stage, String textFingerprint, String reference) {
        if (!enabled || id == 0L) {
            return;
        }
        // Each event is counted before the cap check, and the first event past maxEvents stops
        // tracing instead of being printed.
        int events = eventCounter.incrementAndGet();
        if (events > maxEvents) {
            stopTracing("events", maxEvents);
            return;
        }
        // Microseconds since startNanos, which setEnabled(true) resets, clamped so it is never
        // negative.
        long timestampUs = Math.max(0L, (System.nanoTime() - startNanos) / 1_000L);
        StringBuilder message = new StringBuilder(256);
        message.append("[ObmedexWelbeLio] t_us=").append(timestampUs)
                .append(" cid=").append(id)
                .append(" thread=").append(sanitize(Thread.currentThread().getName()))
                .append(" obmedexCaller=");
        StackTraceElement[] frames = Thread.currentThread().getStackTrace();
        String selfClass = WelbeLio.class.getName();
        String caller = "unknown";
        // The first frame that is neither Thread.getStackTrace nor WelbeLio is the caller that
        // gets reported.
        for (StackTraceElement frame : frames) {
            String className = frame.getClassName();
            if (!Thread.class.getName().equals(className) && !selfClass.equals(className)) {
                caller = className + "." + frame.getMethodName() + "(" + frame.getFileName() + ":" + frame.getLineNumber() + ")";
                break;
            }
        }
        message.append(sanitize(caller))
                .append(" stage=").append(sanitize(stage));
        // A null or empty fingerprint or reference is left out of the line rather than printed as
        // none.
        if (textFingerprint != null && !textFingerprint.isEmpty()) {
            message.append(' ').append(textFingerprint);
        }
        if (reference != null && !reference.isEmpty()) {
            message.append(" reference=").append(sanitize(reference));
        }
        System.out.println(message);
    }

    /**
     * Logs an event under the current correlation; does nothing when there is none.
     */
    public static void logCurrentEvent(String stage, String textFingerprint, String reference) {
        logEvent(currentCorrelation(), stage, textFingerprint, reference);
    }

    public static synchronized void stopTracing(String reason, int limit) {
        // limitReached lets the stop message appear only once, even when both caps trip. Because
        // the method is synchronized, two threads cannot both print it.
        if (limitReached) {
            return;
        }
        limitReached = true;
        System.out.println("[ObmedexWelbeLio] stopped reason=" + sanitize(reason)
                + "-limit limit=" + limit + " redaction=content-never-logged");
        enabled = false;
        activeId = 0L;
        activeUntilNanos = 0L;
        // Only the calling thread's slot is removed. Other threads' ids go unused anyway, because
        // currentCorrelation returns 0 while tracing is disabled.
        currentId.remove();
    }

    public static synchronized void setEnabled(boolean nextEnabled) {
        if (nextEnabled) {
            // Re-enabling resets both caps and the clock, so a stopped tracer can run again.
            eventCounter.set(0);
            correlationCount.set(0);
            limitReached = false;
            activeId = 0L;
            activeUntilNanos = 0L;
            currentId.remove();
            startNanos = System.nanoTime();
            enabled = true;
            logEnabled("privileged-command");
            return;
        }
        // The disabled message is printed only when tracing actually changes from on to off.
        if (enabled) {
            System.out.println("[ObmedexWelbeLio] disabled source=" + sanitize("privileged-command"));
        }
        enabled = false;
        activeId = 0L;
        activeUntilNanos = 0L;
        currentId.remove();
    }

    public static long currentCorrelation() {
        if (!enabled) {
            return 0L;
        }
        // This thread's own id wins; otherwise the shared id applies only until activeUntilNanos.
        // With the default window, an id begun at time t is returned to other threads at t+5 s,
        // and 0 is returned at t+9 s.
        Long contextId = currentId.get();
        if (contextId != null && contextId != 0L) {
            return contextId;
        }
        long now = System.nanoTime();
        long sharedId = activeId;
        return sharedId != 0L && now <= activeUntilNanos ? sharedId : 0L;
    }

    /**
     * Content-free summary of a text: its length, a salted hash prefix and character class counts.
     */
    public static String fingerprintText(String value) {
        // While tracing is off, a fixed marker is returned and no hashing is done.
        if (!enabled) {
            return "text=trace-disabled";
        }
        if (value == null) {
            return "text=null";
        }
        int length = value.length();
        int letters = 0;
        int digits = 0;
        int spaces = 0;
        // Starts at 1 so that lines counts lines rather than newline characters: an empty string
        // reports lines=1 and text with one newline reports 2.
        int newlines = 1;
        int controls = 0;
        for (int index = 0; index < length; index++) {
            char character = value.charAt(index);
            if (Character.isLetter(character)) {
                letters++;
            } else if (Character.isDigit(character)) {
                digits++;
            } else if (Character.isWhitespace(character)) {
                spaces++;
                if (character == '\n') {
                    newlines++;
                }
            }
            if (Character.isISOControl(character) && character != '\n' && character != '\r' && character != '\t') {
                controls++;
            }
        }
        String hash = "unavailable";
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(saltBytes);
            digest.update(value.getBytes(StandardCharsets.UTF_8));
            byte[] bytes = digest.digest();
            StringBuilder builder = new StringBuilder(12);
            // Only the first 6 digest bytes are kept, giving a prefix of 12 hex digits. If SHA-256
            // is unavailable, the hash stays the word unavailable.
            for (int index = 0; index < 6; index++) {
                builder.append(String.format(Locale.ROOT, "%02x", bytes[index] & 0xff));
            }
            hash = builder.toString();
        } catch (Exception ignored) {
        }
        StringBuilder fingerprint = new StringBuilder();
        fingerprint.append("textLen=").append(length)
                .append(" textFp=").append(hash);
        fingerprint.append(" letters=").append(letters)
                .append(" digits=").append(digits);
        fingerprint.append(" spaces=").append(spaces)
                .append(" controls=").append(controls)
                .append(" lines=").append(newlines);
        return fingerprint.toString();
    }

    public static String sanitize(String value) {
        // Characters other than letters, digits and . / : _ - $ ( ) become underscores, so main
        // thread becomes main_thread. Null or empty input gives none.
        if (value == null || value.isEmpty()) {
            return "none";
        }
        StringBuilder builder = new StringBuilder(value.length());
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (Character.isLetterOrDigit(character)
                    || character == '.'
                    || character == '/'
                    || character == ':'
                    || character == '_'
                    || character == '-'
                    || character == '$'
                    || character == '('
                    || character == ')') {
                builder.append(character);
            } else {
                builder.append('_');
            }
        }
        return builder.toString();
    }
}
