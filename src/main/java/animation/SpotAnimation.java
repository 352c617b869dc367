/*
 * Plays a spot-animation graphic at a fixed origin. advance steps the sequence frames by elapsed
 * time and marks the graphic finished when the frames wrap or there is no sequence. getRenderModel
 * then builds the model for the current frame; it is animated only while not finished and is
 * turned by the definition's ambient angle.
 */
package animation;

import app.journal.GameClient;
import app.journal.ModelData;
import app.mesh.BakedAnimationCache;

public final class SpotAnimation extends Renderable {

    public int frameIndex;
    public double frameTime;
    /**
     * Set to the definition id and passed to setParentAndBlend.
     */
    public int animationId = 0;
    public boolean finished = false;
    public final SpotAnimDef definition;
    public final int originX;
    public final int originY;
    public final int originZ;
    public final int delay;
    public final int duration;

    public SpotAnimation(int x, int baseDuration, int extraDuration, int id, int delay, int z, int y) {
        finished = false;
        definition = SpotAnimDef.lookup(id);
        originX = x;
        originZ = z;
        this.delay = delay;
        originY = y;
        duration = baseDuration + extraDuration;
        this.animationId = id;
        finished = false;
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

        if (definition.sequence != null) {
            var frames = definition.sequence.frame2IDS;
            if (frames != null) {
                int frameA = frames[frameIndex];
                // On the last frame, frameB repeats frameA rather than wrapping.
                int frameB = (frameIndex + 1) < frames.length ? frames[frameIndex + 1] : frameA;
                int transform = definition.sequence.frameLengths[frameIndex];

                boolean useBaked = GameClient.useBakedAnimations();
                // The baked path is used only while the animation runs; once finished, the CPU
                // path returns an unanimated copy.
                if (!finished && useBaked && BakedAnimationCache.canBake(model, frameA, -1, null)) {
                    var baked = ModelData.cloneShared(model);
                    if (baked != null) {
                        baked.setParentAndBlend(model, animationId, frameA, frameB, transform, (int) frameTime, null);
                        if (definition.ambient != 0)
                            baked.frameIndexB = definition.ambient * 2048 / 360 & 2047;
                        return baked;
                    }
                    BakedAnimationCache.logCpuFallback("stationary-gfx-carrier-null", model, frameA, -1, null);
                } else if (!finished) {
                    BakedAnimationCache.logCpuFallback("stationary-gfx-animation", model, frameA, -1, null);
                }

                var modelCopy = new ModelData(true, false, AnimationCache.isNone(frameA), model);
                if (!finished) {
                    modelCopy.animate(frameA, true);
                    modelCopy.setParentAndBlend(model, animationId, frameA, frameB, transform, (int) frameTime, null);
                    if (definition.ambient != 0)
                        modelCopy.frameIndexB = definition.ambient * 2048 / 360 & 2047;
                }
                // Runs on the CPU path even after finishing: mirrorVertices is called once for 90,
                // twice for 180 and three times for 270, and not at all for other angles.
                if (definition.ambient != 0) {
                    if (definition.ambient == 90) {
                        modelCopy.mirrorVertices();
                    }
                    if (definition.ambient == 180) {
                        modelCopy.mirrorVertices();
                        modelCopy.mirrorVertices();
                    }
                    if (definition.ambient == 270) {
                        modelCopy.mirrorVertices();
                        modelCopy.mirrorVertices();
                        modelCopy.mirrorVertices();
                    }
                }
                return modelCopy;
            }
        }
        // With no sequence or no frame list, nothing is returned to draw.
        return null;
    }

    public final void advance(double elapsed) {
        if (definition != null && definition.sequence != null) {
            // Consumes whole frames: a duration of 4 and frameTime 6 leave frameTime 1 on the next
            // frame; wrapping past the last frame resets the index to 0 and sets finished.
            for (frameTime += elapsed; frameTime > (double) definition.sequence.frameDuration(frameIndex); ) {
                frameTime -= definition.sequence.frameDuration(frameIndex) + 1.0;
                frameIndex++;
                if (frameIndex >= definition.sequence.frameCount
                        && (frameIndex < 0 || frameIndex >= definition.sequence.frameCount)) {
                    frameIndex = 0;
                    finished = true;
                }
            }
        } else {
            // With no sequence, the graphic counts as finished at once.
            finished = true;
        }
    }
}
