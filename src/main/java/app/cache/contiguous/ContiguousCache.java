/*
 * A content-addressed disk cache: validated records are appended to numbered segment files and
 * located by the SHA-256 of a namespace, a NUL byte and a key. New locations and tombstones first
 * sit in pendingEntries, then compact appends them to the journal as 84-byte entries and commits
 * them by rewriting the 8-byte committed length at journal offset 8. From time to time an index
 * snapshot is written, so that opening a cache replays only the journal tail. Instances in one
 * process that share a directory synchronize on one shared monitor, and processes exclude each
 * other with an OS lock on the lock file. Mutations need both the monitor and the exclusive file
 * lock, and every public operation fails once close has run.
 */
package app.cache.contiguous;

import app.tasks.DispatchRunnable;
import cache.PerThreadSlot;
import app.passkey.GlConstants;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

public final class ContiguousCache implements Closeable {
  /**
   * 256L << 20 is 268435456 bytes; an append that would pass this size starts a new segment.
   */
  private static final long SEGMENT_LIMIT = 256L << 20;
  public static final long COMPACT_INTERVAL_NANOS = TimeUnit.SECONDS.toNanos(5);
  /**
   * Maps canonical directory paths to one monitor per directory. File locks are held per process,
   * so threads and instances inside one JVM need this shared object to exclude each other.
   */
  public static final ConcurrentHashMap<String, Object> LOCKS_BY_PATH = new ConcurrentHashMap<>();
  public static final PerThreadSlot DIGESTS = new PerThreadSlot(2),
      CHAR_BUFFERS = new PerThreadSlot(3);
  /**
   * One daemon thread shared by every cache instance runs each instance's periodic maintenance
   * task.
   */
  public static final ScheduledExecutorService SCHEDULER =
      Executors.newSingleThreadScheduledExecutor(new DaemonThreadFactory(0));
  public final File cacheDir, indexFile;
  public final RandomAccessFile lockFile, journalFile;
  /**
   * Segment handles are opened lazily by openSegment and stay open until close.
   */
  public final LinkedHashMap<Integer, RandomAccessFile> segmentFiles = new LinkedHashMap<>();
  /**
   * pendingEntries holds uncommitted records keyed by the hex key hash, so a later record for a
   * key replaces an earlier one. pendingByHash holds only non-negative-length records, keyed by
   * hex content hash, for deduplication.
   */
  public final LinkedHashMap<String, CacheRecord> pendingEntries = new LinkedHashMap<>(),
      pendingByHash = new LinkedHashMap<>();
  /**
   * index maps key hashes to records, tombstones included. committedIndex maps content hashes to
   * stored locations of live records only.
   */
  public final RecordTable index = new RecordTable(),
      committedIndex = new RecordTable(false);
  public final Object monitor;
  public final ScheduledFuture<?> maintenanceTask;
  /**
   * Journal byte offset up to which entries have been applied to the in-memory indexes; 16 is the
   * header size, meaning no entries.
   */
  public long indexedLength = 16L;
  public int journalEntryCount, maxSegment;
  public long lastCompactNanos = System.nanoTime(), pendingSinceNanos;
  public boolean fsyncSupported = true, closed;

