/*
 * Runs on the prefetch thread to fill the cache for one archive id, and its fetch and persist
 * steps follow the same rules as ArchiveLoader.loadArchive. Entries known to LegacyCache are
 * validated and rewritten as generation data. Other archives are downloaded from BASE_URL, checked
 * against the manifest CRC when one is listed, and written to store 10. Failures are only logged,
 * and the id is always removed from ArchiveLoader.pendingIds at the end so the archive can be
 * scheduled again.
 */
package obmedex.widget;

import app.cache.LegacyCache;
import app.cache.contiguous.ArchiveCodec;
import java.io.IOException;
import java.util.zip.CRC32;

/**
 * Background task that fetches an archive missing from the cache and persists
 * it where {@link ArchiveLoader#loadArchive} reads it. It logs its outcome and
 * elapsed time under the {@code [OBMEDEXArchive]} prefix.
 */
public final class PrefetchTask implements Runnable {

    public final int archiveId;
    public final boolean refresh;

    public PrefetchTask(final int archiveId, final boolean refresh) {
        this.archiveId = archiveId;
        this.refresh = refresh;
    }

    @Override public void run() {
        final long startedAt = System.currentTimeMillis();
        try {
            final String key = "game/10/" + archiveId;
            byte[] compressed = null;
            // Repeats loadArchive's generation lookup, so a copy that another path has already
            // repaired is left alone.
            if (LegacyCache.hasEntry(key)) {
                final ArchiveCodec store = ArchiveLoader.getStore();
                if (store != null) {
                    compressed = store.fetchGeneration(LegacyCache.currentBaseUrl(), key, null);
                }
                if (compressed == null && store != null) compressed = store.readArchive(archiveId);
                // A matching copy is already present, so the task returns without writing
                // anything.
                if (compressed != null && LegacyCache.matchesEntry(key, compressed)) {
                    return;
                }
                // readCached throws on a missing pool or a mismatched entry, which is logged by
                // the catch block below.
                final byte[] verified = ArchiveLoader.readCached(archiveId);
                // Decoding validates the generation before it is persisted.
                ArchiveLoader.decodeBytes(verified);
                // Reached only if decodeBytes did not throw, so bytes that cannot be decoded are
                // never written back.
                ArchiveLoader.storeGeneration(archiveId, verified);
                return;
            }

            final long expectedCrc = ArchiveLoader.getManifestCrc(archiveId);
            // With refresh set, an existing copy that matches the manifest is kept; without it the
            // task always downloads.
            if (refresh) {
                // A refresh without a known CRC has nothing to compare against, so it is skipped
                // instead of downloading blindly.
                if (expectedCrc == 0) {
                    System.out.println("[OBMEDEXArchive] archive=" + archiveId
                            + " source=async-refresh-skipped reason=manifest-unavailable");
                    return;
                }
                final ArchiveCodec store = ArchiveLoader.getStore();
                if (store != null) compressed = store.readArchive(archiveId);
                if (compressed != null) {
                    final CRC32 crc = new CRC32();
                    crc.update(compressed);
                    // A match means the stored copy is current; a mismatch or missing copy falls
                    // through to the download.
                    if (crc.getValue() == expectedCrc) {
                        System.out.println("[OBMEDEXArchive] archive=" + archiveId
                                + " source=async-refresh-current");
                        return;
                    }
                }
            }

            // Failing to download or to match the CRC throws an IOException, so nothing is stored
            // in those cases.
            final byte[] downloaded = ArchiveLoader.download(ArchiveLoader.BASE_URL + "10/" + archiveId);
            if (expectedCrc != 0) {
                final CRC32 crc = new CRC32();
                crc.update(downloaded);
                final long downloadCrc = crc.getValue();
                if (downloadCrc != expectedCrc) {
                    throw new IOException("archive " + archiveId + " CRC mismatch: expected="
                            + Long.toHexString(expectedCrc) + " got=" + Long.toHexString(downloadCrc));
                }
            }

            // A refused write is only logged by storeArchive, so the done message below can follow
            // a failed persist.
            ArchiveLoader.storeArchive(archiveId, downloaded);
            final long elapsed = System.currentTimeMillis() - startedAt;
            System.out.println("[OBMEDEXArchive] archive=" + archiveId
                    + " source=async-prefetch-done compressed=" + downloaded.length
                    + " time=" + ArchiveLoader.formatDuration(elapsed));
        } catch (final IOException e) {
            // Only IOException is caught here; other exceptions still reach the finally block.
            final long elapsed = System.currentTimeMillis() - startedAt;
            System.err.println("[OBMEDEXArchive] archive=" + archiveId
                    + " async-prefetch failed after " + ArchiveLoader.formatDuration(elapsed)
                    + ": " + e.getClass().getSimpleName() + ": " + e.getMessage());
        } finally {
            // Runs on every exit, including the early returns, so a later miss can schedule this
            // id again.
            ArchiveLoader.pendingIds.remove(Integer.valueOf(archiveId));
        }
    }
}
