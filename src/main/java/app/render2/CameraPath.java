/*
 * Runs an automatic camera flythrough while the client is idle. update() is meant to be called
 * once per frame. After the idle delay, with no overlay or dialog open, it picks one of three
 * hard-coded paths, moves the map location and snaps the camera to the path's first point. Later
 * calls walk the remaining points, spreading each move over a number of steps. applyOffsets() then
 * pulls the world camera (Camera.cameraX/Y/Z, yaw, pitch) toward the interpolated position. When
 * the last segment is done, the idle timer is re-armed so another path can follow.
 */
package app.render2;

import app.journal.GameClient;

public final class CameraPath {
   private static final int IDLE_DELAY_MS = 15000;
   public final GameClient game;
   public double x;
   public double y;
   public double z;
   public double yaw;
   public double pitch;
   public int stepsLeft = 0;
   public double dx;
   public double dy;
   public double dz;
   public double dyaw;
   public double dpitch;
   public int segment = 0;
   public int[] path = null;
   public int mapX;
   public int mapY;
   public double elapsed = 0.0;
   public long startTime = 0L;
   public int pathIndex = -1;

   public CameraPath(GameClient game) {
      this.game = game;
      // Backdating by the full delay minus 500 ms makes the first flythrough start about half a
      // second after construction, not after 15 seconds.
      this.startTime = System.currentTimeMillis() - IDLE_DELAY_MS + 500L;
   }

   // Picks the candidate difference with the smallest magnitude on the 2048-unit angle scale.
   public static double wrapDelta(double from, double to) {
      double direct = from - to;
      double forward = 2048.0 - to + from;
      double backward = from - to - 2048.0;
      double directMagnitude = Math.abs(direct);
      double forwardMagnitude = Math.abs(forward);
      double backwardMagnitude = Math.abs(backward);
      if (directMagnitude < forwardMagnitude && directMagnitude < backwardMagnitude) {
         return direct;
      } else if (forwardMagnitude < directMagnitude && forwardMagnitude < backwardMagnitude) {
         return forward;
      } else {
         return backwardMagnitude < directMagnitude && backwardMagnitude < forwardMagnitude
            ? backward
            : direct;
      }
   }

   /**
    * diff is target minus current. Within ±1000, diffs from 0 to 0.75 give 0 and the rest are
    * truncated and capped at ±5. Beyond ±1000 it returns the whole truncated diff, so large gaps
    * close in one call. Examples with current 100: target 103.9 gives 3, target 120 gives 5,
    * target 2000 gives 1900.
    */
   public static double clampStep(int current, double target) {
      double diff = target - (double)current;
      if (!(diff > 1000.0) && !(diff < -1000.0)) {
         if (diff < 0.0 && diff >= 0.75
            || diff >= 0.0 && diff <= 0.75) {
            return 0.0;
         } else if (diff > 5.0) {
            return 5.0;
         } else {
            return diff < -5.0 ? -5.0 : (double)(int)diff;
         }
      } else {
         return (int)diff;
      }
   }

   /**
    * Takes the magnitude first so that negative deltas add to the distance sum in update() instead
    * of cancelling.
    */
   public static double fifthPower(double value) {
      double magnitude = Math.abs(value);
      return magnitude * magnitude * magnitude * magnitude * magnitude;
   }