  public ContiguousCache(File directory) throws IOException {
    this.cacheDir = directory.getCanonicalFile();
    // The deepest already existing ancestor is found before mkdirs, so the directory fsync walk
    // below also reaches every directory this call creates.
    File existingParent = cacheDir;
    while (existingParent != null && !existingParent.isDirectory())
      existingParent = existingParent.getParentFile();
    if (!cacheDir.isDirectory() && !cacheDir.mkdirs() && !cacheDir.isDirectory())
      throw new IOException("could not create contiguous cache " + directory);
    Object processLock = new Object();
    // putIfAbsent makes concurrent constructors for the same path agree on a single monitor
    // object.
    Object existingLock = LOCKS_BY_PATH.putIfAbsent(cacheDir.getPath(), processLock);
    monitor = existingLock == null ? processLock : existingLock;
    indexFile = new File(cacheDir, "index");
    lockFile = new RandomAccessFile(new File(cacheDir, "lock"), "rw");
    journalFile = new RandomAccessFile(new File(cacheDir, "journal"), "rw");
    try {
      synchronized (monitor) {
        try (FileLock ignored = lockFile.getChannel().lock()) {
          // A fresh journal gets a 16-byte header: an int tag, version 1 and a committed length of
          // 16, meaning no entries yet.
          if (journalFile.length() == 0) {
            ByteBuffer head = ByteBuffer.allocate(16).putInt(1482246705).putInt(1)
                .putLong(16);
            head.flip();
            writeFully(journalFile.getChannel(), head, 0);
            journalFile.getChannel().force(true);
          }
          // The order matters: the header must be sane before readIndex compares the snapshot with
          // the journal length, and refresh(true) then replays and repairs whatever follows the
          // snapshot.
          validateJournalHeader();
          readIndex();
          refresh(true);
          String[] segmentNames = cacheDir.list();
          if (segmentNames == null) throw new IOException("could not list contiguous cache");
          // Parses segment numbers from names like segment-12.data: substring(8, length - 5)
          // strips the 8-char prefix and 5-char suffix, giving 12. Unparsable names are ignored.
          for (String name : segmentNames)
            if (name.startsWith(
                "segment-") && name.endsWith(".data")) {
              try {
                maxSegment = Math.max(maxSegment, Integer.parseInt(
                    name.substring(8, name.length() - 5)));
              } catch (NumberFormatException ignoredFormat) {
              }
            }
          for (File directorySync = cacheDir; directorySync != null; directorySync =
              directorySync.getParentFile()) {
            fsyncDirectory(directorySync);
            if (directorySync.equals(existingParent)) break;
          }
        }
      }
    } catch (IOException exception) {
      // On failure both files are closed and close errors are attached as suppressed, then the
      // original exception is rethrown; the maintenance task is scheduled only after a successful
      // open.
      try {
        journalFile.close();
      } catch (IOException closeException) {
        exception.addSuppressed(closeException);
      }
      try {
        lockFile.close();
      } catch (IOException closeException) {
        exception.addSuppressed(closeException);
      }
      throw exception;
    }
    maintenanceTask = SCHEDULER.scheduleWithFixedDelay(
        new DispatchRunnable(4, this), 1, 1,
        TimeUnit.SECONDS);
  }

  /**
   * Two hex chars per byte. For example (byte) 0xAB is sign-extended to 0xFFFFFFAB, but the & 0x0F
   * masks still yield 'a' and 'b'. 32-byte digests reuse a per-thread char buffer, which new
   * String copies.
   */
  public static String toHex(byte[] bytes) {
    char[] digits = bytes.length == 32 ? (char[]) CHAR_BUFFERS.get() : new char[bytes.length * 2];
    final String alphabet = "0123456789abcdef";
    for (int i = 0; i < bytes.length; i++) {
      digits[i * 2] = alphabet.charAt((bytes[i] >>> 4) & 0x0F);
      digits[i * 2 + 1] = alphabet.charAt(bytes[i] & 0x0F);
    }
    return new String(digits);
  }

  public void checkNotClosed() throws IOException {
    if (closed) throw new IOException("contiguous cache is closed");
  }

