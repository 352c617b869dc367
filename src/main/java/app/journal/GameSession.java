/*
 * A training location: its name, what is gathered or made there, the level it needs, the tool it
 * takes and its world tile, which the skill guide's "Show on map" button points at.
 */
package app.journal;

public final class GameSession {
   public final String name;
   public final String resource;
   public final int tier;
   public final String tool;
   public final int x;
   public final int y;

   public GameSession(String name, String resource, int tier, String tool, int x, int y) {
      this.name = name;
      this.resource = resource;
      this.tier = tier;
      this.tool = tool;
      this.x = x;
      this.y = y;
   }
}
