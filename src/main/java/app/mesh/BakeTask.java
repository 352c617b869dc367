/*
 * Runs one mesh bake on a worker thread and routes the result. A successful bake copies its alpha,
 * bounds, node frames and morph frames onto the target frame and queues a SortEntry on
 * BakedAnimationCache.jobQueue. A null result, an invalidated target or an exception discards the
 * frame and releases its slot. Low-priority tasks also lower the thread priority during the bake
 * and decrement BakedAnimationCache.pendingJobs when they give up.
 */
package app.mesh;

import app.journal.ModelData;

public final class BakeTask implements Runnable {

	public final boolean lowPriority;
	public final ModelData model;
	public final int animationId;
	public final int frame;
	public final int[] boneIds;
	public final BakeParams source;
	public final BakedFrame target;
	public final int slot;

	public BakeTask(final boolean lowPriority, final ModelData model, final int animationId, final int frame, final int[] boneIds, final BakeParams source, final BakedFrame target, final int slot) {
		this.lowPriority = lowPriority;
		this.model = model;
		this.animationId = animationId;
		this.frame = frame;
		this.boneIds = boneIds;
		this.source = source;
		this.target = target;
		this.slot = slot;
	}

	@Override
	public final void run() {
		final Thread thread = Thread.currentThread();
		final int previousPriority = thread.getPriority();

		boolean queuedMesh = false;
		try {
			// The previous priority is restored in the finally block, so the thread keeps it for
			// whatever it runs next.
			if (this.lowPriority) {
				thread.setPriority(Thread.MIN_PRIORITY);
			}

			final MeshData baked = MeshBaker.bakeMesh(this.model, this.animationId, this.frame, this.boneIds, this.source.maxVertices);
			// A target invalidated while baking is dropped even when the bake succeeded.
			if (baked == null || !this.target.valid) {
				BakedAnimationCache.discardFrame(this.target);
				BakedAnimationCache.releaseSlot(this.slot);
				if (this.lowPriority) {
					BakedAnimationCache.pendingJobs.decrementAndGet();
				}
			} else {
				this.target.setOffsetScale(baked.alpha, baked.minY, baked.maxY, baked.radius);
				this.target.setNodeFrames(baked.nodeFrames);
				this.target.morphFrames = baked.morphFrames;
				BakedAnimationCache.jobQueue.add(new SortEntry(this.target, baked, this.slot, this.lowPriority));
				queuedMesh = true;
			}
		} catch (Throwable ex) {
			// The flag stops a failure after queuing from releasing a slot that the queued entry
			// still holds.
			if (!queuedMesh) {
				BakedAnimationCache.discardFrame(this.target);
				BakedAnimationCache.releaseSlot(this.slot);
				if (this.lowPriority) {
					BakedAnimationCache.pendingJobs.decrementAndGet();
				}
			}
		} finally {
			if (this.lowPriority) {
				thread.setPriority(previousPriority);
			}
		}
	}
}