  /**
   * The record must pass ArchiveCodec.isArchive and be 12 bytes to 64 MiB long. The unsigned int
   * at offset 8 must equal length minus 12, so a 100-byte record carries 88 there, and the
   * unsigned int at offset 4 may not exceed 67108864.
   */
  public void put3(String nodeTableName, String payloadTableName, String encodedTableName,
      String sourceKey, String sha256Hex, byte[] data) throws IOException {
    if (!ArchiveCodec.isArchive(data)
        || data.length < 12 || data.length > 64 * 1024 * 1024
        || ArchiveCodec.readUnsignedInt(8, data) != data.length - 12L
        || ArchiveCodec.readUnsignedInt(4, data)
            > 67108864L)
      throw new IOException("only bounded XLC1 records may enter the contiguous cache");
    // The primary key comes from the node and payload names; an optional second key from the
    // encoded table name and source key points at the same bytes.
    byte[] encodedHash = computeKeyHash(nodeTableName, payloadTableName),
        payloadKey = encodedTableName == null ? null : computeKeyHash(encodedTableName, sourceKey);
    MessageDigest digest = (MessageDigest) DIGESTS.get();
    digest.reset();
    // The content hash is computed outside the monitor; a caller-supplied hex identity must match
    // it exactly.
    byte[] bytes = digest.digest(data);
    if (sha256Hex != null && !java.util.Arrays.equals(bytes, hexToBytes(sha256Hex)))
      throw new IOException("cache encoded-content identity mismatch");
    synchronized (monitor) {
      checkNotClosed();
      try (FileLock ignored = lockFile.getChannel().lock()) {
        // Replaying under the exclusive lock makes the existence checks below see commits made by
        // other processes.
        refresh(true);
        CacheRecord current = pendingEntries.get(toHex(encodedHash));
        if (current == null) current = index.find(encodedHash);
        CacheRecord existing;
        if (payloadKey == null) existing = null;
        else if ((existing = pendingEntries.get(toHex(payloadKey))) == null)
          existing = index.find(payloadKey);
        // Nothing is written when the primary key already holds identical content and the second
        // key is absent or also holds it.
        boolean exists = current != null && current.length >= 0 && java.util.Arrays.equals(
            current.contentHash, bytes);
        if (!exists || (payloadKey != null && (existing == null || existing.length < 0
            || !java.util.Arrays.equals(existing.contentHash, bytes)))) {
          // Reuse already stored bytes with the same content hash when they still match
          CacheRecord content = committedIndex.find(bytes);
          if (content == null) content = pendingByHash.get(toHex(bytes));
          if (content != null) {
            RandomAccessFile segment = openSegment(content.segment);
            byte[] backing = new byte[data.length];
            if (content.length != data.length || content.offset < 0
                || content.offset > segment.length() - content.length
                || !readFully(segment.getChannel(), ByteBuffer.wrap(backing), content.offset)
                || !java.util.Arrays.equals(backing, data)) content = null;
          }
          if (content == null || content.length != data.length) {
            RandomAccessFile segment = openSegment(maxSegment);
            long offset = segment.length();
            // Written as offset > LIMIT - length so the test cannot overflow. nextSegmentNumber
            // updates maxSegment, which is why the record below records maxSegment.
            if (offset > SEGMENT_LIMIT - data.length) {
              segment = openSegment(nextSegmentNumber());
              offset = segment.length();
            }
            // Segment bytes are not forced here; compact forces every open segment before any
            // journal entry can point at them.
            writeFully(segment.getChannel(), ByteBuffer.wrap(data), offset);
            content = new CacheRecord(encodedHash, bytes, offset, data.length, maxSegment);
          } else content = new CacheRecord(encodedHash, bytes, content.offset, content.length,
              content.segment);
          addEntry(content);
          // When both keys hash to the same value only one record is queued.
          if (payloadKey != null && !java.util.Arrays.equals(encodedHash, payloadKey))
            addEntry(new CacheRecord(payloadKey, bytes, content.offset, content.length,
                content.segment));
        } else return;
      }
      // Runs after the file lock is released, because flush takes that lock again and an
      // overlapping lock on the same channel in one JVM throws.
      if (pendingEntries.size() >= 4096 || pendingByHash.size() >= 4096) flush();
    }
  }

  /**
   * Rescans the directory because other processes may have created higher segments than this
   * instance has seen. Refusing at Integer.MAX_VALUE keeps highest + 1 from wrapping negative.
   */
  public int nextSegmentNumber() throws IOException {
    int highest = maxSegment;
    String[] names = cacheDir.list();
    if (names == null)
      throw new IOException("could not list cache segments");
    for (String name : names)
      if (name.startsWith(
          "segment-") && name.endsWith(".data")) {
        try {
          highest = Math.max(highest, Integer.parseInt(name.substring(8, name.length() - 5)));
        } catch (NumberFormatException ignored) {
        }
      }
    if (highest == Integer.MAX_VALUE) throw new IOException("cache segment limit reached");
    return maxSegment = highest + 1;
  }

