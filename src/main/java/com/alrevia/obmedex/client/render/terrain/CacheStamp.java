/*
 * Immutable stamp of tile key, generation and enabled flag; a mesh result installs only while
 * generation and flag still match current state.
 */
package com.alrevia.obmedex.client.render.terrain;

public final class CacheStamp {
    public final long tileKey;
    public final boolean enabled;
    public final long generation;

    public CacheStamp(long tileKey, long generation, boolean enabled) {
        this.tileKey = tileKey;
        this.enabled = enabled;
        this.generation = generation;
    }
}