   public final void update() {
      boolean inputIdle = this.game.overlayInterfaceId == -1 && this.game.dialogInterfaceId == -1;
      if (this.startTime != 0L && System.currentTimeMillis() - this.startTime > IDLE_DELAY_MS && inputIdle) {
         int newPath;
         // Draws 0 to 2 until the result differs from the previous path. pathIndex starts at -1,
         // so the first draw always passes.
         for(newPath = this.pathIndex; newPath == this.pathIndex; newPath = (int)(Math.random() * 10000.0) % 3) {
         }

         this.pathIndex = newPath;
         // Zero marks a path as running. The timer is only set again at the end of the path, so a
         // flythrough can't restart partway through.
         this.startTime = 0L;
         // Six ints per segment: x, y, z, yaw, pitch, step count (below 1: derived from the distance).
         switch(this.pathIndex) {
            case 0:
               this.mapX = 401;
               this.mapY = 424;
               this.path = new int[]{
                     6711, 5920, -1901, 2032, 383, -1,
                  6597, 7213, -665, 2034, 128, -1,
                  6454, 8791, -715, 1983, 133, -1,
                  6452, 9108, -1017, 1951, 208, -1,
                  6131, 10220, -1420, 1794, 288, -1,
                  6135, 11541, -1420, 1277, 288, -1,
                  7432, 11543, -1420, 772, 288, -1,
                  7440, 10224, -1420, 256, 288, -1
               };
               break;
            case 1:
               this.mapX = 375;
               this.mapY = 422;
               this.path = new int[]{
                     7963, 6612, -425, 500, 128, -1,
                  6431, 6612, -1073, 500, 128, -1,
                  5792, 6612, -1145, 500, 128, -1,
                  5792, 6612, -1145, 500, 128, -1,
                  4500, 6612, -950, 500, 128, -1,
                  2750, 6568, -1500, 556, 128, -1,
                  2750, 6568, -1500, 2900, 150, -3
               };
               break;
            case 2:
               this.mapX = 385;
               this.mapY = 427;
               this.path = new int[]{
                     2750, 6568, -1200, 2900, 150, -1,
                  2750, 6568, -1200, 556, 128, -1,
                  4500, 6612, -1250, 500, 128, -1,
                  5792, 6612, -1445, 500, 128, -1,
                  5792, 6612, -1445, 500, 128, -1,
                  6431, 6612, -1273, 500, 128, -1,
                  7963, 6612, -1225, 500, 128, -1,
                  8963, 6612, -1225, 500, 128, -1
               };
         }

         // Point 0 is applied directly below, so movement starts at segment 1. stepsLeft 0 makes
         // the next call load that segment.
         this.segment = 1;
         this.stepsLeft = 0;
         if (this.path != null && this.path.length >= 6) {
            this.x = (double)this.path[0];
            this.y = (double)this.path[1];
            this.z = (double)this.path[2];
            // Masking with 2047 maps any int into 0..2047, negatives included. For example, 2900
            // becomes 852.
            this.yaw = (double)(this.path[3] & 2047);
            this.pitch = (double)(this.path[4] & 2047);
            this.applyOffsets();
         }

         this.game.setLocation(this.mapX, this.mapY);
         this.game.requestRedraw(1);
      } else if (this.path != null) {
         // Keeps loading segments until one needs at least one step, or the path runs out.
         while(this.stepsLeft < 1) {
            int segmentCount = this.path.length / 6;
            if (this.segment >= 0 && this.segment < segmentCount) {
               int index = this.segment * 6;
               this.segment++;
               // Integer.MIN_VALUE in the step slot jumps straight to the point.
               if (this.path[index + 5] == Integer.MIN_VALUE) {
                  GameClient.frameCount = 0;
                  if (GameClient.plane != this.path[index + 2]) {
                     GameClient.plane = this.path[index + 2];
                  }

                  if (this.game.locationX != this.path[index] || this.game.locationY != this.path[index + 1]) {
                     this.game.setLocation(this.path[index], this.path[index + 1]);
                  }

                  this.game.requestRedraw(1);
                  break;
               }

               double deltaX = (double)this.path[index] - this.x;
               double deltaY = (double)this.path[index + 1] - this.y;
               double deltaZ = (double)this.path[index + 2] - this.z;
               double deltaYaw = wrapDelta((double)(this.path[index + 3] & 2047), this.yaw);
               double deltaPitch = wrapDelta((double)(this.path[index + 4] & 2047), this.pitch);
               this.stepsLeft = this.path[index + 5];
               if (this.stepsLeft < 1) {
                  // Equals 1 minus the stored value, so -1 gives 2 and -3 gives 4, stretching the
                  // derived step count.
                  int scale = ~this.stepsLeft + 2;
                  // The fifth root of the summed fifth powers is a distance close to the largest
                  // single delta, divided by 7.5. Example: only deltaX = 1300 gives 173 steps,
                  // then 346 with scale 2.
                  this.stepsLeft = (int)(
                     Math.pow(
                           fifthPower(deltaX)
                              + fifthPower(deltaY)
                                 + fifthPower(deltaZ)
                                 + fifthPower(deltaYaw)
                                 + fifthPower(deltaPitch),
                           0.2
                        )
                        / 7.5
                  );
                  // A repeated point, such as the duplicate in path 1, has zero distance. The
                  // minimum of 1 keeps the divisions below finite.
                  if (this.stepsLeft < 1) {
                     this.stepsLeft = 1;
                  }

                  this.stepsLeft *= scale;
               }

               double framesDouble = (double)this.stepsLeft;
               this.dx = deltaX / framesDouble;
               this.dy = deltaY / framesDouble;
               this.dz = deltaZ / framesDouble;
               this.dyaw = deltaYaw / framesDouble;
               this.dpitch = deltaPitch / framesDouble;
            } else {
               // segment equals segmentCount only after the last point was loaded. startTime 0
               // confirms this path started it, so the idle timer is armed once. Later calls keep
               // returning here until a new path starts.
               if (this.segment == segmentCount && this.startTime == 0L) {
                  this.startTime = System.currentTimeMillis();
               }
               return;
            }
         }

         // Adding and then removing one keeps elapsed at 0. Each call therefore advances exactly
         // one step.
         this.elapsed++;
         if (this.elapsed > 0.0) {
            this.stepsLeft--;
            this.elapsed--;
            this.x += this.dx;
            this.y += this.dy;
            this.z += this.dz;
            this.yaw += this.dyaw;
            // Java's % keeps the dividend's sign, so a negative remainder needs 2048 added to get
            // back into 0..2047.
            this.yaw %= 2048.0;
            if (this.yaw < 0.0) {
               this.yaw += 2048.0;
            }

            this.pitch += this.dpitch;
            this.pitch %= 2048.0;
            if (this.pitch < 0.0) {
               this.pitch += 2048.0;
            }

            this.applyOffsets();
         }
      }
   }

   /**
    * Each offset moves by clampStep toward the interpolated value. The camera therefore trails the
    * path by at most 5 units per axis per call, unless it is more than 1000 units away.
    */
   public final void applyOffsets() {
      Camera.cameraX += (int)clampStep(Camera.cameraX, this.x);
      Camera.cameraY += (int)clampStep(Camera.cameraY, this.y);
      Camera.cameraZ += (int)clampStep(Camera.cameraZ, this.z);
      Camera.yaw += (int)clampStep(Camera.yaw, this.yaw);
      Camera.pitch += (int)clampStep(Camera.pitch, this.pitch);
   }
}
