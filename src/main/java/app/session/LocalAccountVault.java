/*
 * Keeps an insertion-ordered map of at most 1024 appearances keyed by normalised name and
 * schedules a delayed save when it changes. loadLocalAccounts checks and decrypts a length-framed
 * file, parses versioned profiles into Appearance objects and passes each one to rememberAccount.
 * It zeroes the decrypted bytes on every exit path. rememberAccount is synchronized on the class
 * and is the only method here that changes the map, and rememberLegacyAccount filters by status
 * before delegating to it.
 */
package app.session;

import app.keyinput.AppearanceSaveTask;
import app.input.ObmedexRuntime;
import app.passkey.AttemptRegistry;
import app.passkey.PayloadCipher;
import app.cache.contiguous.DaemonThreadFactory;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Remembers the appearances of recent accounts and migrates them from the
 * legacy local account file, which is deleted afterwards.
 */
public abstract class LocalAccountVault {

    public static boolean loaded;
    /**
     * Set when a save is queued; while it is set, rememberAccount queues no further save.
     */
    public static boolean saveScheduled;
    /**
     * Insertion order doubles as recency, because rememberAccount re-inserts updated names at the
     * end and evicts from the front.
     */
    public static final LinkedHashMap<java.lang.String, Appearance> accounts = new LinkedHashMap<>();
    /**
     * A single-thread executor, so queued saves never run concurrently.
     */
    public static final ScheduledExecutorService saveExecutor = Executors.newSingleThreadScheduledExecutor(new DaemonThreadFactory(1));

    /**
     * Reads an unsigned byte count from 0 to 255, then that many ints. A count above maximum fails
     * before the array is allocated.
     */
    public static int[] readAppearance(
            DataInputStream input, int maximum) throws IOException {
        int count = input.readUnsignedByte();
        if (count > maximum) {
            throw new IOException("Invalid appearance array");
        }
        int[] values = new int[count];
        for (int index = 0; index < count; index++) {
            values[index] = input.readInt();
        }
        return values;
    }

    public static void loadLocalAccounts() {
        Path path = new File(ObmedexRuntime.getBaseDirectory(),
                "local-accounts.obmedex").toPath();
        byte[] profile = null;
        try {
            // Symlinks, non-regular files and files over 64 KiB are skipped. The early return
            // still passes through finally, so deletion is attempted for them too.
            if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
                    || Files.size(path) > 65_536L) {
                return;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                    Files.readAllBytes(path)));
            if (in.readInt() != 0x58594131 || in.readUnsignedByte() != 1) {
                throw new IOException("Invalid legacy vault");
            }
            int len = in.readInt();
            // The declared length must exactly match the bytes left after the header, so truncated
            // or padded files are rejected.
            if (len < 1 || len != in.available()) {
                throw new IOException("Invalid legacy envelope");
            }
            byte[] envelope = new byte[len];
            in.readFully(envelope);
            // The decrypted bytes are kept in profile so that finally can zero them.
            profile = PayloadCipher.decrypt(envelope);
            DataInputStream data = new DataInputStream(
                    new ByteArrayInputStream(profile));
            if (data.readInt() != 0x58524C31) {
                throw new IOException("Invalid legacy profile");
            }
            int version = data.readUnsignedByte();
            int profiles = data.readUnsignedByte();
            // Only versions 1 to 5 with at most five profiles are accepted.
            if (version < 1 || version > 5 || profiles > 5) {
                throw new IOException("Invalid legacy version");
            }
            for (int index = 0; index < profiles; index++) {
                java.lang.String legacyUser = data.readUTF();
                // Each profile starts with a name followed by a long that is read and discarded.
                data.readLong();
                // AttemptRegistry.reset is called for every legacy name, including version 1
                // entries that carry no appearance.
                AttemptRegistry.reset(legacyUser);
                if (version == 1) {
                    continue;
                }
                int hashLength = data.readUnsignedShort();
                // The length-prefixed block is bounded by 2048 bytes and by the bytes remaining,
                // then skipped unread.
                if (hashLength > 2_048 || hashLength > data.available()) {
                    throw new IOException("Invalid legacy credential");
                }
                data.skipBytes(hashLength);
                int gender = data.readInt();
                data.readInt();
                // Fewer than 12 parts, or a colour count other than 5, makes Appearance store
                // null, and rememberAccount then drops the entry.
                int[] parts = readAppearance(data, 16);
                int[] colors = readAppearance(data, 5);
                // Version 2 records carry no revision, so -1 is used.
                int revision = version >= 3 ? data.readInt() : -1;
                // Version 4 and later repeat the appearance block, and the second copy replaces
                // all values read before it.
                if (version >= 4) {
                    parts = readAppearance(data, 16);
                    colors = readAppearance(data, 5);
                    gender = data.readInt();
                    revision = data.readInt();
                }
                // Version 5 adds a byte and a long that are skipped.
                if (version >= 5) {
                    data.readUnsignedByte();
                    data.readLong();
                }
                // Profiles parsed before a later failure stay remembered, because the catch only
                // ends the loop.
                rememberAccount(new Appearance(
                        legacyUser, gender, revision, parts, colors));
            }
        } catch (Exception ignored) {
            // Unreadable legacy data is discarded.
        } finally {
            if (profile != null) {
                Arrays.fill(profile, (byte) 0);
            }
            try {
                Files.deleteIfExists(path);
            } catch (IOException ignored) {
                // Best-effort deletion.
            }
        }
    }

    /**
     * Rejects normalised names outside 3 to 13 lowercase letters, digits or underscores, and
     * entries whose parts or colours are null.
     */
    public static synchronized void rememberAccount(Appearance entry) {
        if (!entry.name.matches("[a-z0-9_]{3,13}") || entry.parts == null || entry.colors == null) {
            return;
        }
        // An unchanged entry returns early, so no save is scheduled for it.
        Appearance previous = accounts.get(entry.name);
        if (previous != null && previous.gender == entry.gender
                && previous.revision == entry.revision
                && Arrays.equals(previous.parts, entry.parts)
                && Arrays.equals(previous.colors, entry.colors)) {
            return;
        }
        // Removing the entry first moves the name to the end of insertion order, whereas put alone
        // would keep its old position.
        accounts.remove(entry.name);
        accounts.put(entry.name, entry);
        // Evicts the oldest names until at most 1024 remain.
        while (accounts.size() > 1_024) {
            accounts.remove(accounts.keySet().iterator().next());
        }
        // Schedules a save one second ahead, but only when none is flagged as pending.
        if (!saveScheduled) {
            saveScheduled = true;
            saveExecutor.schedule(new AppearanceSaveTask(1),
                    1L, TimeUnit.SECONDS);
        }
    }

    public static void rememberLegacyAccount(
            java.lang.String accountName, int gender, int accountStatus,
            int[] parts, int[] colors, int revision) {
        // Only negative status values are remembered; all other values are ignored.
        if (accountStatus < 0) {
            rememberAccount(new Appearance(accountName, gender, revision, parts, colors));
        }
    }
}
