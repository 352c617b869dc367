/*
 * Immutable value holding three boolean flags and an integer count, all set once in the
 * constructor and never changed afterwards.
 */
package app.scene;

public final class SceneState {

   public final boolean built;
   public final boolean promoted;
   public final boolean published;
   public final int pendingCount;

   public SceneState(boolean built, boolean promoted, boolean published, int pendingCount) {
      this.built = built;
      this.promoted = promoted;
      this.published = published;
      this.pendingCount = pendingCount;
   }

}
