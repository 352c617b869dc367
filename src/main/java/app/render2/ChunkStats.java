/*
 * One object placement that waits in SceneObjectManager's queue until its model is ready: the
 * tile, plane, loc id, rotation, type and collision plane it was asked with, and the index it got
 * when it was made, which keeps the queue order among placements at the same distance.
 */
package app.render2;

import java.util.concurrent.atomic.AtomicInteger;

public final class ChunkStats {
   public static final AtomicInteger nextIndex = new AtomicInteger();
   public final int x;
   public final int y;
   public final int plane;
   public final int objectId;
   public final int rotation;
   public final int type;
   public final int clipPlane;
   public final int index = nextIndex.getAndIncrement();

   public ChunkStats(int x, int y, int plane, int objectId, int rotation, int type, int clipPlane) {
      this.x = x;
      this.y = y;
      this.plane = plane;
      this.objectId = objectId;
      this.rotation = rotation;
      this.type = type;
      this.clipPlane = clipPlane;
   }

   public int getX() {
      return this.x;
   }

   public int getY() {
      return this.y;
   }

   public int getPlane() {
      return this.plane;
   }

   public int getObjectId() {
      return this.objectId;
   }

   public int getRotation() {
      return this.rotation;
   }

   public int getType() {
      return this.type;
   }

   public int getClipPlane() {
      return this.clipPlane;
   }

   public int getIndex() {
      return this.index;
   }
}
