/*
 * A spot animation played at a fixed position. advance steps through the frames and marks the
 * effect finished once the last frame wraps. buildModel renders the current frame, preferring a
 * baked carrier while the animation runs, and applies the definition's rotation either way.
 */
package anim.cache;

import app.animation.baked.BakedAnimationCache;
import app.client.GameClient;
import app.client.Model;

public final class StationaryGfx extends Animable {

	public StationaryGfx(int sourceX, int time, int delay, int typeId, int yaw, int sourceZ, int sourceY) {
		this.typeId = 0;
		this.finished = false;
		this.seq = SpotAnim.defs[typeId];
		this.sourceX = sourceX;
		this.sourceY = sourceY;
		this.sourceZ = sourceZ;
		this.yaw = yaw;
		// The duration is the play time plus the start delay.
		this.duration = time + delay;
		this.finished = false;
		this.typeId = typeId;
	}

	@Override
	public final Model buildModel() {
		Model baseModel = this.seq.getModel();
		if (baseModel == null) {
			return null;
		}
		SeqFrameSet animation = this.seq.sequence;
		// Without a model or frame list nothing is drawn.
		if (animation == null || animation.frame2IDS == null) {
			return null;
		}
		int frameId = animation.frame2IDS[this.frameIndex];
		int nextFrame = frameId;
		if (this.frameIndex + 1 < animation.frame2IDS.length) {
			nextFrame = animation.frame2IDS[this.frameIndex + 1];
		}
		int delta = animation.frameLengths[this.frameIndex];
		boolean bakingEnabled = GameClient.isBakedAnimationEnabled();
		Model model;
		// Once finished, the baked path is skipped and the model is built without applying a
		// frame.
		if (!this.finished && bakingEnabled && BakedAnimationCache.canBake(baseModel, frameId, -1, null)) {
			Model carrier = Model.createCarrier(baseModel);
			if (carrier != null) {
				carrier.bindBakedAnimation(baseModel, this.typeId, frameId, nextFrame, delta, (int) this.frameTime, null);
				if (this.seq.rotation != 0) {
					// Degrees are mapped to 2048 units per turn, so 90 gives 512.
					carrier.bakedYaw = this.seq.rotation * 2048 / 360 & 2047;
				}
				return carrier;
			}
			BakedAnimationCache.logCpuFallback("stationary-gfx-carrier-null", baseModel, frameId, -1, null);
		} else if (!this.finished) {
			BakedAnimationCache.logCpuFallback("stationary-gfx-animation", baseModel, frameId, -1, null);
		}
		model = new Model(true, false, AnimSequence.isNone(frameId), baseModel);
		if (!this.finished) {
			model.applyFrame(frameId, true);
			model.bindBakedAnimation(baseModel, this.typeId, frameId, nextFrame, delta, (int) this.frameTime, null);
			if (this.seq.rotation != 0) {
				model.bakedYaw = this.seq.rotation * 2048 / 360 & 2047;
			}
		}
		// Rotation is applied in quarter turns
		if (this.seq.rotation != 0) {
			// Only 90, 180 and 270 turn the mesh itself; other values leave it unrotated.
			if (this.seq.rotation == 90) {
				model.rotateQuarter();
			}
			if (this.seq.rotation == 180) {
				model.rotateQuarter();
				model.rotateQuarter();
			}
			if (this.seq.rotation == 270) {
				model.rotateQuarter();
				model.rotateQuarter();
				model.rotateQuarter();
			}
		}
		return model;
	}

	public final void advance(double elapsed) {
		if (this.seq != null && this.seq.sequence != null) {
			this.frameTime += elapsed;
			// Several frames can pass in one call, each consuming its duration plus one. Wrapping
			// past the last frame sets finished, which then stays set.
			while (this.frameTime > this.seq.sequence.getFrameDuration(this.frameIndex)) {
				this.frameTime -= this.seq.sequence.getFrameDuration(this.frameIndex) + 1.0;
				this.frameIndex++;
				if (this.frameIndex >= this.seq.sequence.frameCount
						&& (this.frameIndex < 0 || this.frameIndex >= this.seq.sequence.frameCount)) {
					this.frameIndex = 0;
					this.finished = true;
				}
			}
		}
	}

	public final int sourceX;
	public final int sourceY;
	public final int sourceZ;
	public final int duration;
	public final SpotAnim seq;
	public int frameIndex;
	public double frameTime;
	public final int yaw;
	public int typeId;
	public boolean finished;
}
