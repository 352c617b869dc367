package app.cache.contiguous;

import app.cache.AssetRef;
import app.loader.ListEntry;

/**
 * One file that the cache manager admits for loading: the fetcher's request for an archive file
 * (archiveId is zero-based, archiveId + 1 the game archive) with the flags and results that the
 * manager's load collects on its way (remote check, verified identity, pinning). The label names
 * the file as "archive-index" in log lines.
 */
public final class CacheFile extends ListEntry {
    public final String label;
    public int priority;
    public boolean warmup;
    public boolean forced;
    public boolean pinned;
    public int pinnedIndex;
    public String pinnedHash;
    public boolean unlimited;
    public boolean persistent;
    public boolean skipLocal;
    public boolean remoteChecked;
    public boolean assetLoaded;
    public AssetRef asset;
    public String description;
    public boolean verified;

    public CacheFile(int archiveId, int fileId) {
        super(archiveId, fileId);
        this.label = (archiveId + 1) + "-" + fileId;
    }
}