  /**
   * Pending records win over the index because they are newer. Any negative length counts as a
   * miss, and so does a content hash that differs from the expected one.
   */
  public Object get(String nodeTableName, String payloadTableName, String expectedIdentity,
          boolean transferable) throws IOException {
    byte[] keyHash = computeKeyHash(nodeTableName, payloadTableName),
        expectedHash = expectedIdentity == null ? null : hexToBytes(expectedIdentity);
    synchronized (monitor) {
      checkNotClosed();
      // Non-forced refresh takes only a shared lock, and only when the on-disk commit point has
      // moved.
      refresh(false);
      CacheRecord record = pendingEntries.get(toHex(keyHash));
      if (record == null) record = index.find(keyHash);
      if (record == null || record.length < 0
          || expectedHash != null && !java.util.Arrays.equals(expectedHash, record.contentHash))
        return null;
      RandomAccessFile segment = openSegment(record.segment);
      // Out-of-range, unreadable or hash-mismatched bytes evict the key through evictIfMatches and
      // report a miss. The monitor is reentrant, so that nested call is allowed.
      if (record.length > 64 * 1024 * 1024 || record.offset < 0
          || record.offset > segment.length() - record.length) {
        evictIfMatches(nodeTableName, payloadTableName, toHex(record.contentHash));
        return null;
      }
      byte[] data = new byte[record.length];
      if (!readFully(segment.getChannel(), ByteBuffer.wrap(data), record.offset)) {
        evictIfMatches(nodeTableName, payloadTableName, toHex(record.contentHash));
        return null;
      }
      MessageDigest digest = (MessageDigest) DIGESTS.get();
      digest.reset();
      if (!java.util.Arrays.equals(digest.digest(data), record.contentHash)) {
        evictIfMatches(nodeTableName, payloadTableName, toHex(record.contentHash));
        return null;
      }
      return transferable ? new TransferableRecord(data, record.contentHash)
          : data;
    }
  }

  /**
   * Records length -2 under the "default" namespace. get treats it as a miss, but isDeleted
   * reports true only for -1. The entry is journaled immediately.
   */
  public void markStale(String nodeTableName) throws IOException {
    synchronized (monitor) {
      checkNotClosed();
      addEntry(new CacheRecord(computeKeyHash("default", nodeTableName),
          new byte[32], 0, -2, 0));
      flush();
    }
  }

  /**
   * Conditional removal: the tombstone is written only if the key still maps to the given content,
   * so a concurrent put of new content survives. compact is called directly because this method
   * already holds the file lock.
   */
  public void evictIfMatches(String nodeTableName, String payloadTableName, String sha256Hex)
      throws IOException {
    byte[] keyHash = computeKeyHash(nodeTableName, payloadTableName),
        expectedHash = hexToBytes(sha256Hex);
    synchronized (monitor) {
      checkNotClosed();
      try (FileLock ignored = lockFile.getChannel().lock()) {
        refresh(true);
        CacheRecord current = pendingEntries.get(toHex(keyHash));
        if (current == null) current = index.find(keyHash);
        if (current != null && current.length >= 0 && java.util.Arrays.equals(current.contentHash,
            expectedHash)) {
          addEntry(new CacheRecord(keyHash, new byte[32], 0, -1, 0));
          compact();
        }
      }
    }
  }

  /**
   * Unconditional tombstone, journaled at once through flush.
   */
  public void delete(String nodeTableName, String payloadTableName) throws IOException {
    synchronized (monitor) {
      checkNotClosed();
      // A length of -1 marks the key as deleted
      addEntry(new CacheRecord(computeKeyHash(nodeTableName, payloadTableName),
          new byte[32], 0, -1, 0));
      flush();
    }
  }

  public boolean isDeleted(String fileId) throws IOException {
    byte[] keyHash = computeKeyHash("default", fileId);
    synchronized (monitor) {
      checkNotClosed();
      refresh(false);
      CacheRecord record = pendingEntries.get(toHex(keyHash));
      if (record == null) record = index.find(keyHash);
      // Only -1, as written by delete and evictIfMatches, counts as deleted; -2 from markStale
      // does not.
      return record != null && record.length == -1;
    }
  }

