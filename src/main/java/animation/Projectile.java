/*
 * Flies a spot-animation model from a start point to a target along a parabola, turning and
 * animating it on the way. launch sets the horizontal velocity so the projectile reaches the
 * target at cycle endDelay + 1, and it solves gravity so the height lands on targetZ at that
 * cycle. It can be called again to re-aim, but the starting offset and the vertical launch speed
 * are set only before the first advance. advance integrates the motion, derives yaw and pitch from
 * the velocity and steps the sequence frames. getRenderModel reads those frames and the pitch to
 * build the posed, rolled model.
 */
package animation;

import app.journal.GameClient;
import app.journal.ModelData;
import app.mesh.BakedAnimationCache;

public final class Projectile extends Renderable {

    public int frameIndex;
    public double frameTime;
    /**
     * Angles use 2048 units per full turn; advance recomputes yaw and pitch from the current
     * velocity.
     */
    public int yaw;
    public int pitch;

    /**
     * Cycles elapsed since the first advance, counted only when turnMode is 32766; getRenderModel
     * turns this into extra roll.
     */
    public double turnAccumulator;
    public double velocityX;
    public double velocityY;
    public double horizontalSpeed;
    public double velocityZ;
    public double gravity;
    public int turnMode;
    /**
     * Set by the first advance; until then, each launch call also places the projectile and picks
     * its vertical launch speed.
     */
    public boolean launched;

    public final SpotAnimDef definition;
    public final int startCycle;
    public double posX;
    public double posY;
    public double posZ;
    public final int startX;
    public final int startY;
    public final int startZ;
    public final int startDelay;
    public final int endDelay;
    public final int launchAngle;
    public final int launchSpeed;
    public final int heightOffset;
    public final int modelId;

    public Projectile(int launchAngle, int modelId, int afterCycle, int cycleAmount, int speed, int startCycle, int z, int y, int x, int z2, int id) {
        this.turnMode = 0;
        launched = false;
        definition = SpotAnimDef.lookup(id);
        this.startCycle = startCycle;
        startX = x;
        startY = y;
        startZ = z;
        startDelay = afterCycle;
        endDelay = cycleAmount;
        this.launchAngle = launchAngle;
        launchSpeed = speed;
        heightOffset = z2;
        this.modelId = modelId;
        launched = false;
        turnMode = id;
    }

    @Override
    public final ModelData getRenderModel() {
        if (definition == null) {
            return null;
        }
        var model = definition.getModel();
        if (model == null) {
            return null;
        }

        ModelData modelCopy;
        if (definition.sequence != null) {
            var frames = definition.sequence.frame2IDS;
            int frameA = frames[frameIndex];
            // On the last frame, frameB repeats frameA rather than wrapping to frame 0.
            int frameB = frameIndex + 1 < frames.length ? frames[frameIndex + 1] : frameA;
            int transform = definition.sequence.frameLengths[frameIndex];
            // The baked path returns before the roll below, so it carries the pitch only through
            // bakedId.
            if (GameClient.useBakedAnimations() && BakedAnimationCache.canBake(model, frameA, -1, null)) {
                modelCopy = ModelData.cloneShared(model);
                if (modelCopy != null) {
                    modelCopy.setParentAndBlend(model, turnMode, frameA, frameB, transform, (int) frameTime, null);
                    modelCopy.bakedId = pitch & 2047;
                    return modelCopy;
                }
                BakedAnimationCache.logCpuFallback("projectile-carrier-null", model, frameA, -1, null);
            } else {
                BakedAnimationCache.logCpuFallback("projectile-animation", model, frameA, -1, null);
            }
            modelCopy = new ModelData(true, false, AnimationCache.isNone(frameA), model);
            // Blending needs two real frames, and -1 marks no frame, so otherwise the copy is
            // posed by frameA alone.
            if (frameB != -1 && frameA != -1) {
                modelCopy.blendAnimation(true, frameA, frameB, transform, (int) frameTime);
            } else {
                modelCopy.animate(frameA, true);
            }
            modelCopy.setParentAndBlend(model, turnMode, frameA, frameB, transform, (int) frameTime, null);
            modelCopy.bakedId = pitch & 2047;
        } else {
            modelCopy = new ModelData(true, false, AnimationCache.isNone(-1), model);
        }

        if (turnMode == 32766) {
            // Adds one full turn spread over the flight: with startDelay 10 and endDelay 29 the
            // divisor is 20, so after 10 cycles the extra roll is 1024, half a turn.
            modelCopy.rotateByRoll(pitch + (int) (turnAccumulator * 2048.0 / (endDelay + 1 - startDelay)) & 2047);
        } else {
            modelCopy.rotateByRoll(pitch & 2047);
        }
        return modelCopy;
    }

    public final void launch(int currentCycle, int targetY, int targetZ, int targetX) {
        if (!launched) {
            double dx = targetX - startX;
            double dy = targetY - startY;
            // Distance in the x/y ground plane, since posZ is the height. Start and target must
            // differ here, or the division below is by zero.
            double horizontalDistance = Math.sqrt(dy * dy + dx * dx);
            posX = startX + dx * launchSpeed / horizontalDistance;
            posY = startY + dy * launchSpeed / horizontalDistance;
            posZ = startZ;
        }
        // Cycles left until arrival at endDelay + 1; currentCycle must be at most endDelay for
        // this to stay positive.
        double elapsedCycles = endDelay + 1 - currentCycle;
        velocityX = (targetX - posX) / elapsedCycles;
        velocityY = (targetY - posY) / elapsedCycles;
        horizontalSpeed = Math.sqrt(velocityY * velocityY + velocityX * velocityX);
        if (!launched) {
            // 0.02454369 is 2π/256, so launchAngle counts 256ths of a turn; because of the minus
            // sign, a positive angle starts with a negative velocityZ.
            velocityZ = -horizontalSpeed * Math.tan(0.02454369 * launchAngle);
        }
        // Solves targetZ = posZ + velocityZ·t + gravity·t²/2 for gravity: with t 10, posZ 0,
        // targetZ 0 and velocityZ -5, gravity is 50·2/100 = 1.
        gravity = (targetZ - posZ - velocityZ * elapsedCycles) * 2.0 / (elapsedCycles * elapsedCycles);
    }

    public final void advance(double framesElapsed) {
        launched = true;
        if (turnMode == 32766) {
            turnAccumulator += framesElapsed;
        }

        posX += velocityX * framesElapsed;
        posY += velocityY * framesElapsed;
        posZ += velocityZ * framesElapsed + 0.5 * gravity * framesElapsed * framesElapsed;
        velocityZ += gravity * framesElapsed;

        // 325.949 is 2048/2π, which converts radians into 2048-unit angles; adding 1024 turns the
        // yaw by half a turn.
        yaw = (int) (Math.atan2(velocityX, velocityY) * 325.949) + 1024 & 2047;
        pitch = (int) (Math.atan2(velocityZ, horizontalSpeed) * 325.949) & 2047;
        if (definition != null && definition.sequence != null) {
            // Consumes whole frames: with a frame duration of 4 and frameTime 6, frameTime becomes
            // 1 and the next frame shows; past the last frame the index returns to 0.
            for (frameTime += framesElapsed; frameTime > definition.sequence.frameDuration(frameIndex); ) {
                frameTime -= definition.sequence.frameDuration(frameIndex) + 1.0;
                frameIndex++;
                if (frameIndex >= definition.sequence.frameCount && (frameIndex < 0 || frameIndex >= definition.sequence.frameCount)) {
                    frameIndex = 0;
                }
            }
        }
    }
}
