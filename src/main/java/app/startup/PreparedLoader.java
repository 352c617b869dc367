/*
 * Runs one deferred step of the prepared-cache work, chosen by kind: kinds 0 and 1 pass a
 * generation and value on to a callback or session store, kind 2 rechecks that the on-disk current
 * manifest still names the expected digest, and any other kind loads and validates a manifest,
 * then builds an atlas index for the disk cache. Kinds 2 and up share the cache's generation
 * counter: each task keeps the generation it was created with and changes the cache, under the
 * cache's lock, only while that number still matches, so work from a superseded request is
 * dropped.
 */
package app.startup;

import android.content.pm.PackageManager;

import buffer.LocCache;

import app.cache.AtlasIndex;
import app.cache.CacheManager;
import app.cache.DiskCache;
import app.cache.GenerationCache;
import app.cache.LegacyCache;
import app.cache.ManifestEntry;

import app.passkey.SessionStore;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class PreparedLoader implements Runnable {
    // kind selects which task run() performs
    public final int kind; public final Object target; public final int generation; public final Serializable value;
    public PreparedLoader(Object target, int generation, Serializable value, int kind) { this.kind=kind; this.target=target; this.generation=generation; this.value=value; }
    /**
     * Takes value before generation, unlike the first constructor; both fill the same fields.
     */
    public PreparedLoader(DiskCache cache, Serializable value, int generation, int kind) { this.kind=kind; target=cache; this.value=value; this.generation=generation; }
    @Override @SuppressWarnings("unchecked") public final void run() {
        switch (kind) {
        case 0: ((CacheThreadFactory)target).callback.onResult(generation, value); break;
        case 1: ((SessionStore)target).onResult(generation, (PackageManager.NameNotFoundException)value); break;
        case 2: {
            DiskCache c = (DiskCache)target;
            String expected = (String)value;
            int gen = generation;
            try {
                LocCache current = CacheManager.parseJson(DiskCache.readFile("obmedex-prepared/v1/current.json", 4096));
                // Only a readable file with schema 1, abi 1 and the expected manifest digest
                // returns early; any exception, such as a missing or unparsable file, falls
                // through to the reset.
                if (current.getInt("schema") == 1 && current.getInt("abi") == 1 && expected.equals(current.getString("manifest"))) return;
            } catch (Exception ignored) { }
            // The prepared manifest changed or could not be read: drop the cache if this request is still current
            synchronized (c) { if (gen == c.generation) c.reset(); }
            break;
        }
        default: {
            DiskCache c = (DiskCache)target;
            HashMap<String, String> required = (HashMap<String, String>)value;
            int gen = generation;
            try {
                GenerationCache legacy = LegacyCache.current;
                LocCache manifest = null;
                // A manifest stored in the current legacy generation's prepared record is
                // preferred; if there is none or reading it throws, manifest stays null and the
                // JSON files below are used.
                if (legacy != null) {
                    LocCache prepared = legacy.metadata.getObject("prepared");
                    if (prepared != null && !prepared.isEmpty()) {
                        try { manifest = GenerationCache.parseRecord(legacy.readRecord(prepared, false)); } catch (Exception ignored) { }
                    }
                }
                String digest;
                if (manifest != null) {
                    // The legacy manifest must be schema 2, abi 1, with the XLC1 record and
                    // lz4-block-hc12 codec, and its digest must be 64 lowercase hex characters,
                    // the form of a SHA-256 hex string.
                    CacheManager.requireValid(manifest.getInt("schema") == 2 && manifest.getInt("abi") == 1
                        && "XLC1".equals(manifest.getString("record")) && "lz4-block-hc12".equals(manifest.getString("codec")));
                    digest = LegacyCache.currentDigest();
                    CacheManager.requireValid(digest != null && digest.matches("[0-9a-f]{64}"));
                } else {
                    LocCache current = CacheManager.parseJson(DiskCache.readFile("obmedex-prepared/v1/current.json", 4096));
                    CacheManager.requireValid(current.getInt("schema") == 1 && current.getInt("abi") == 1);
                    digest = current.getString("manifest");
                    CacheManager.requireValid(digest.matches("[0-9a-f]{64}"));
                    // The manifest file is named by its digest, and the hash check below rejects a
                    // file whose SHA-256 does not match that name.
                    byte[] manifestBytes = DiskCache.readFile("obmedex-prepared/v1/manifests/" + digest + ".json", 8388608);
                    CacheManager.requireValid(CacheManager.sha256Hex(manifestBytes).equals(digest));
                    manifest = CacheManager.parseJson(manifestBytes);
                    CacheManager.requireValid(manifest.getInt("schema") == 1 && manifest.getInt("abi") == 1);
                }
                // Each required bootstrap key must map to exactly the given value; an empty map
                // checks nothing.
                for (Map.Entry<String, String> e : required.entrySet()) {
                    CacheManager.requireValid(e.getValue().equals(manifest.getObject("bootstrap").getString(e.getKey())));
                }
                ManifestEntry inv = new ManifestEntry(manifest.getObject("inventory"));
                CacheManager.requireValid(inv.kind.equals("inventory"));
                AtlasIndex loadedIndex = new AtlasIndex(c, manifest, c.loadInventory(inv, gen, true));
                // The index, the digest and a deadline 30 seconds ahead on the monotonic nanoTime
                // clock are stored only if no newer generation has started.
                synchronized (c) { if (gen == c.generation) { c.index = loadedIndex; c.digest = digest; c.deadlineNanos = System.nanoTime()+java.util.concurrent.TimeUnit.SECONDS.toNanos(30); } }
                System.out.println("[PreparedCache] inventory=" + loadedIndex.ids.length + " generation=" + digest);
            } catch (Exception e) { System.out.println("[PreparedCache] ordinary loading: " + e.getClass().getSimpleName()); }
            break;
        }
        }
    }
}