  public void flush() throws IOException {
    synchronized (monitor) {
      checkNotClosed();
      // Nothing pending means no lock and no journal write.
      if (pendingEntries.isEmpty()) return;
      try (FileLock ignored = lockFile.getChannel().lock()) {
        compact();
      } catch (IOException exception) {
        throw exception;
      }
    }
  }

  /**
   * Precondition: the caller holds both the monitor and the exclusive file lock.
   */
  public void compact() throws IOException {
    RandomAccessFile previousJournal = journalFile;
    // The segments and the directory are forced first, so a committed journal entry never refers
    // to data that is not yet durable.
    refresh(true);
    for (RandomAccessFile segmentFile : segmentFiles.values())
      segmentFile.getChannel().force(true);
    File directory = cacheDir;
    fsyncDirectory(directory);
    // The commit point before appending is kept as the rollback target; after refresh(true) it
    // equals the on-disk committed length.
    long committedLength = indexedLength;
    long journalOffset = committedLength;
    LinkedHashMap<String, CacheRecord> pendingRecords = pendingEntries;
    try {
      // Each journal record: key hash, content hash, offset, length, segment and a CRC32 (84 bytes)
      ByteBuffer buffer = ByteBuffer.allocate(Math.min(512,
          pendingRecords.size()) * 84);
      CRC32 entryCrc = new CRC32();
      for (CacheRecord record : pendingRecords.values()) {
        if (buffer.remaining() < 84) {
          int byteCount = buffer.position();
          buffer.flip();
          writeFully(previousJournal.getChannel(), buffer, journalOffset);
          journalOffset += byteCount;
          buffer.clear();
        }
        int start = buffer.position();
        buffer.put(record.keyHash).put(record.contentHash)
            .putLong(record.offset).putInt(record.length).putInt(record.segment);
        entryCrc.reset();
        // The CRC covers the 80 bytes of key hash, content hash, offset, length and segment, and
        // is stored as the last 4 bytes.
        entryCrc.update(buffer.array(), start, 80);
        buffer.putInt((int) entryCrc.getValue());
      }
      if (buffer.position() > 0) {
        int byteCount = buffer.position();
        buffer.flip();
        writeFully(previousJournal.getChannel(), buffer, journalOffset);
        journalOffset += byteCount;
      }
      // The entries are forced before the new committed length is written at offset 8 and forced
      // again, so readers never see a commit point beyond durable entries.
      previousJournal.getChannel().force(true);
      ByteBuffer committed = ByteBuffer.allocate(8).putLong(journalOffset);
      committed.flip();
      writeFully(previousJournal.getChannel(), committed, 8);
      previousJournal.getChannel().force(true);
    } catch (IOException exception) {
      // Roll the journal back to the last commit point
      previousJournal.setLength(committedLength);
      ByteBuffer committed = ByteBuffer.allocate(8).putLong(committedLength);
      committed.flip();
      writeFully(previousJournal.getChannel(), committed, 8);
      throw exception;
    }
    for (CacheRecord record : pendingRecords.values()) {
      index.putRecord(record);
      // committedIndex is keyed by content hash, so the record is rebuilt with contentHash in the
      // key position; tombstones are left out.
      if (record.length >= 0) committedIndex.putRecord(new CacheRecord(record.contentHash,
          record.contentHash, record.offset, record.length, record.segment));
    }
    journalEntryCount += pendingRecords.size();
    pendingRecords.clear();
    pendingByHash.clear();
    indexedLength = journalOffset;
    // A snapshot is taken after 32768 journaled entries or 5 seconds since the last one. The
    // header holds an int tag, version, indexedLength and entry count, followed by a CRC of those
    // 20 bytes.
    if (journalEntryCount >= 32768
        || System.nanoTime() - lastCompactNanos >= COMPACT_INTERVAL_NANOS) {
      File next = new File(directory, "index.next");
      try (RandomAccessFile file = new RandomAccessFile(next, "rw")) {
        file.setLength(0);
        ByteBuffer head = ByteBuffer.allocate(24);
        head.putInt(1482246449).putInt(1).putLong(indexedLength)
            .putInt(index.size);
        byte[] headBytes = head.array();
        CRC32 headCrc = new CRC32();
        headCrc.update(headBytes, 0, 20);
        head.putInt((int) headCrc.getValue());
        head.flip();
        writeFully(file.getChannel(), head, 0);
        index.writeTo(file.getChannel());
        file.getChannel().force(true);
      }
      // Writing index.next and then atomically renaming it means readers see either the old
      // snapshot or the complete new one.
      Files.move(next.toPath(), indexFile.toPath(), StandardCopyOption.ATOMIC_MOVE,
          StandardCopyOption.REPLACE_EXISTING);
      fsyncDirectory(directory);
      journalEntryCount = 0;
      lastCompactNanos = System.nanoTime();
    }
  }

