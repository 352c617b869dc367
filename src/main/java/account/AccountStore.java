/*
 * Migrates accounts from an encrypted legacy vault file into an in-memory map and records later
 * account changes there. loadLegacyAccounts parses the vault, unseals its envelope with
 * AccountCrypto, passes each entry to storeAccount and always deletes the file afterwards.
 * storeAccount validates and deduplicates entries, evicts the oldest beyond the limit, and arms
 * one delayed CharacterAppearanceSaver on the scheduler, guarded by saveScheduled.
 */
package account;

import app.base.AccountCrypto;
import app.base.NameRegistry;
import app.input.CharacterAppearanceSaver;
import app.input.ObmedexRuntime;
import app.loader.NamedThreadFactory;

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

/** Keeps up to 1,024 saved local accounts and migrates the legacy account vault. */
public abstract class AccountStore {

    /**
     * Must be the first int of the vault file, followed by format byte 1.
     */
    private static final int LEGACY_HEADER = 0x58594131;

    /**
     * Keyed by normalized name; insertion order is the order of last change, so the first key is
     * the oldest.
     */
    public static final LinkedHashMap<String, SavedAccount> accounts = new LinkedHashMap<>();

    public static boolean loadAttempted;

    /**
     * Set by storeAccount when it schedules a save; while it stays true no further save is
     * scheduled.
     */
    public static boolean saveScheduled;

    public static final ScheduledExecutorService scheduler =
        Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(Thread.MIN_PRIORITY));

    /**
     * Reads an unsigned-byte count (0 to 255), then that many ints; a count of 17 against a
     * maxLength of 16 throws before any int is read.
     */
    public static int[] readAppearance(DataInputStream input, int maxLength) throws IOException {
        int count = input.readUnsignedByte();
        if (count > maxLength) {
            throw new IOException("Invalid appearance array");
        }

        int[] values = new int[count];
        for (int index = 0; index < count; ++index) {
            values[index] = input.readInt();
        }

        return values;
    }

    public static void loadLegacyAccounts() {
        Path legacy = new File(ObmedexRuntime.getBaseDirectory(), "local-accounts.obmedex").toPath();
        byte[] decrypted = null;

        // Any exception, including a truncated stream or a failed unseal, ends parsing; entries
        // stored before it remain, and the finally block still zeroes the plaintext and deletes
        // the file, even after the early return for a missing, non-regular or over-64 KiB path.
        try {
            if (!Files.isRegularFile(legacy, LinkOption.NOFOLLOW_LINKS)
                || Files.size(legacy) > 65_536L) {
                return;
            }

            DataInputStream input = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(legacy)));
            if (input.readInt() != LEGACY_HEADER || input.readUnsignedByte() != 1) {
                throw new IOException("Invalid legacy vault");
            }

            int envelopeLength = input.readInt();
            // The envelope must fill exactly every byte left after the length field.
            if (envelopeLength < 1 || envelopeLength != input.available()) {
                throw new IOException("Invalid legacy envelope");
            }

            byte[] envelope = new byte[envelopeLength];
            input.readFully(envelope);
            decrypted = AccountCrypto.unseal(envelope);

            DataInputStream profile = new DataInputStream(new ByteArrayInputStream(decrypted));
            if (profile.readInt() != 0x58524C31) {
                throw new IOException("Invalid legacy profile");
            }

            int version = profile.readUnsignedByte();
            int entryCount = profile.readUnsignedByte();
            if (version < 1 || version > 5 || entryCount > 5) {
                throw new IOException("Invalid legacy version");
            }

            // Version 1 entries hold only a name and a long, so the name is registered but no
            // account is stored; version 2 adds a skipped token, type, an ignored int and arrays,
            // 3 adds the world, 4 repeats arrays, type and world so the later values win, and 5
            // appends an ignored byte and long.
            for (int index = 0; index < entryCount; ++index) {
                String name = profile.readUTF();
                profile.readLong();
                NameRegistry.register(name);
                if (version == 1) {
                    continue;
                }

                int tokenLength = profile.readUnsignedShort();
                if (tokenLength > 2_048 || tokenLength > profile.available()) {
                    throw new IOException("Invalid legacy credential");
                }
                profile.skipBytes(tokenLength);

                int rawType = profile.readInt();
                profile.readInt();
                int[] appearance = readAppearance(profile, 16);
                int[] colors = readAppearance(profile, 5);
                int worldId = version >= 3 ? profile.readInt() : -1;

                if (version >= 4) {
                    appearance = readAppearance(profile, 16);
                    colors = readAppearance(profile, 5);
                    rawType = profile.readInt();
                    worldId = profile.readInt();
                }

                if (version >= 5) {
                    profile.readUnsignedByte();
                    profile.readLong();
                }

                storeAccount(new SavedAccount(name, rawType, worldId, appearance, colors));
            }
        } catch (Exception failure) {
            // A malformed legacy vault is discarded below.
        } finally {
            if (decrypted != null) {
                Arrays.fill(decrypted, (byte) 0);
            }
            try {
                Files.deleteIfExists(legacy);
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Drops entries whose name is not 3 to 13 lowercase letters, digits or underscores, or whose
     * arrays SavedAccount rejected, and ignores an identical re-store without scheduling a save.
     */
    public static synchronized void storeAccount(SavedAccount entry) {
        if (!entry.name.matches("[a-z0-9_]{3,13}")
            || entry.slotValues == null
            || entry.colorValues == null) {
            return;
        }

        SavedAccount previous = (SavedAccount) accounts.get(entry.name);
        if (previous != null
            && previous.accountType == entry.accountType
            && previous.worldId == entry.worldId
            && Arrays.equals(previous.slotValues, entry.slotValues)
            && Arrays.equals(previous.colorValues, entry.colorValues)) {
            return;
        }

        // Removing first moves a changed entry to the end of the insertion order, so it is evicted
        // last.
        accounts.remove(entry.name);
        accounts.put(entry.name, entry);

        while (accounts.size() > 1024) {
            accounts.remove(accounts.keySet().iterator().next());
        }

        if (!saveScheduled) {
            saveScheduled = true;
            scheduler.schedule(new CharacterAppearanceSaver(1), 1L, TimeUnit.SECONDS);
        }
    }

    /**
     * Stores only when currentWorldId is negative, and then records worldId, not currentWorldId.
     */
    public static void storeAccountIfUnset(
        String name, int rawType, int currentWorldId, int[] appearance, int[] colors, int worldId) {

        if (currentWorldId < 0) {
            storeAccount(new SavedAccount(name, rawType, worldId, appearance, colors));
        }
    }
}
