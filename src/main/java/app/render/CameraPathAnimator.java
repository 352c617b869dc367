/*
 * Plays a looping idle camera flythrough. After 15 seconds with no menu or chat open, update picks
 * a different one of three hard-coded routes, sets the view region and places the camera at the
 * route's first waypoint. Later calls glide between waypoints: each segment is split into steps,
 * and one step is taken per call. The animator's own x, y, z, yaw and pitch are then pulled into
 * the shared GameClient camera fields through applyToView. When the route runs out, the 15-second
 * hold starts again.
 */
package app.render;

import app.client.GameClient;

public final class CameraPathAnimator {
    /**
     * Flat waypoint list, six ints per waypoint; null until the first route is chosen.
     */
    public int[] pathData;
    public double x;
    public double y;
    public double z;
    public double yaw;
    public double pitch;
    /**
     * Per-step increments for the current segment: the segment delta divided by stepCount.
     */
    public double stepX;
    public double stepY;
    public double stepZ;
    public double stepYaw;
    public double stepPitch;
    /**
     * Steps left in the current segment; below 1, update loads the next waypoint.
     */
    public int stepCount;
    public double accumulator = 0.0;
    /**
     * Zero while a route is playing; otherwise the time the hold began. The constructor backdates
     * it by 14.5 seconds, so the first route starts about half a second after construction.
     */
    public long lastSwitchTime = 0;
    public final GameClient view;
    /**
     * -1 means no route yet, so the first pick may be any of the three.
     */
    public int routeIndex = -1;
    /**
     * Index of the next waypoint to load; it starts at 1 because waypoint 0 is applied directly as
     * the start pose.
     */
    public int pathIndex;
    public int regionX;
    public int regionY;

    public CameraPathAnimator(GameClient view) {
        this.view = view;
        this.lastSwitchTime = (System.currentTimeMillis() - 15000L) + 500L;
    }

    /**
     * Returns the signed shortest difference from b to a on a circle of 2048 units by comparing
     * the direct gap with the gap wrapped each way. For a = 10 and b = 2040 the candidates are
     * -2030, 18 and -4078, so 18 is returned; on a tie the direct gap is used.
     */
    public static double wrapDelta(double a, double b) {
        double delta1 = a - b;
        double delta2 = ((2048.0 - b) + a);
        double delta3 = -((2048.0 - a) + b);
        double abs1 = Math.abs(delta1);
        double abs2 = Math.abs(delta2);
        double abs3 = Math.abs(delta3);
        if (abs1 < abs2 && abs1 < abs3) {
            return delta1;
        }
        if (abs2 < abs1 && abs2 < abs3) {
            return delta2;
        }
        if (abs3 < abs1 && abs3 < abs2) {
            return delta3;
        }
        return delta1;
    }

    /**
     * Returns a whole-number step from current toward target: gaps beyond 1000 are taken in one
     * jump, small positive gaps up to 0.75 give 0, and other gaps are capped at 5 either way. For
     * current 100, target 103.9 gives 3 and target 110 gives 5.
     */
    public static double clampStep(int current, double target) {
        double delta = target - current;
        if (delta > 1000.0 || delta < -1000.0) {
            return (int) delta;
        }
        if (delta < 0.0 && delta >= 0.75) {
            return 0.0d;
        }
        if (delta >= 0.0 && delta <= 0.75) {
            return 0.0d;
        }
        if (delta > 5.0) {
            delta = 5.0;
        } else if (delta < -5.0) {
            delta = -5.0;
        }
        return (int) delta;
    }

    /**
     * Absolute value raised to the fifth power, used below to build a 5-norm distance.
     */
    public static double fifthPower(double value) {
        double absolute = Math.abs(value);
        return absolute * absolute * absolute * absolute * absolute;
    }

