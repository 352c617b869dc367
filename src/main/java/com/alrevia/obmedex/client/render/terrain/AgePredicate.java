/*
 * Tests an element against the timestamp given at construction, with kind choosing how the element
 * is read and which test applies. Kinds 0 to 3 are age checks with different cutoffs in
 * milliseconds, and the default kind checks equality.
 */
package com.alrevia.obmedex.client.render.terrain;

import app.buffer.JsonNode;
import com.alrevia.obmedex.client.model.definition.ModelCacheEntry;
import java.util.Map;
import java.util.function.Predicate;
import level.TerrainLevel;

public final class AgePredicate implements Predicate {
    public final int kind;
    public final long nowMs;

    public AgePredicate(long now, int kind) {
        this.kind = kind;
        this.nowMs = now;
    }

    @Override
    public final boolean test(Object t) {
        switch (this.kind) {
            case 0:
                TerrainSample entry = (TerrainSample) t;
                long created = entry.seed;
                // This is also true when the seed lies after nowMs. With nowMs 5000 and seed 3500
                // the age is 1500, so the result is false.
                return nowMs < created || (nowMs - created) >= 2000L;
            case 1:
                Long seenAt = (Long) ((Map.Entry<?, ?>) t).getValue();

                return (nowMs - seenAt) > 3000L;
            case 2:
                Map.Entry<?, ?> pair = (Map.Entry<?, ?>) t;
                ModelCacheEntry model = (ModelCacheEntry) TerrainLevel.cachedModels.get(pair.getKey());
                Long seenAt2 = (Long) pair.getValue();
                // An entry is stale past 15000 ms, or sooner if its cached model is present, not
                // retained and loaded.
                return (nowMs - seenAt2) > 15000L || (model != null && !model.retained && model.hasModel());
            case 3:
                JsonNode observer = (JsonNode) t;
                // A missing created_ms reads as 0, so the age then equals nowMs.
                long created2 = observer.getLong(0L, "created_ms");
                return created2 > nowMs || (nowMs - observer.getLong(0L, "created_ms")) >= 86400000L;
            default:
                // any other kind compares the node id against the stored value
                JsonNode widget = (JsonNode) t;
                return widget.asLong() == nowMs;
        }
    }
}
