/*
 * Groups one region's terrain sections and, at construction, counts how many have tiles and how
 * many tiles they hold in all. A section's tiles come from tileSource by its cell, using the
 * unfiltered array for its level; a section with no batch counts as empty.
 */
package app.render;

import com.alrevia.obmedex.client.render.terrain.TerrainTile;

import java.util.HashSet;

public final class TerrainSectionGroup {
    public static final TerrainSection[] EMPTY_SECTIONS = new TerrainSection[0];
    public final TerrainSection[] sections;
    public volatile HashSet loadedKeys;
    public final int nonEmptyCount;
    public final int regionX;
    public final int regionY;
    public final SkillcapeConstants tileSource;
    public final int tileCount;

    public TerrainSectionGroup(TerrainSection[] sectionArray, HashSet loadedKeys, int regionX, int regionY, SkillcapeConstants terrainTileSource) {
        // A null array becomes the shared empty array, so sections is never null.
        this.sections = sectionArray == null ? EMPTY_SECTIONS : sectionArray;
        this.loadedKeys = loadedKeys;
        this.regionX = regionX;
        this.regionY = regionY;
        this.tileSource = terrainTileSource;
        int nonEmpty = 0;
        int total = 0;
        for (int i = 0; i < this.sections.length; i++) {
            int length = getSectionTiles(i).length;
            if (length > 0) {
                nonEmpty++;
                total += length;
            }
        }
        this.nonEmptyCount = nonEmpty;
        this.tileCount = total;
    }

    public final TerrainTile[] getSectionTiles(int i) {
        TerrainSection section = this.sections[i];
        TerrainBatch tile = this.tileSource.getBatch(section.cellX, section.cellY);
        return tile == null ? TerrainSection.EMPTY_TILES : tile.sourceTiles[section.level];
    }
}
