/*
 * Keeps a small on-disk journal of pending error reports, where each entry ties an artifact UUID,
 * a creation time and an owner id to between 1 and 64 ERROR-level records. The first call to a
 * synchronized accessor loads the JSON file once and rebuilds each valid entry from its checked
 * fields. On most load paths it then drops expired and over-limit entries and writes the result
 * back. removeOwner and removeEntry change the in-memory list and then persist all of it. persist
 * writes a temporary file and renames it over the journal while holding an exclusive lock on a
 * sibling lock file.
 */
package app.session;

import app.buffer.JsonNode;
import app.buffer.JsonParser;
import account.LogClient;
import app.input.ObmedexRuntime;
import app.net.AuthServiceClient;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.UUID;

public final class PendingErrorJournal {
    /**
     * Entries are kept in file order, and trimToLimits removes from the front, so earlier entries
     * are the first to be dropped.
     */
    public final ArrayList<JsonNode> pendingEntries = new ArrayList();
    /**
     * Read from last_owner and clamped to at least 0. serialize writes it back, but no method here
     * changes it after load.
     */
    public long lastOwnerId = 0L;
    public boolean loaded = false;

    public final void load() {
        ArrayList entries = this.pendingEntries;
        if (this.loaded) {
            return;
        }
        // Set before reading, so a missing, oversized or corrupt file is never read again by this
        // object.
        this.loaded = true;
        try {
            Path path = pendingFilePath();
            // Missing files, symlinks and files over 128 KiB return from load at once. The file is
            // left untouched and the list stays empty, because pruning and persisting are skipped
            // too.
            if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) || Files.size(path) > 131072L) {
                return;
            }
            JsonParser parser = new JsonParser();
            JsonNode root = parser.parse(new String(Files.readAllBytes(path), StandardCharsets.UTF_8));
            this.lastOwnerId = Math.max(0L, root.getLong(0L, "last_owner"));
            JsonNode pendingArray = root.get("pending");
            if (pendingArray != null) {
                JsonNode entry = pendingArray.child;
                while (entry != null) {
                    JsonNode next = entry.next;
                    // Reading stops after 8 accepted entries, and any later entries in the file
                    // are ignored.
                    if (entries.size() >= 8) {
                        break;
                    }
                    long createdMs = entry.getLong(0L, "created_ms");
                    // A missing owner_id defaults to -1 and a missing created_ms defaults to 0,
                    // and the check below rejects both.
                    long ownerId = entry.getLong(-1L, "owner_id");
                    // A malformed UUID throws and so discards the whole journal. The string
                    // comparison below also rejects UUIDs that are not in canonical form.
                    UUID uuid = UUID.fromString(entry.getString("artifact_uuid"));
                    // Only UUIDv7 ids whose embedded timestamp equals created_ms are accepted.
                    if (ownerId < 0L || createdMs <= 0L || uuid.version() != 7 || !uuid.toString().equals(entry.getString("artifact_uuid")) || uuid.getMostSignificantBits() >>> 16 != createdMs) {
                        entry = next;
                    } else {
                        JsonNode errors = entry.get("errors");
                        if (errors == null) {
                            entry = next;
                        } else {
                            int errorCount = errors.size;
                            // An entry with no errors or with more than 64 is skipped on its own,
                            // without failing the load.
                            if (errorCount < 1 || errorCount > 64) {
                                entry = next;
                            } else {
                                JsonNode storedErrors = new JsonNode(2);
                                JsonNode error = errors.child;
                                while (error != null) {
                                    JsonNode nextError = error.next;
                                    // Any record whose level is not exactly ERROR throws, so a
                                    // single such record empties the whole journal, not only this
                                    // entry.
                                    if ("ERROR".equals(error.getString("level", ""))) {
                                        JsonNode stored = LogClient.newRecord();
                                        String[] keys = new String[]{"message", "exception_class", "stack_trace", "thread", "logged_at"};
                                        for (String key : keys) {
                                            String value = error.getString(key, "");
                                            // Each field has its own cap, which is passed to
                                            // LogClient.redact: stack_trace 8192, message 2048,
                                            // thread 64, and 255 for exception_class and
                                            // logged_at. Missing fields become empty strings.
                                            int limit = key.equals("stack_trace") ? 8192 : (key.equals("message") ? 2048 : (key.equals("thread") ? 64 : 255));
                                            AuthServiceClient.putString(stored, key, LogClient.redact(value, limit));
                                        }
                                        AuthServiceClient.putString(stored, "level", "ERROR");
                                        storedErrors.add(stored);
                                        error = nextError;
                                    } else {
                                        throw new IOException("Invalid error journal");
                                    }
                                }
                                // Entries are rebuilt from the checked fields only, so unknown
                                // keys in the file are not carried over.
                                JsonNode storedEntry = LogClient.newRecord();
                                AuthServiceClient.putString(storedEntry, "artifact_uuid", uuid.toString());
                                AuthServiceClient.putLong(storedEntry, "created_ms", createdMs);
                                AuthServiceClient.putLong(storedEntry, "owner_id", ownerId);
                                JsonNode sealedNode = entry.get("sealed");
                                // sealed defaults to true when it is absent, is not a scalar
                                // value, or is JSON null.
                                storedEntry.addChild(new JsonNode(sealedNode == null || !sealedNode.isValue() || sealedNode.isNull() ? true : sealedNode.asBoolean()), "sealed");
                                storedEntry.addChild(storedErrors, "errors");
                                entries.add(storedEntry);
                                entry = next;
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // This throws away every entry collected so far. Execution then falls through to
            // persist, so a corrupt journal is replaced by one with no entries, and last_owner
            // keeps whatever value was read before the failure.
            entries.clear();
        }
        this.pruneExpired();
        this.trimToLimits();
        this.persist();
    }

    public final void pruneExpired() {
        long now = System.currentTimeMillis();
        // Entries expire 86,400,000 ms (24 hours) after created_ms. Because the test is <=, an
        // entry created exactly 24 hours ago is removed.
        this.pendingEntries.removeIf((entry) -> entry.getLong(0L, "created_ms") + 86400000L <= now);
    }

    public final void trimToLimits() {
        while (!this.pendingEntries.isEmpty()) {
            int errors = 0;
            for (JsonNode entry : this.pendingEntries) {
                // This relies on every entry having an errors array, which load guarantees.
                errors += entry.get("errors").size;
            }
            // The limits are at most 8 entries, 256 errors in total and 128 KiB serialized, and
            // they are rechecked after each removal. For example, 9 entries of 64 errors (576 in
            // total) lose their first five entries before reaching 4 × 64 = 256.
            if (this.pendingEntries.size() <= 8 && errors <= 256 && this.serialize().length <= 131072) {
                return;
            }
            this.pendingEntries.remove(0);
        }
    }

    public final byte[] serialize() {
        JsonNode root = LogClient.newRecord();
        JsonNode entries = new JsonNode(2);
        AuthServiceClient.putLong(root, "last_owner", this.lastOwnerId);
        for (JsonNode entry : this.pendingEntries) {
            // Each entry is copied by round-tripping its JSON text, so root is built from freshly
            // parsed nodes instead of the list's own.
            entries.add(new JsonParser().parse(entry.toJson()));
        }
        root.addChild(entries, "pending");
        return root.toJson().getBytes(StandardCharsets.UTF_8);
    }

    public final boolean persist() {
        Path tmp = pendingFilePath().resolveSibling("pending-errors.tmp");
        Path lockPath = pendingFilePath().resolveSibling("pending-errors.lock");
        // The lock file is opened without following a symlink and is never deleted here. Holding
        // the lock on it keeps concurrent writers from overlapping.
        try (FileChannel lockChannel = FileChannel.open(lockPath, StandardOpenOption.CREATE, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS)) {
            if (!Files.isRegularFile(lockPath, LinkOption.NOFOLLOW_LINKS)) {
                return false;
            }
            // A hard-linked lock file is refused; the check is skipped where link counts are unsupported.
            int linkCount;
            try {
                linkCount = ((Number) Files.getAttribute(lockPath, "unix:nlink", LinkOption.NOFOLLOW_LINKS)).intValue();
            }
            catch (UnsupportedOperationException unsupportedOperationException) {
                linkCount = 1;
            }
            if (linkCount != 1) {
                return false;
            }
            try {
                Files.setPosixFilePermissions(lockPath, PosixFilePermissions.fromString("rw-------"));
            }
            catch (UnsupportedOperationException unsupportedOperationException) {
                // not a POSIX file system
            }
            // tryLock does not wait. If another process holds the lock, false is returned and the
            // in-memory list stays unsaved until the next persist. Within the same JVM an
            // overlapping lock throws, which the outer catch also turns into false.
            try (FileLock lock = lockChannel.tryLock()) {
                if (lock == null) {
                    return false;
                }
                try {
                    byte[] bytes = this.serialize();
                    // The size is checked again because the list may have changed since
                    // trimToLimits last ran.
                    if (bytes.length > 131072) {
                        return false;
                    }
                    // A stale temp file is removed first, because createFile fails on an existing
                    // path. Owner-only permissions are then set before any data is written.
                    Files.deleteIfExists(tmp);
                    Files.createFile(tmp);
                    try {
                        Files.setPosixFilePermissions(tmp, PosixFilePermissions.fromString("rw-------"));
                    }
                    catch (UnsupportedOperationException unsupportedOperationException) {
                        // not a POSIX file system
                    }
                    try (FileChannel channel = FileChannel.open(tmp, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS);){
                        ByteBuffer buffer = ByteBuffer.wrap(bytes);
                        while (buffer.hasRemaining()) {
                            channel.write(buffer);
                        }
                        // This forces the bytes to storage before the rename, so the file that
                        // replaces the journal is complete.
                        channel.force(true);
                    }
                    try {
                        // Where the file system supports it, the journal is replaced in one step.
                        // Otherwise a plain replacing move is used.
                        Files.move(tmp, PendingErrorJournal.pendingFilePath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
                    }
                    catch (AtomicMoveNotSupportedException ex) {
                        Files.move(tmp, PendingErrorJournal.pendingFilePath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    return true;
                }
                finally {
                    // After a successful move the temp path no longer exists, so this only cleans
                    // up after a failure.
                    Files.deleteIfExists(tmp);
                }
            }
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * The first call triggers the one-time load.
     */
    public final synchronized long getLastOwnerId() {
        this.load();
        return this.lastOwnerId;
    }

    public final synchronized void removeOwner(long ownerId) {
        this.load();
        // Only entries whose owner_id equals ownerId are kept, and the entries of every other
        // owner are removed.
        this.pendingEntries.removeIf((entry) -> entry.getLong(-1L, "owner_id") != ownerId);
        this.persist();
    }

    public final synchronized void removeEntry(String uuid) {
        this.load();
        // Matches on the canonical UUID string that load stored. If persist fails, the result is
        // ignored and the removal exists only in memory.
        this.pendingEntries.removeIf((entry) -> entry.getString("artifact_uuid").equals(uuid));
        this.persist();
    }

    public static Path pendingFilePath() {
        // The temp file and the lock file are created next to this path in the same logs
        // directory.
        return new File(ObmedexRuntime.getSubDirectory("logs"), "pending-errors.json").toPath();
    }
}