  /**
   * Any mismatch returns with the indexes untouched, leaving a full journal replay from offset 16
   * to rebuild them. The snapshot must end inside the journal on an 84-byte boundary and the file
   * must hold exactly 24 + count * 84 bytes.
   */
  public void readIndex() throws IOException {
    File fileToRead = indexFile;
    if (!fileToRead.isFile()) return;
    try (RandomAccessFile file = new RandomAccessFile(fileToRead, "r")) {
      ByteBuffer head = ByteBuffer.allocate(24);
      if (!readFully(file.getChannel(), head, 0)) return;
      byte[] headBytes = head.array();
      head.flip();
      if (head.getInt() != 1482246449 || head.getInt() != 1) return;
      long candidateLength = head.getLong();
      int candidateCount = head.getInt(), headCrc = head.getInt();
      if (candidateCount < 0 || candidateLength < 16 || candidateLength > journalFile.length()
          || (candidateLength - 16) % 84 != 0
          || file.length() != 24L + candidateCount * 84L)
        return;
      CRC32 crc = new CRC32();
      crc.update(headBytes, 0, 20);
      if (headCrc != (int) crc.getValue()) return;
      RecordTable terminal = new RecordTable();
      int capacity;
      // Doubles capacity until the table stays under 70% full. With 100 entries, 128 fails (1010
      // >= 896) and 256 passes (1010 < 1792).
      for (capacity = terminal.keys.length;
          (candidateCount + 1L) * 10 >= capacity * 7L; capacity *= 2) {
        if (capacity > 33554431)
          throw new IOException("contiguous cache index exceeds array bounds");
      }
      if (capacity != terminal.keys.length) terminal.resize(capacity);
      ByteBuffer buffer = ByteBuffer.allocate(84 * 512);
      CRC32 entryCrc = new CRC32();
      // Entries load into a temporary table, so a negative slot from readEntry abandons the whole
      // snapshot instead of leaving a half-filled index.
      for (int ordinal = 0; ordinal < candidateCount; ordinal += 512) {
        int batch = Math.min(512, candidateCount - ordinal);
        buffer.clear().limit(batch * 84);
        if (!readFully(file.getChannel(), buffer, 24 + ordinal * 84L))
          return;
        for (int entry = 0; entry < batch; entry++) {
          int slot = terminal.readEntry(buffer,
              entry * 84, entryCrc);
          if (slot < 0) return;
        }
      }
      index.copyFrom(terminal);
      for (int slot = terminal.used.nextSetBit(0); slot >= 0;
          slot = terminal.used.nextSetBit(slot + 1)) {
        if (terminal.lengths[slot] >= 0) committedIndex.copyEntry(terminal, slot);
      }
      indexedLength = candidateLength;
    }
  }

  /**
   * force = true replays with repair and needs the exclusive lock because it may truncate. The
   * cheap path reads the commit point without any lock.
   */
  public void refresh(boolean force) throws IOException {
    if (!force) {
      ByteBuffer committedLength = ByteBuffer.allocate(8);
      if (!readFully(journalFile.getChannel(), committedLength, 8)) throw new IOException(
          "incomplete cache journal commit point");
      committedLength.flip();
      if (committedLength.getLong() == indexedLength) return;
      try (FileLock ignored = lockFile.getChannel().lock(0, Long.MAX_VALUE, true)) {
        replayJournal(false);
      }
      return;
    }
    replayJournal(force);
  }

