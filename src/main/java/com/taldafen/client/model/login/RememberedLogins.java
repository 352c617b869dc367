/*
 * Keeps up to five remembered logins, most recently used first, in a static list mirrored to
 * login.dat in the game cache directory. Every public method is synchronized on the class, calls
 * load first so the file is read lazily and only once, then changes the list and rewrites the
 * whole file through save. The file holds a magic int, a version byte and a count byte, then the
 * records. readRecord accepts versions 1 to 4, but save always writes version 4, so an older file
 * is upgraded the next time anything is saved. Records are replaced rather than edited, through
 * withLogin and withAppearance.
 */
package com.taldafen.client.model.login;

import app.input.SystemInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class RememberedLogins {
    private static final int MAGIC = 0x58524C31; // XRL1
    private static final int VERSION_USERNAME_ONLY = 1;
    private static final int VERSION_ENCRYPTED_PROFILE = 2;
    private static final int VERSION_WITH_COMBAT = 3;
    private static final int VERSION_EMPS_PROFILE_APPEARANCE = 4;
    private static final int VERSION_CURRENT = VERSION_EMPS_PROFILE_APPEARANCE;
    /**
     * Also the largest count that save writes, so the count always fits in the single count byte.
     */
    private static final int MAX_RECORDS = 5;
    private static final int MAX_TOKEN_BYTES = 2048;
    private static final int MAX_EQUIPMENT = 16;
    private static final int MIN_EQUIPMENT = 12;
    private static final int MAX_LOOK_COLORS = 5;

    /**
     * Shared state guarded by the class lock; index 0 is the most recent login.
     */
    private static final List<Record> records = new ArrayList<>();
    /**
     * Set before the file is read, so a missing, foreign or failed file is not retried and leaves
     * an empty list for the rest of the run.
     */
    private static boolean loaded;

    private RememberedLogins() {
    }

    public static final class Record {
        public final String username;
        public final long lastLogin;
        public final byte[] encryptedLogin;
        public final int gender;
        public final int npcDescId;
        public final int[] equipment;
        public final int[] lookColors;
        public final int combatLevel;
        public final int[] appearanceSlots;
        public final int[] slotActiveEmoteIds;
        public final int accountStatus;
        public final int accountLevelOrTier;
        /**
         * These four fields are not written by save and are not used anywhere else in this class;
         * they are the only mutable fields of a record.
         */
        public transient int animFrameIdx = -1;
        public transient int animFrameIdxPrev = -1;
        public transient double animPhaseTicks = 0.0;
        public transient int animSeedStart = -1;

        /**
         * Copies the incoming arrays, so later changes by the caller are not seen; empty arrays
         * become null. The newer fields fall back to the older ones: with no appearanceSlots the
         * equipment is used, padded or cut to 16, and a negative accountStatus becomes gender.
         */
        private Record(String username, long lastLogin, byte[] encryptedLogin,
                       int gender, int npcDescId, int[] equipment, int[] lookColors,
                       int combatLevel, int[] appearanceSlots, int[] slotActiveEmoteIds,
                       int accountStatus, int accountLevelOrTier) {
            this.username = username;
            this.lastLogin = lastLogin;
            this.encryptedLogin = copy(encryptedLogin);
            this.gender = gender;
            this.npcDescId = npcDescId;
            this.equipment = copy(equipment);
            this.lookColors = copy(lookColors);
            this.combatLevel = combatLevel;
            this.appearanceSlots = normalizeIntArray(appearanceSlots != null ? appearanceSlots : equipment,
                    MAX_EQUIPMENT);
            this.slotActiveEmoteIds = normalizeIntArray(
                    slotActiveEmoteIds != null ? slotActiveEmoteIds : lookColors, MAX_LOOK_COLORS);
            this.accountStatus = accountStatus >= 0 ? accountStatus : gender;
            this.accountLevelOrTier = accountLevelOrTier;
        }

        public boolean hasEncryptedLogin() {
            return encryptedLogin != null && encryptedLogin.length > 0;
        }

        /**
         * True if an npc id is set, or either the new pair of arrays or the older pair has usable
         * lengths; equipment needs at least 12 entries, while lookColors must hold exactly 5.
         */
        public boolean hasAppearance() {
            return npcDescId >= 0
                    || (appearanceSlots != null && appearanceSlots.length == MAX_EQUIPMENT
                    && slotActiveEmoteIds != null && slotActiveEmoteIds.length == MAX_LOOK_COLORS)
                    || (equipment != null && equipment.length >= MIN_EQUIPMENT
                    && lookColors != null && lookColors.length == MAX_LOOK_COLORS);
        }

        /**
         * Returns a fresh array of exactly 16 on each call, so callers can change it freely; null
         * only when both sources are null.
         */
        public int[] appearanceSlots() {
            return normalizeIntArray(appearanceSlots != null ? appearanceSlots : equipment, MAX_EQUIPMENT);
        }

        public int[] slotActiveEmoteIds() {
            return normalizeIntArray(slotActiveEmoteIds != null ? slotActiveEmoteIds : lookColors,
                    MAX_LOOK_COLORS);
        }

        /**
         * Keeps all appearance data and replaces only the name, token and timestamp; a null token
         * clears any stored one.
         */
        private Record withLogin(String username, byte[] encryptedLogin, long lastLogin) {
            return new Record(username, lastLogin, encryptedLogin,
                    gender, npcDescId, equipment, lookColors, combatLevel,
                    appearanceSlots, slotActiveEmoteIds, accountStatus, accountLevelOrTier);
        }

        /**
         * Also overwrites accountStatus with gender and accountLevelOrTier with combatLevel,
         * discarding values read from a version 4 file.
         */
        private Record withAppearance(int gender, int npcDescId, int[] equipment, int[] lookColors) {
            return new Record(username, lastLogin, encryptedLogin,
                    gender, npcDescId, equipment, lookColors, combatLevel,
                    normalizeIntArray(equipment, MAX_EQUIPMENT),
                    normalizeIntArray(lookColors, MAX_LOOK_COLORS),
                    gender, combatLevel);
        }
    }

    public static synchronized void load() {
        if (loaded) {
            return;
        }

        loaded = true;
        records.clear();

        File file = getFile();
        if (!file.exists()) {
            return;
        }

        // Any IOException from here on, including a truncated record or an oversized array, drops
        // every record, even ones already read.
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            int magic = in.readInt();
            if (magic != MAGIC) {
                return;
            }

            int version = in.readUnsignedByte();
            if (version != VERSION_USERNAME_ONLY
                    && version != VERSION_ENCRYPTED_PROFILE
                    && version != VERSION_WITH_COMBAT
                    && version != VERSION_EMPS_PROFILE_APPEARANCE) {
                return;
            }

            // Only the first five records are read; anything after them in the file is ignored.
            int count = Math.min(in.readUnsignedByte(), MAX_RECORDS);
            for (int i = 0; i < count; i++) {
                Record record = readRecord(in, version);
                // A username that is empty after normalize is skipped, yet its bytes have already
                // been consumed, so the next record still lines up.
                if (record != null && !record.username.isEmpty()) {
                    records.add(record);
                }
            }
        } catch (IOException ex) {
            System.err.println("[RememberedLogins] unable to read login profiles: " + ex);
            records.clear();
        }
    }

    public static synchronized List<Record> records() {
        load();
        // Returns a snapshot, so later calls to remember do not change a list the caller already
        // holds.
        return Collections.unmodifiableList(new ArrayList<>(records));
    }

    /**
     * Passes no token, so an existing record for this name loses any stored encrypted login.
     */
    public static synchronized void remember(String username) {
        remember(username, null);
    }

    public static synchronized void remember(String username, byte[] encryptedLogin) {
        load();

        String normalized = normalize(username);
        if (normalized.isEmpty()) {
            return;
        }

        // Names match ignoring case, so "Bob" and "bob" share one record, and the stored name
        // takes the new spelling.
        Record existing = null;
        for (int i = 0; i < records.size(); i++) {
            Record candidate = records.get(i);
            if (candidate.username.equalsIgnoreCase(normalized)) {
                existing = records.remove(i);
                break;
            }
        }

        Record updated;
        if (existing == null) {
            updated = new Record(normalized, System.currentTimeMillis(), null,
                    -1, -1, null, null, -1, null, null, -1, -1);
        } else {
            updated = existing;
        }
        updated = updated.withLogin(normalized, copy(encryptedLogin), System.currentTimeMillis());

        // Moving the record to the front keeps the list ordered by last use; trim then drops the
        // oldest when a sixth name is added.
        records.add(0, updated);
        trim();
        save();
    }

    public static synchronized void rememberAppearance(String username, int gender, int npcDescId,
                                                       int[] equipment, int[] lookColors) {
        load();
        String normalized = normalize(username);
        if (normalized.isEmpty()) {
            return;
        }
        // Only updates a record that already exists; an unknown name is ignored, so remember must
        // run first.
        for (int i = 0; i < records.size(); i++) {
            Record candidate = records.get(i);
            if (!candidate.username.equalsIgnoreCase(normalized)) {
                continue;
            }
            // Skips the disk write when nothing changed. Both the raw and the padded arrays are
            // compared, so a record loaded from an older file is rewritten once.
            if (candidate.gender == gender
                    && candidate.npcDescId == npcDescId
                    && Arrays.equals(candidate.equipment, equipment)
                    && Arrays.equals(candidate.lookColors, lookColors)
                    && Arrays.equals(candidate.appearanceSlots,
                    normalizeIntArray(equipment, MAX_EQUIPMENT))
                    && Arrays.equals(candidate.slotActiveEmoteIds,
                    normalizeIntArray(lookColors, MAX_LOOK_COLORS))) {
                return;
            }
            records.set(i, candidate.withAppearance(gender, npcDescId,
                    copy(equipment), copy(lookColors)));
            save();
            return;
        }
    }

    public static synchronized void clearLoginToken(String username) {
        load();
        String normalized = normalize(username);
        if (normalized.isEmpty()) {
            return;
        }

        for (int i = 0; i < records.size(); i++) {
            Record candidate = records.get(i);
            // Keeps the record's position and lastLogin; a record with no token causes no write.
            if (candidate.username.equalsIgnoreCase(normalized) && candidate.encryptedLogin != null) {
                records.set(i, candidate.withLogin(candidate.username, null, candidate.lastLogin));
                save();
                return;
            }
        }
    }

    private static Record readRecord(DataInputStream in, int version) throws IOException {
        String username = normalize(in.readUTF());
        long lastLogin = in.readLong();
        // Version 1 files hold only a name and timestamp, so the appearance fields start at -1 or
        // null.
        if (version == VERSION_USERNAME_ONLY) {
            return new Record(username, lastLogin, null, -1, -1, null, null, -1, null, null, -1, -1);
        }

        byte[] encryptedLogin = readBytes(in, MAX_TOKEN_BYTES);
        int gender = in.readInt();
        int npcDescId = in.readInt();
        int[] equipment = readIntArray(in, MAX_EQUIPMENT);
        int[] lookColors = readIntArray(in, MAX_LOOK_COLORS);
        // Versions 2 and 3 lack the later fields, so they are derived as in the constructor: slots
        // from equipment, status from gender and tier from combat level.
        int combatLevel = version >= VERSION_WITH_COMBAT ? in.readInt() : -1;
        int[] appearanceSlots = version >= VERSION_EMPS_PROFILE_APPEARANCE
                ? readIntArray(in, MAX_EQUIPMENT)
                : normalizeIntArray(equipment, MAX_EQUIPMENT);
        int[] slotActiveEmoteIds = version >= VERSION_EMPS_PROFILE_APPEARANCE
                ? readIntArray(in, MAX_LOOK_COLORS)
                : normalizeIntArray(lookColors, MAX_LOOK_COLORS);
        int accountStatus = version >= VERSION_EMPS_PROFILE_APPEARANCE
                ? in.readInt()
                : gender;
        int accountLevelOrTier = version >= VERSION_EMPS_PROFILE_APPEARANCE
                ? in.readInt()
                : combatLevel;
        return new Record(username, lastLogin, encryptedLogin, gender, npcDescId,
                equipment, lookColors, combatLevel, appearanceSlots, slotActiveEmoteIds,
                accountStatus, accountLevelOrTier);
    }

    private static void save() {
        File file = getFile();
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }

        // Opening the stream truncates the file first, so a failure part way leaves a short file
        // that the next load rejects and clears.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeInt(MAGIC);
            out.writeByte(VERSION_CURRENT);
            // The field order below must match readRecord's version 4 branch exactly, since the
            // file has no field tags.
            out.writeByte(records.size());
            for (Record record : records) {
                out.writeUTF(record.username);
                out.writeLong(record.lastLogin);
                writeBytes(out, record.encryptedLogin);
                out.writeInt(record.gender);
                out.writeInt(record.npcDescId);
                writeIntArray(out, record.equipment);
                writeIntArray(out, record.lookColors);
                out.writeInt(record.combatLevel);
                // Written through the accessors, so these arrays are always 16 and 5 long, or
                // absent.
                writeIntArray(out, record.appearanceSlots());
                writeIntArray(out, record.slotActiveEmoteIds());
                out.writeInt(record.accountStatus);
                out.writeInt(record.accountLevelOrTier);
            }
        } catch (IOException ex) {
            System.err.println("[RememberedLogins] unable to save login profiles: " + ex);
        }
    }

    private static void trim() {
        while (records.size() > MAX_RECORDS) {
            records.remove(records.size() - 1);
        }
    }

    private static byte[] readBytes(DataInputStream in, int maxLength) throws IOException {
        // Length is an unsigned short, 0 to 65535; zero means no token.
        int length = in.readUnsignedShort();
        if (length <= 0) {
            return null;
        }
        if (length > maxLength) {
            throw new IOException("profile token too large: " + length);
        }
        byte[] out = new byte[length];
        in.readFully(out);
        return out;
    }

    private static void writeBytes(DataOutputStream out, byte[] bytes) throws IOException {
        if (bytes == null || bytes.length == 0) {
            out.writeShort(0);
            return;
        }
        // An oversized token is stored as absent rather than written, so readBytes never meets a
        // length above its limit and reject the file.
        if (bytes.length > MAX_TOKEN_BYTES) {
            out.writeShort(0);
            return;
        }
        out.writeShort(bytes.length);
        out.write(bytes);
    }

    private static int[] readIntArray(DataInputStream in, int maxLength) throws IOException {
        // A length of zero reads back as null, matching writeIntArray writing zero for null or
        // empty arrays.
        int length = in.readUnsignedByte();
        if (length <= 0) {
            return null;
        }
        if (length > maxLength) {
            throw new IOException("profile array too large: " + length);
        }
        int[] out = new int[length];
        for (int i = 0; i < length; i++) {
            out[i] = in.readInt();
        }
        return out;
    }

    private static void writeIntArray(DataOutputStream out, int[] values) throws IOException {
        if (values == null || values.length == 0) {
            out.writeByte(0);
            return;
        }
        out.writeByte(values.length);
        for (int value : values) {
            out.writeInt(value);
        }
    }

    /**
     * Empty and null are treated alike, so a record never holds an empty array.
     */
    private static byte[] copy(byte[] in) {
        if (in == null || in.length == 0) {
            return null;
        }
        byte[] out = new byte[in.length];
        System.arraycopy(in, 0, out, 0, in.length);
        return out;
    }

    private static int[] copy(int[] in) {
        if (in == null || in.length == 0) {
            return null;
        }
        int[] out = new int[in.length];
        System.arraycopy(in, 0, out, 0, in.length);
        return out;
    }

    /**
     * Pads with zeros or cuts to the exact length; for example 12 equipment ids give 16 entries
     * whose last four are 0, while 20 ids keep only the first 16.
     */
    private static int[] normalizeIntArray(int[] in, int length) {
        if (in == null || in.length == 0 || length <= 0) {
            return null;
        }
        int[] out = new int[length];
        System.arraycopy(in, 0, out, 0, Math.min(in.length, out.length));
        return out;
    }

    private static File getFile() {
        return new File(SystemInfo.getGameCacheDir(), "login.dat");
    }

    /**
     * For example "  big_bob  " becomes "big bob"; a longer name is cut to 13 characters, so two
     * names sharing their first 13 characters map to one record.
     */
    private static String normalize(String username) {
        if (username == null) {
            return "";
        }
        String trimmed = username.trim().replace('_', ' ');
        if (trimmed.length() > 13) {
            return trimmed.substring(0, 13);
        }
        return trimmed;
    }
}
