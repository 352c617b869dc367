/*
 * Base for scene objects that draw a model built each frame. render publishes a batch and a
 * non-negative count into static TerrainRenderer fields just for the duration of renderModel.
 * renderModel asks the subclass for a model through buildModelAt and sets its alpha from
 * TerrainRenderer's area weight, or fully opaque for the local player. It also sets glow from
 * scale, tags the model with an identity hash and a type code, and stores its extent in
 * cullDistance before calling setupRender. Exceptions are caught and printed once per key.
 */
package anim.cache;

import com.alrevia.obmedex.client.render.terrain.TerrainRenderer;

import app.cache.contiguous.Sentinel;
import app.client.GameClient;
import client.Model;
import app.passkey.SessionStore;
import app.base.StringUtil;

import java.util.concurrent.ConcurrentHashMap;

public abstract class Animable extends Sentinel {
	/**
	 * Keys already printed by renderModel's catch block, so a repeated failure with the same key
	 * is reported once. It is a concurrent set.
	 */
	public static final ConcurrentHashMap.KeySetView<Integer, Boolean> loggedErrors = ConcurrentHashMap.newKeySet();

	public mesh.NormalData[] modelParts;

	/** Render multiplier handed to the model as its glow, clamped to [0, 1]. */
	public double scale = 1.0;

	public SessionStore renderContext;

	public int tileX = 0, tileY = 0, tileZ = 0, heading = 0;

	/** Takes the built model's maximum extent on each render. */
	public int cullDistance = 1000;

	public boolean visible = false;

	/**
	 * The default yields no model, so renderModel returns without drawing unless a subclass
	 * overrides this or buildModelAt.
	 */
	public Model buildModel() {
		return null;
	}

	public Model buildModelAt(long time, int i, int j) {
		return buildModel();
	}

	/**
	 * The finally block resets both static fields to null and zero even when renderModel throws,
	 * so no later call sees a stale batch. A negative distance is stored as 0.
	 */
	public final void render(SessionStore batch, int distance, int centreHeight, int eyeY, int eyeZ, int eyeX, int pitch, int yaw, int resizeX, int resizeY, int resizeZ, int cullDistance, int clippingMode, long time, int objectKey) {
		TerrainRenderer.currentBatch = batch;
		TerrainRenderer.bakeCount = Math.max(0, distance);
		try {
			renderModel(centreHeight, eyeY, eyeZ, eyeX, pitch, yaw, resizeX, resizeY, resizeZ, cullDistance, clippingMode, objectKey, time);
		} finally {
			TerrainRenderer.currentBatch = null;
			TerrainRenderer.bakeCount = 0;
		}
	}

	public void renderModel(int distance, int extrusion, int diameter, int normal, int radius, int samples, int forwardX, int forwardY, int forwardZ, int right, int projectedRadius, int surfaceX, long time) {
		try {
			Model model = buildModelAt(time, distance, extrusion);
			if (model == null) {
				return;
			}

			float alphaMultiplier;
			final var player = GameClient.localPlayer;

			// The local player is always drawn fully opaque.
			if (this == player) {
				alphaMultiplier = 1.0F;
				scale = 1.0;
			} else {
				// The area weight is keyed by identity hash and a type code: 1 for a class name
				// ending ".Player", 2 for ".NPC", 3 otherwise.
				final int identity = System.identityHashCode(this);
				final String className = getClass().getName();
				alphaMultiplier = (float) (double) TerrainRenderer.getAreaWeight(identity, className.endsWith(".Player") ? 1 : className.endsWith(".NPC") ? 2 : 3);
			}

			// Scale is narrowed to float and then clamped below: 1.7 gives glow 1.0, -0.2 gives
			// 0.0, and NaN gives 1.0.
			final float renderMultiplier = (float) scale;

			final int modelId = System.identityHashCode(this);
			final String typeName = getClass().getName();
			final int modelType = typeName.endsWith(".Player") ? 1 : typeName.endsWith(".NPC") ? 2 : 3;

			{
				// A non-finite alpha (NaN or infinity) falls back to opaque 1.0. Otherwise it is
				// clamped to [0, 1], so 1.3 becomes 1.0.
				if (!Float.isFinite(alphaMultiplier)) {
					alphaMultiplier = 1.0F;
				} else if (alphaMultiplier < 0.0F) {
					alphaMultiplier = 0.0F;
				} else if (alphaMultiplier > 1.0F) {
					alphaMultiplier = 1.0F;
				}
				model.alpha = alphaMultiplier;

				if (!Float.isFinite(renderMultiplier)) {
					model.glow = 1.0F;
				} else if (renderMultiplier < 0.0F) {
					model.glow = 0.0F;
				} else if (renderMultiplier > 1.0F) {
					model.glow = 1.0F;
				} else {
					model.glow = renderMultiplier;
				}
				model.objectKey = modelId;
				model.typeCode = modelType;
				final boolean isProjectile = this instanceof Projectile;
				model.variant = isProjectile
						? (isProjectile ? 1 : 0)
						: 0;
				cullDistance = model.maxExtent;

				model.setupRender(distance, extrusion, diameter, normal, radius, samples, forwardX, forwardY, forwardZ, right, projectedRadius, time, surfaceX, true);
			}

		} catch (Exception e) {
			// XOR of the exception class name hash with surfaceX, so the same exception type with
			// a different surfaceX prints again.
			int key = e.getClass().getName().hashCode() ^ surfaceX;
			if (loggedErrors.add(key)) {
				System.err.println(StringUtil.newBuilderIntStrings(surfaceX, "[Animable.renderModel] skipped objID=", " ex=").append(e.getClass().getSimpleName()).append(": ").append(e.getMessage()).toString());
			}
		}
	}

}
