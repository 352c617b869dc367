/*
 * A map file that is being fetched for the world map, with the sections waiting for it; each
 * section is listed once. WorldMap.onFileLoaded hands the file to every waiter.
 */
package app.worldmap;

import java.util.LinkedList;

public final class ChunkState {
   public final LinkedList<WorldMapSection> waiters = new LinkedList<>();
}