  public void replayJournal(boolean repair) throws IOException {
    ByteBuffer head = ByteBuffer.allocate(8);
    RandomAccessFile sourceJournal = journalFile;
    if (!readFully(sourceJournal.getChannel(), head, 8)) throw new IOException(
        "incomplete cache journal commit point");
    head.flip();
    long committedLength = head.getLong(), currentLength = sourceJournal.length();
    // Repair rounds the commit point down to whole entries within the real file. A committed
    // length of 278 gives (278 - 16) % 84 = 10, so 268 is used.
    if (repair && committedLength >= 16) {
      long readable = Math.min(committedLength, currentLength);
      committedLength = readable - (readable - 16) % 84;
    }
    if (committedLength < 16 || committedLength > currentLength
        || (committedLength - 16) % 84 != 0)
      throw new IOException("invalid cache journal commit point");
    // A commit point behind what has been applied means the journal was reset or rewritten, so the
    // indexes are rebuilt from the start.
    if (committedLength < indexedLength) {
      index.reset();
      committedIndex.reset();
      indexedLength = 16;
    }
    int maxEvents = (int) Math.min(512, (committedLength - indexedLength) / 84);
    ByteBuffer buffer = ByteBuffer.allocate(maxEvents * 84);
    CRC32 entryCrc = new CRC32();
    // Entries are read in batches of up to 512. Entries that readEntry rejects are skipped but
    // still advance indexedLength, and a short read stops replay early.
    for (; indexedLength <= committedLength - 84;) {
      int events = (int) Math.min(maxEvents,
          (committedLength - indexedLength) / 84);
      buffer.clear().limit(events * 84);
      if (!readFully(sourceJournal.getChannel(), buffer, indexedLength)) break;
      for (int event = 0; event < events; event++) {
        int slot = index.readEntry(buffer,
            event * 84, entryCrc);
        if (slot >= 0 && index.lengths[slot] >= 0) committedIndex.copyEntry(
            index, slot);
        indexedLength += 84;
      }
    }
    // Trims bytes past the last applied entry and rewrites the commit point to match.
    if (repair && indexedLength != sourceJournal.length()) {
      sourceJournal.setLength(indexedLength);
      ByteBuffer committed = ByteBuffer.allocate(8).putLong(indexedLength);
      committed.flip();
      writeFully(sourceJournal.getChannel(), committed, 8);
      sourceJournal.getChannel().force(true);
    }
  }

  /**
   * A file shorter than the header is rewritten. The known tag with another version fails rather
   * than being overwritten; an unknown tag or a misaligned committed length triggers a reset.
   */
  public void validateJournalHeader() throws IOException {
    RandomAccessFile journal = journalFile;
    if (journal.length() < 16) {
      resetJournal();
      return;
    }
    ByteBuffer head = ByteBuffer.allocate(16);
    if (!readFully(journal.getChannel(), head, 0))
      throw new IOException("incomplete cache journal header");
    head.flip();
    int magic = head.getInt(), version = head.getInt();
    if (magic == 1482246705 && version != 1)
      throw new IOException("unsupported contiguous cache journal");
    long committedLength = head.getLong();
    if (magic != 1482246705 || committedLength < 16
        || (committedLength - 16) % 84 != 0)
      resetJournal();
  }

  /**
   * Keeps whole entries after the header and commits them; a 200-byte file becomes 16 + (184 / 84)
   * * 84 = 184 bytes.
   */
  public void resetJournal() throws IOException {
    RandomAccessFile previousJournal = journalFile;
    long length = previousJournal.length();
    long truncateLength = length < 16 ? 16
        : 16 + (length - 16) / 84 * 84;
    ByteBuffer head = ByteBuffer.allocate(16).putInt(1482246705).putInt(1)
        .putLong(truncateLength);
    head.flip();
    writeFully(previousJournal.getChannel(), head, 0);
    previousJournal.setLength(truncateLength);
    previousJournal.getChannel().force(true);
    fsyncDirectory(cacheDir);
  }

  public RandomAccessFile openSegment(int number) throws IOException {
    if (number < 0)
      throw new IOException("invalid cache segment");
    RandomAccessFile file = segmentFiles.get(number);
    if (file == null) {
      File segmentFile = new File(cacheDir, GlConstants.joinIntString(
          number, "segment-", ".data"));
      // Mode "rw" creates a missing segment file.
      file = new RandomAccessFile(segmentFile, "rw");
      segmentFiles.put(number, file);
    }
    return file;
  }

