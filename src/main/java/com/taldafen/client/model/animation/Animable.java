/*
 * Base scene node that draws a model supplied by subclasses through getRotatedModel, and passes
 * the model an EMPS alpha that fades toward a target. renderModel fetches the model and advances
 * this instance's alpha, at most once per Client.drawCycle. It hands the alpha, target, identity
 * hash and owner type to the model, copies its height, then renders it. Step size comes from a
 * frame-time scale that all instances share and compute once per cycle. Exceptions during
 * rendering are swallowed and logged once per key.
 */
package com.taldafen.client.model.animation;

import com.taldafen.client.io.cache.NodeSub;
import com.taldafen.client.model.Client;
import com.taldafen.client.model.Model;
import com.taldafen.client.unknown.AnimPart;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Animable extends NodeSub {

	private static long empsAlphaFrameLastNanos;
	/**
	 * Integer.MIN_VALUE marks no cycle yet, so the first call normally computes a fresh scale.
	 */
	private static int empsAlphaFrameCycle = Integer.MIN_VALUE;
	private static float empsAlphaFrameScale = 1.0f;
	/**
	 * Concurrent set, so add is atomic and only the first thread to add a key prints it.
	 */
	private static final Set<Integer> loggedRenderFailures = ConcurrentHashMap.newKeySet();

	public AnimPart[] animParts;
	/**
	 * Current EMPS alpha, stepped toward empsAlphaTarget once per draw cycle and
	 * kept within 0..1.
	 */
	public double empsAlphaCurrent = 0.25d;
	/**
	 * EMPS alpha that empsAlphaCurrent moves toward.
	 */
	public double empsAlphaTarget = 1.0d;

	private int empsAlphaCycle = Integer.MIN_VALUE;

	protected int hXY = 0;
	protected int hX1Y = 0;
	protected int hXY1 = 0;
	protected int hX1Y1 = 0;
	protected boolean adjustToTerrain = false;
	public int modelHeight = 1000;

	public void renderModel(int gX, int gY, int gH, int xRotation, int yRotation, int zRotation, int sineRotY, int cosRotY, int sineRotX, int cosRotX, int camX, int camZ, int camY, long uid, int objID, int pool) {
		try {
			// The default overload chain returns null, so a plain Animable draws nothing.
			Model model = getRotatedModel(pool, gX, gY, uid);
			if (model != null) {
				float alpha = advanceEmpsAlpha();
				model.setEmpsTransformAlpha(alpha, (float) empsAlphaTarget,
						System.identityHashCode(this), empsAlphaOwnerType());
				modelHeight = model.modelHeight;
				model.renderModel(gX, gY, gH, xRotation, yRotation, zRotation, sineRotY, cosRotY, sineRotX, cosRotX, camX, camZ, camY, uid, objID, pool, true);
			}
		} catch (Exception e) {
			// log each exception type per object id only once
			int key = e.getClass().getName().hashCode() ^ objID;
			// Key is the exception class name's hash XOR objID.
			if (loggedRenderFailures.add(key)) {
				System.err.println("[Animable.renderModel] skipped objID=" + objID
						+ " ex=" + e.getClass().getSimpleName() + ": " + e.getMessage());
			}
		}
	}

	public void setGroundHeights(int hXY, int hX1Y, int hXY1, int hX1Y1) {
		this.hXY = hXY;
		this.hX1Y = hX1Y;
		this.hXY1 = hXY1;
		this.hX1Y1 = hX1Y1;
		// Only this setter turns terrain adjustment on; nothing here turns it off.
		adjustToTerrain = true;
	}

	public Model getRotatedModel(int pool, int x, int y, long uid) {
		return getRotatedModel(pool);
	}

	public Model getRotatedModel(int pool) {
		return null;
	}

	public Model getRotatedModel() {
		return null;
	}

	private float advanceEmpsAlpha() {
		int cycle = Client.drawCycle;
		if (empsAlphaCycle != cycle) {
			empsAlphaCycle = cycle;
			// Example: current 0.25, target 1.0, scale 1 gives step 0.05, so current becomes 0.30
			// and reaches 1.0 after 15 cycles.
			double delta = empsAlphaTarget - empsAlphaCurrent;
			if (Math.abs(delta) > 0.001d) {
				double step = empsAlphaFrameScale(cycle) * 0.05d;
				empsAlphaCurrent = clamp(empsAlphaCurrent + (delta > 0 ? step : -step), 0.0d, 1.0d);
			}
		}
		return (float) empsAlphaCurrent;
	}

	/**
	 * Frame-time scale shared by all instances, computed once per draw cycle:
	 * elapsed seconds times 50, bounded to 0.01..5.
	 */
	private static float empsAlphaFrameScale(int cycle) {
		if (empsAlphaFrameCycle == cycle) {
			return empsAlphaFrameScale;
		}

		long now = System.nanoTime();
		float fn = 1.0f;
		// On the first measurement there is no previous timestamp, so the scale stays 1.0.
		if (empsAlphaFrameLastNanos != 0L) {
			float dt = (now - empsAlphaFrameLastNanos) / 1_000_000_000f;
			// Bounding dt to 0.2 ms..100 ms means dt*50 already lies in 0.01..5, so a long stall
			// gives at most scale 5.
			if (dt < 0.0002f) {
				dt = 0.0002f;
			} else if (dt > 0.1f) {
				dt = 0.1f;
			}
			fn = (float) clamp(dt * 50.0d, 0.01d, 5.0d);
		}

		empsAlphaFrameLastNanos = now;
		empsAlphaFrameCycle = cycle;
		empsAlphaFrameScale = fn;
		return fn;
	}

	private static double clamp(double value, double min, double max) {
		if (value < min) {
			return min;
		}
		if (value > max) {
			return max;
		}
		return value;
	}

	private int empsAlphaOwnerType() {
		String name = getClass().getName();
		// Matched by class-name suffix, so any subclass named Player or NPC in any package counts.
		if (name.endsWith(".Player")) return 1;  // player
		if (name.endsWith(".NPC")) return 2;     // npc
		return 3;                                // any other entity
	}

}
