/*
 * A projectile that flies from a start point to a destination on a parabolic path while playing
 * its spot animation. setupTrajectory derives the horizontal velocity, the initial climb and a
 * constant vertical acceleration that bring it to the destination height when its lifetime ends.
 * advance integrates that motion and steps the animation frames. buildModel renders the current
 * frame tilted to the flight pitch, using a baked carrier model when possible.
 */
package anim.cache;

import app.animation.baked.BakedAnimationCache;
import app.client.GameClient;
import app.client.Model;

public final class Projectile extends Animable {

	public Projectile(int pitch, int bodyId, int sourceX, int lifetime, int launchSpeed, int spawnDelay, int startZ,
			int startY, int startX, int extraParam, int typeId) {
		this.typeId = 0;
		this.launched = false;
		// Type ids past the definition table leave sequence null, and buildModel then returns
		// null.
		if (typeId < SpotAnim.defs.length) {
			this.sequence = SpotAnim.defs[typeId];
		} else {
			this.sequence = null;
		}
		this.spawnDelay = spawnDelay;
		this.startX = startX;
		this.startY = startY;
		this.startZ = startZ;
		this.sourceX = sourceX;
		this.lifetime = lifetime;
		this.pitch = pitch;
		this.launchSpeed = launchSpeed;
		this.extraParam = extraParam;
		this.bodyId = bodyId;
		this.launched = false;
		this.typeId = typeId;
	}

	@Override
	public final Model buildModel() {
		if (this.sequence == null) {
			return null;
		}
		Model baseModel = this.sequence.getModel();
		if (baseModel == null) {
			return null;
		}
		SeqFrameSet animation = this.sequence.sequence;
		Model model;
		if (animation != null) {
			int[] frame2IDS = animation.frame2IDS;
			// The following frame is used for interpolation; on the last frame it stays equal to
			// the current one.
			int fr1 = frame2IDS[this.frameIndex];
			int fr2 = fr1;
			if ((this.frameIndex + 1) < frame2IDS.length) {
				fr2 = frame2IDS[this.frameIndex + 1];
			}
			int fr3 = animation.frameLengths[this.frameIndex];
			// The baked path returns early. Falling through logs why, then builds the pose on the
			// CPU.
			if (GameClient.isBakedAnimationEnabled() && BakedAnimationCache.canBake(baseModel, fr1, -1, null)) {
				Model carrier = Model.createCarrier(baseModel);
				if (carrier != null) {
					carrier.bindBakedAnimation(baseModel, this.typeId, fr1, fr2, fr3,
							(int) this.frameTime, null);
					carrier.bakedPitch = this.pitchAngle & 2047;
					return carrier;
				}
				BakedAnimationCache.logCpuFallback("projectile-carrier-null", baseModel, fr1, -1, null);
			} else {
				BakedAnimationCache.logCpuFallback("projectile-animation", baseModel, fr1, -1, null);
			}
			model = new Model(true, false, AnimSequence.isNone(fr1), baseModel);
			if (fr2 != -1 && fr1 != -1) {
				model.applyInterpolatedFrames(true, fr1, fr2, fr3, (int) this.frameTime);
			} else {
				model.applyFrame(fr1, true);
			}
			model.bindBakedAnimation(baseModel, this.typeId, fr1, fr2, fr3, (int) this.frameTime, null);
			model.bakedPitch = this.pitchAngle & 2047;
		} else {
			model = new Model(true, false, AnimSequence.isNone(-1), baseModel);
		}
		model.rotatePitch(this.pitchAngle);
		return model;
	}

	public final void setupTrajectory(int tick, int destY, int destZ, int destX) {
		if (!this.launched) {
			// Before launch the projectile is placed launchSpeed units from the start toward the
			// destination. Start (0,0), destination (30,40) and launchSpeed 10 give distance 50
			// and position (6,8).
			final double dx = destX - this.startX;
			final double dy = destY - this.startY;
			final double dist = Math.sqrt(dx * dx + dy * dy);
			this.posX = this.startX + dx * this.launchSpeed / dist;
			this.posY = this.startY + dy * this.launchSpeed / dist;
			this.posZ = this.startZ;
		}
		// This is the number of ticks remaining, so the horizontal velocity covers the rest of the
		// distance exactly by the end of the lifetime.
		final double d6 = this.lifetime + 1 - tick;
		this.velX = (destX - this.posX) / d6;
		this.velY = (destY - this.posY) / d6;
		this.speed = Math.sqrt(this.velX * this.velX + this.velY * this.velY);
		if (!this.launched) {
			this.velZ = -this.speed * Math.tan(this.pitch * 0.02454369D);
		}
		// Solves destZ = posZ + velZ·t + ½·accel·t² for accel, with t the ticks remaining.
		this.accel = 2D * (destZ - this.posZ - this.velZ * d6) / (d6 * d6);
	}

	public final void advance(double elapsed) {
		this.launched = true;
		this.posX += this.velX * elapsed;
		this.posY += this.velY * elapsed;
		// Height uses velZ from before this step's update, which matches the constant-acceleration
		// formula.
		this.posZ = 0.5D * this.accel * elapsed * elapsed + this.velZ * elapsed + this.posZ;
		this.velZ += this.accel * elapsed;
		// Angles wrap into 0..2047, and yaw is offset by 1024, half that range.
		this.yawAngle = (int) (Math.atan2(this.velX, this.velY) * 325.94900000000001D) + 1024 & 2047;
		this.pitchAngle = (int) (Math.atan2(this.velZ, this.speed) * 325.94900000000001D) & 2047;
		if (this.sequence != null && this.sequence.sequence != null) {
			this.frameTime += elapsed;
			// A large elapsed value may cross several frames. Each step consumes one extra unit,
			// and the index wraps to 0 past the last frame.
			while (this.frameTime > this.sequence.sequence.getFrameDuration(this.frameIndex)) {
				this.frameTime -= this.sequence.sequence.getFrameDuration(this.frameIndex) + 1.0;
				this.frameIndex++;
				if (this.frameIndex >= this.sequence.sequence.frameCount
						&& (this.frameIndex < 0 || this.frameIndex >= this.sequence.sequence.frameCount)) {
					this.frameIndex = 0;
				}
			}
		}
	}

	public final int startX;
	public final int startY;
	public final int startZ;
	public final int sourceX;
	public double posX;
	public double posY;
	public double posZ;
	public double speed;
	public double velX;
	public double velY;
	public double velZ;
	public double accel;
	public final int lifetime;
	public final int spawnDelay;
	public final int pitch;
	public final int launchSpeed;
	public final int extraParam;
	public final int bodyId;
	public int yawAngle;
	public int pitchAngle;
	public final SpotAnim sequence;
	public int frameIndex;
	public double frameTime;
	public int typeId;
	public boolean launched;
}
