/*
 * Tests whether a cache entry has expired against a time fixed at construction. The mode chooses
 * both the entry type and the age limit. Each mode casts the entry to a different type: a
 * TerrainPatch, a map entry holding a timestamp, or a JsonNode. A filter must therefore only see
 * entries of its own mode's kind.
 */
package com.alrevia.obmedex.client.render.terrain;

import app.buffer.JsonNode;

import java.util.Map;
import java.util.function.Predicate;

/**
 * Age-based expiry predicates, selected by mode.
 */
public final class ExpiryFilter implements Predicate<Object> {
    public final int mode;
    public final long nowMillis;

    /**
     * The time comes first and the mode second, the reverse of the field order.
     */
    public ExpiryFilter(long nowMillis, int mode) {
        this.mode = mode;
        this.nowMillis = nowMillis;
    }

    @Override
    public boolean test(Object entry) {
        switch (mode) {
            case 0: // expired if future-dated or at least 2 s old
                long stamp = ((TerrainPatch) entry).stamp;
                // An entry exactly 2000 ms old already counts as expired, and so does a stamp
                // ahead of nowMillis.
                return nowMillis < stamp || nowMillis - stamp >= 2000L;
            case 1: // expired if older than 3 s
                return nowMillis - (Long) ((Map.Entry<?, ?>) entry).getValue() > 3000L;
            case 2: // expired if older than 15 s, or if the cached definition is loaded and not evictable
                Map.Entry<?, ?> modelEntry = (Map.Entry<?, ?>) entry;
                // Looks the entry's key up in ModelData.definitionCache; a loaded, non-evictable
                // model expires the entry at any age.
                com.alrevia.obmedex.client.model.definition.CachedModel cached =
                        (com.alrevia.obmedex.client.model.definition.CachedModel) app.journal.ModelData.definitionCache.get(modelEntry.getKey());
                long ts = (Long) modelEntry.getValue();
                return nowMillis - ts > 15000L
                        || (cached != null && !cached.evictable && cached.hasModel());
            case 3: // expired if future-dated or at least 24 h old
                JsonNode record = (JsonNode) entry;
                long created = record.getLong(0L, "created_ms");
                // For example, created 1,000 and now 86,401,000 differ by exactly 86,400,000, so
                // the record expires.
                return created > nowMillis || nowMillis - record.getLong(0L, "created_ms") >= 86_400_000L;
            default: // matches the entry whose value equals the stored stamp
                // Here nowMillis is not used as a time; it is only the value compared for equality
                // with the record's long.
                return ((JsonNode) entry).asLong() == nowMillis;
        }
    }
}
