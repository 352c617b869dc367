/*
 * Runnable job that bakes one model pose through SkinningUtil.buildMesh, using spec.width as the
 * vertex capacity. A usable mesh is copied into the target BakedFrame and queued as a CacheRequest
 * on BakedAnimationCache.pendingRequests. A null mesh, a disabled target or any throwable instead
 * removes the target's entry and releases the slot, and a low-priority job also decrements
 * pendingCount. Low-priority jobs run at minimum thread priority.
 */
package app.animation.baked;

import app.client.Model;

public final class SkinTask implements Runnable {
    public final boolean lowPriority;
    public final Model model;
    public final int animation;
    public final int frame;
    public final int[] subset;
    public final TerrainTexturePool spec;
    public final BakedFrame target;
    public final int slot;

    public SkinTask(final boolean lowPriority, final Model model, final int animation, final int frame,
                    final int[] subset, final TerrainTexturePool spec, final BakedFrame target,
                    final int slot) {
        this.lowPriority = lowPriority;
        this.model = model;
        this.animation = animation;
        this.frame = frame;
        this.subset = subset;
        this.spec = spec;
        this.target = target;
        this.slot = slot;
    }

    @Override
    public final void run() {
        final Thread current = Thread.currentThread();
        final int original = current.getPriority();
        try {
            if(lowPriority) {
                current.setPriority(Thread.MIN_PRIORITY);
            }
            final BakeResult mesh = SkinningUtil.buildMesh(model, animation, frame, subset, spec.width);
            // A target disabled while the bake ran is discarded the same way as a null mesh.
            if(mesh == null || !target.enabled) {
                BakedAnimationCache.removeEntry(target);
                BakedAnimationCache.releaseSlot(slot);
                if(lowPriority) {
                    BakedAnimationCache.pendingCount.decrementAndGet();
                }
                return;
            }
            // The target is filled in before its request is queued; on this path pendingCount is
            // not touched here, and lowPriority travels with the request instead.
            target.setBounds(mesh.alpha, mesh.minY, mesh.maxY, mesh.spread);
            target.setPatches(mesh.patches);
            target.quads = mesh.samples;
            BakedAnimationCache.pendingRequests.add(new CacheRequest(target, mesh, slot, lowPriority));
        }catch(final Throwable failure) {
            BakedAnimationCache.removeEntry(target);
            BakedAnimationCache.releaseSlot(slot);
            if(lowPriority) {
                BakedAnimationCache.pendingCount.decrementAndGet();
            }
        }finally {
            // Only low-priority jobs changed the priority, so only they restore the value read
            // before the bake.
            if(lowPriority) {
                current.setPriority(original);
            }
        }
    }
}