    public final void update() {
        boolean idle = !GameClient.menuOpen && !GameClient.chatOpen;
        if (this.lastSwitchTime != 0 && System.currentTimeMillis() - this.lastSwitchTime > 15000 && idle) {
            int currentRoute = this.routeIndex;
            int nextRoute = currentRoute;
            // Redraws until the new route differs from the current one.
            while (nextRoute == currentRoute) {
                nextRoute = ((int) (Math.random() * 10000.0d)) % 3;
            }
            this.routeIndex = nextRoute;
            // Zero marks the route as playing, which blocks further switches until it ends.
            this.lastSwitchTime = 0L;
            // Each waypoint is x, y, z, yaw, pitch, step count.
            switch (nextRoute) {
                case 0:
                    this.regionX = 401;
                    this.regionY = 424;
                    this.pathData = new int[]{6711, 5920, -1901, 2032, 383, -1, 6597, 7213, -665, 2034, 128, -1, 6454, 8791, -715, 1983, 133, -1, 6452, 9108, -1017, 1951, 208, -1, 6131, 10220, -1420, 1794, 288, -1, 6135, 11541, -1420, 1277, 288, -1, 7432, 11543, -1420, 772, 288, -1, 7440, 10224, -1420, 256, 288, -1};
                    break;
                case 1:
                    this.regionX = 375;
                    this.regionY = 422;
                    this.pathData = new int[]{7963, 6612, -425, 500, 128, -1, 6431, 6612, -1073, 500, 128, -1, 5792, 6612, -1145, 500, 128, -1, 5792, 6612, -1145, 500, 128, -1, 4500, 6612, -950, 500, 128, -1, 2750, 6568, -1500, 556, 128, -1, 2750, 6568, -1500, 2900, 150, -3};
                    break;
                case 2:
                    this.regionX = 385;
                    this.regionY = 427;
                    this.pathData = new int[]{2750, 6568, -1200, 2900, 150, -1, 2750, 6568, -1200, 556, 128, -1, 4500, 6612, -1250, 500, 128, -1, 5792, 6612, -1445, 500, 128, -1, 5792, 6612, -1445, 500, 128, -1, 6431, 6612, -1273, 500, 128, -1, 7963, 6612, -1225, 500, 128, -1, 8963, 6612, -1225, 500, 128, -1};
                    break;
            }
            this.pathIndex = 1;
            this.stepCount = 0;
            int[] path = this.pathData;
            if (path != null && path.length >= 6) {
                this.x = path[0];
                this.y = path[1];
                this.z = path[2];
                // Masking keeps the angles in 0 to 2047.
                this.yaw = path[3] & 2047;
                this.pitch = path[4] & 2047;
                applyToView();
            }
            this.view.setRegion(this.regionX, this.regionY);
            this.view.requestRefresh(1);
            return;
        }
        if (this.pathData == null) {
            return;
        }
        // Loads waypoints until one gives a segment of at least one step; a jump waypoint leaves
        // the loop at once.
        while (this.stepCount < 1) {
            int[] path2 = this.pathData;
            int pathCount = path2.length / 6;
            int pathIndex = this.pathIndex;
            if (pathIndex < 0 || pathIndex >= pathCount) {
                // Past the last waypoint the hold timer is started once; later calls just return
                // until a new route is chosen.
                if (pathIndex == pathCount && this.lastSwitchTime == 0) {
                    this.lastSwitchTime = System.currentTimeMillis();
                    return;
                }
                return;
            }
            int pathStart = (pathIndex * 6);
            this.pathIndex = pathIndex + 1;
            // A step count of Integer.MIN_VALUE marks a jump instead of a glide.
            if (this.pathData[pathStart + 5] == Integer.MIN_VALUE) {
                this.view.getClass();
                GameClient.idleFrames = 0;
                GameClient view = this.view;
                // For a jump, the x, y and z slots hold camera plane, region x and region y, and
                // these are applied directly instead of interpolated.
                int currentPlane = GameClient.cameraPlane;
                int targetPlane = this.pathData[pathStart + 2];
                if (currentPlane != targetPlane) {
                    GameClient.cameraPlane = targetPlane;
                }
                int currentRegionX = view.currentRegionX;
                int targetRegionX = this.pathData[pathStart];
                if (currentRegionX != targetRegionX || view.currentRegionY != this.pathData[pathStart + 1]) {
                    view.setRegion(targetRegionX, this.pathData[pathStart + 1]);
                }
                this.view.requestRefresh(1);
                break;
            }
            double deltaX = this.pathData[pathStart] - this.x;
            double deltaY = this.pathData[pathStart + 1] - this.y;
            double deltaZ = this.pathData[pathStart + 2] - this.z;
            double deltaYaw = wrapDelta(this.pathData[pathStart + 3] & 2047, this.yaw);
            double deltaPitch = wrapDelta(this.pathData[pathStart + 4] & 2047, this.pitch);
            this.stepCount = this.pathData[pathStart + 5];
            // A stored count below 1 means the steps come from distance. The 5-norm of all five
            // deltas divided by 7.5 gives a base of at least 1, which is then multiplied by 1
            // minus the stored value. For deltaX 75 and the other deltas 0, the base is 10; a
            // stored -1 gives 20 and a stored -3 gives 40.
            if (this.stepCount < 1) {
                int multiplier = (~this.stepCount) + 2;
                double distance = Math.pow(fifthPower(deltaX) + fifthPower(deltaY) + fifthPower(deltaZ) + fifthPower(deltaYaw) + fifthPower(deltaPitch), 0.2d);
                this.stepCount = (int) (distance / 7.5d);
                if (this.stepCount < 1) {
                    this.stepCount = 1;
                }
                this.stepCount *= multiplier;
            }
            this.stepX = deltaX / this.stepCount;
            this.stepY = deltaY / this.stepCount;
            this.stepZ = deltaZ / this.stepCount;
            this.stepYaw = deltaYaw / this.stepCount;
            this.stepPitch = deltaPitch / this.stepCount;
        }
        // The accumulator goes from 0 to 1 here and back to 0 below, so exactly one step is taken
        // per call.
        this.accumulator += 1.0d;
        if (this.accumulator > 0.0d) {
            this.stepCount--;
            this.accumulator -= 1.0d;
            this.x += this.stepX;
            this.y += this.stepY;
            this.z += this.stepZ;
            this.yaw += this.stepYaw;
            // Angles wrap back into 0 to 2047 after each step.
            this.yaw %= 2048.0;
            if (this.yaw < 0.0d) {
                this.yaw += 2048.0;
            }
            this.pitch += this.stepPitch;
            this.pitch %= 2048.0;
            if (this.pitch < 0.0d) {
                this.pitch += 2048.0;
            }
            applyToView();
        }
    }

    /**
     * Moves each shared camera field toward the animator's pose through clampStep, so the real
     * camera trails the path rather than copying it.
     */
    public final void applyToView() {
        GameClient.cameraX += clampStep(GameClient.cameraX, this.x);
        GameClient.cameraY += clampStep(GameClient.cameraY, this.y);
        GameClient.cameraZ += clampStep(GameClient.cameraZ, this.z);
        GameClient.cameraYaw += clampStep(GameClient.cameraYaw, this.yaw);
        GameClient.cameraPitch += clampStep(GameClient.cameraPitch, this.pitch);
    }
}