  public void addEntry(CacheRecord record) {
    Map<String, CacheRecord> map = pendingEntries;
    // Records when the pending batch started, only on the transition from empty.
    if (map.isEmpty()) pendingSinceNanos = System.nanoTime();
    map.put(toHex(record.keyHash), record);
    if (record.length >= 0) pendingByHash.put(toHex(record.contentHash), record);
  }

  /**
   * A second call returns at once. Flush runs before closed is set because flush rejects a closed
   * cache; the first error is thrown and later close errors are suppressed into it.
   */
  @Override
  public void close() throws IOException {
    synchronized (monitor) {
      if (closed) return;
      maintenanceTask.cancel(false);
      IOException failure = null;
      try {
        flush();
      } catch (IOException exception) {
        failure = exception;
      }
      closed = true;
      ArrayList<RandomAccessFile> files = new ArrayList<>(
          segmentFiles.values());
      files.add(journalFile);
      files.add(lockFile);
      for (RandomAccessFile file : files)
        try {
          file.close();
        } catch (IOException closeException) {
          if (failure == null) failure = closeException;
          else failure.addSuppressed(closeException);
        }
      if (failure != null) throw failure;
    }
  }

  /**
   * Once disabled, directory fsync stays off for this instance. Only UnsupportedOperationException
   * disables it; other I/O errors propagate.
   */
  public void fsyncDirectory(File directory) throws IOException {
    if (!fsyncSupported) return;
    if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows")) {
      fsyncSupported = false;
      return;
    }
    try (FileChannel channel = FileChannel.open(directory.toPath(), StandardOpenOption.READ)) {
      channel.force(true);
    } catch (UnsupportedOperationException exception) {
      fsyncSupported = false;
      if (ArchiveCodec.debug) System.err.println(
          "[Cache] filesystem does not support directory force");
    }
  }

  /**
   * Exactly 64 hex digits in either case, else IOException.
   */
  public static byte[] hexToBytes(String hex) throws IOException {
    if (hex.length() != 64)
      throw new IOException("invalid SHA-256 identity");
    byte[] bytes = new byte[32];
    for (int i = 0; i < bytes.length; i++) {
      int high = Character.digit(hex.charAt(i * 2), 16),
          low = Character.digit(hex.charAt(i * 2 + 1), 16);
      if (high < 0 || low < 0)
        throw new IOException("invalid SHA-256 identity");
      bytes[i] = (byte) ((high << 4) | low);
    }
    return bytes;
  }

  /**
   * NUL is forbidden in both parts, so ("ab", "c") and ("a", "bc") hash "ab\0c" and "a\0bc" and
   * cannot collide. An empty source key is allowed; an empty namespace is not.
   */
  public static byte[] computeKeyHash(String namespace, String sourceKey) throws IOException {
    if (namespace == null || namespace.isEmpty() || sourceKey == null
        || namespace.indexOf('\0') >= 0 || sourceKey.indexOf('\0') >= 0)
      throw new IOException("invalid cache generation or key");
    byte[] identity = (namespace + '\0' + sourceKey).getBytes(StandardCharsets.UTF_8);
    MessageDigest digest = (MessageDigest) DIGESTS.get();
    digest.reset();
    return digest.digest(identity);
  }

  /**
   * Returns false at end of file before the buffer fills. A zero-byte read throws rather than
   * looping forever.
   */
  public static boolean readFully(FileChannel channel, ByteBuffer buffer, long offset)
      throws IOException {
    while (buffer.hasRemaining()) {
      int read = channel.read(buffer, offset);
      if (read < 0) return false;
      if (read == 0) throw new IOException("cache positional read made no progress");
      offset += read;
    }
    return true;
  }

  /**
   * A zero-byte write throws rather than looping forever.
   */
  public static void writeFully(FileChannel channel, ByteBuffer buffer, long offset)
      throws IOException {
    while (buffer.hasRemaining()) {
      int written = channel.write(buffer, offset);
      if (written <= 0) throw new IOException("cache positional write made no progress");
      offset += written;
    }
  }
}
