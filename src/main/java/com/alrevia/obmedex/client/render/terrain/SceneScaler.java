/*
 * Draws the scene into an offscreen target at reduced resolution, optionally derives a bloom
 * texture from it, and composites the result onto the backbuffer with a post-process shader.
 * beginScene must succeed first: it loads shaders, reallocates the scene and bloom targets when
 * their sizes change, and binds and clears the scene target. endScene then ends that target, runs
 * the bloom extract and blur passes between two ping-pong targets, and draws one full-screen quad.
 * Sizes that failed are remembered, so allocation is not retried every frame.
 */
package com.alrevia.obmedex.client.render.terrain;

import android.opengl.GLES20;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

import game.Level;
import app.lighting.LightGrid;
import lighting.LightState;
import shaders.ShaderHandle;
import text.StringFormat;

import java.io.PrintStream;

public final class SceneScaler {
	/**
	 * Texture unit lists cleared before each phase; the units in use are 12 for the scene, 13 for
	 * bloom, 16 for blur input and 18 for the outline.
	 */
	public static final int[] quadAttribs = { 0, 12, 16 };
	public static final int[] bloomAttribs = { 0, 13, 16 };
	public static final int[] outlineAttribs = { 0, 18 };
	public static final int[] allAttribs = { 12, 13, 16, 18 };
	public final ShaderHandle bloomShader = new ShaderHandle("/assets/shaders/bloom_blur.frag");
	public final ShaderHandle postShader = new ShaderHandle("/assets/shaders/post_process.frag");
	public int sceneWidth = -1;
	public int sceneHeight = -1;
	public GlFrameBuffer sceneFbo;
	public GlFrameBuffer outlineFbo;
	public int outlineW = -1;
	public int outlineH = -1;
	public GlFrameBuffer bloomA;
	public GlFrameBuffer bloomB;
	public int bloomW = -1;
	public int bloomH = -1;
	public IndexedMeshRenderer quad;
	public boolean outlineActive;
	public boolean outlinePrepared;
	public boolean sceneActive;
	/**
	 * Size at which the scene target last failed; it is reset to 0 after a success, so any size is
	 * tried again.
	 */
	public int lastWidth;
	public int lastHeight;
	/**
	 * Bloom size that last failed to allocate, skipped until the wanted size changes.
	 */
	public int failedBloomW;
	public int failedBloomH;
	/**
	 * Bloom level last logged, so the composite line prints only when the level changes.
	 */
	public int lastBloomLevel;
	public boolean disabled;
	public boolean bloomDisabled;

	public SceneScaler() {
		this.lastBloomLevel = -1;
	}

	/**
	 * Binds no 2D texture on each listed unit, then leaves unit 0 active so later bindings land
	 * there.
	 */
	public static void unbindTextures(int[] units) {
		for (int i = 0; i < units.length; i++) {
			GLES20.glActiveTexture(33984 + units[i]);
			GLES20.glBindTexture(3553, 0);
		}

		GLES20.glActiveTexture(33984);
	}

	/**
	 * Returns true only when the scene target is bound and cleared, and the frame must then end
	 * with endScene. A scale outside (0,1] counts as 1, so a 1920x1080 backbuffer at 0.5 gives
	 * 960x540, and each side is at least one pixel.
	 */
	public boolean beginScene(int backgroundColor, float renderScale) {
		this.sceneActive = false;
		this.outlinePrepared = false;
		this.outlineActive = false;
		int renderWidth = Gdx.graphics.getWidth();
		int renderHeight = Gdx.graphics.getHeight();
		if (renderWidth > 0 && renderHeight > 0) {
			if (renderScale <= 0.0f || renderScale > 1.0f) {
				renderScale = 1.0f;
			}
			int sceneWidth = Math.max(1, Math.round((float) renderWidth * renderScale));
			int sceneHeight = Math.max(1, Math.round((float) renderHeight * renderScale));
			// A size that failed before is not retried
			if (!this.disabled
				&& Gdx.gl != null
				&& (sceneWidth != this.lastWidth || sceneHeight != this.lastHeight)) {
				// A post shader that fails to load sets disabled, so every later call returns
				// false.
				if (!this.postShader.load()) {
					this.disabled = true;
					System.err.println("[SceneScaleFbo] post-process shader failed \u2014 scene downscale disabled: " + this.postShader.log);
					return false;
				}

				// A bloom shader failure disables only bloom and frees any bloom targets already
				// made.
				if (Level.getBloomLevel() > 0 && !this.bloomDisabled && !this.bloomShader.load()) {
					this.bloomDisabled = true;
					this.releaseBloom();
					System.err.println("[SceneScaleFbo] bloom shader failed — bloom disabled: " + this.bloomShader.log);
				}

				// Built once: six two-component vertices forming two triangles that span the unit
				// square from (0,0) to (1,1).
				if (this.quad == null) {
					this.quad = TerrainAtlas.createMeshBatch(
						true,
						6,
						0,
						new VertexAttribute(32, 2, 5126, false, "a_pos")
					);
					this.quad.setVertices(new float[]{
						0.0f,
						0.0f,
						1.0f,
						0.0f,
						1.0f,
						1.0f,
						0.0f,
						0.0f,
						1.0f,
						1.0f,
						0.0f,
						1.0f
					}, 0, 12);
				}

				// Releasing the scene also drops the outline target, which has to match the scene
				// size.
				if (this.sceneFbo == null || this.sceneWidth != sceneWidth || this.sceneHeight != sceneHeight) {
					this.releaseScene();
					Throwable failure = null;

					// 24-bit depth first, 16-bit depth as fallback
					try {
						this.sceneFbo = TerrainAtlas.createPixmapBuffer(sceneWidth, sceneHeight, 33190);
					} catch (RuntimeException depthFailure) {
						failure = depthFailure;

						try {
							this.sceneFbo = TerrainAtlas.createPixmapBuffer(sceneWidth, sceneHeight, 33189);
							System.err.println("[SceneScaleFbo] using 16-bit depth: " + depthFailure);
							failure = null;
						} catch (RuntimeException fallbackFailure) {
							failure = fallbackFailure;
						}
					}

					// Recording the failed size makes the next call at that size return false at
					// once, while a different size is tried again.
					if (failure != null) {
						this.lastWidth = sceneWidth;
						this.lastHeight = sceneHeight;
						this.releaseScene();
						this.releaseBloom();
						System.err.println("[SceneScaleFbo] FBO init failed — scene downscale disabled: " + failure);
						return false;
					}

					this.sceneWidth = sceneWidth;
					this.sceneHeight = sceneHeight;
					this.lastHeight = 0;
					this.lastWidth = 0;
					System.out
						.println(
							"[SceneScaleFbo] allocated "
								+ sceneWidth
								+ "x"
								+ sceneHeight
								+ " (backbuffer "
								+ Gdx.graphics.getWidth()
								+ "x"
								+ Gdx.graphics.getHeight()
								+ ")"
						);
				}

				int bloomLevel = Level.getBloomLevel();
				if (bloomLevel <= 0) {
					this.releaseBloom();
					this.failedBloomH = 0;
					this.failedBloomW = 0;
					this.lastBloomLevel = -1;
				} else if (!this.bloomDisabled) {
					// The bloom scale grows by 1/16 per level from 0.25 and is clamped to
					// [0.25,1]. Level 4 gives 0.5, so a 960x540 scene gets 480x270 bloom targets;
					// level 12 or more gives full size.
					float bloomSize = Math.max(0.25F, Math.min(1.0F, (float) Level.getBloomLevel() * 0.0625F + 0.25F));
					int bloomWidth = Math.max(1, (int) ((float) sceneWidth * bloomSize));
					int bloomHeight = Math.max(1, (int) ((float) sceneHeight * bloomSize));
					// Reallocates only when the size changed and is not the size that failed last.
					if ((this.bloomW != bloomWidth || this.bloomH != bloomHeight)
						&& (this.failedBloomW != bloomWidth || this.failedBloomH != bloomHeight)) {
						this.releaseBloom();

						try {
							this.bloomA = TerrainAtlas.createPixmapBuffer(bloomWidth, bloomHeight, 0);
							this.bloomB = TerrainAtlas.createPixmapBuffer(bloomWidth, bloomHeight, 0);
							this.bloomW = bloomWidth;
							this.bloomH = bloomHeight;
							this.failedBloomH = 0;
							this.failedBloomW = 0;
							System.out
								.println(
									"[SceneScaleFbo] bloom allocated "
										+ bloomWidth
										+ "x"
										+ bloomHeight
										+ " level="
										+ bloomLevel
										+ " passes="
										+ (Level.getBloomLevel() + 2) * 2
								);
						} catch (RuntimeException bloomFailure) {
							this.failedBloomW = bloomWidth;
							this.failedBloomH = bloomHeight;
							this.releaseBloom();
							System.err.println(StringFormat.dimensions(bloomWidth, bloomHeight, "[SceneScaleFbo] bloom FBO init failed at ", "x", ": ").append(bloomFailure).toString());
						}
					}
				}

				// Scissoring is turned off and depth writes on, so the clear covers the whole
				// target and its depth buffer.
				unbindTextures(quadAttribs);
				GLES20.glDisable(3089);
				GLES20.glDepthMask(true);
				this.sceneFbo.begin();
				this.sceneFbo.setViewport();
				// The background's red, green and blue bytes become the clear colour, with alpha
				// forced to 1; 0x336699 gives 0.2, 0.4 and 0.6.
				GLES20.glClearColor(
					(float) (backgroundColor >> 16 & 255) / 255.0F,
					(float) (backgroundColor >> 8 & 255) / 255.0F,
					(float) (backgroundColor & 255) / 255.0F,
					1.0F
				);
				GLES20.glClear(16384 | 256);
				this.sceneActive = true;
				return true;
			}
		}
		return false;
	}

	/**
	 * Succeeds only while the scene is active and outlinePrepared is set. The outline target is
	 * kept at scene size with a 16-bit depth buffer and is cleared to all-zero colour. It leaves
	 * outlineActive false, and endScene samples the outline only once that flag is true.
	 */
	public boolean beginOutline() {
		if (!this.sceneActive || !this.outlinePrepared || this.sceneFbo == null || this.sceneWidth <= 0 || this.sceneHeight <= 0) {
			return false;
		} else {
			if (this.outlineFbo == null || this.outlineW != this.sceneWidth || this.outlineH != this.sceneHeight) {
				this.releaseOutline();

				try {
					this.outlineFbo = TerrainAtlas.createPixmapBuffer(this.sceneWidth, this.sceneHeight, 33189);
					this.outlineW = this.sceneWidth;
					this.outlineH = this.sceneHeight;
					System.out.println("[SceneScaleFbo] outline allocated " + this.sceneWidth + "x" + this.sceneHeight);
				} catch (Throwable outlineFailure) {
					this.releaseOutline();
					System.err.println("[SceneScaleFbo] outline FBO init failed — outlines disabled: " + outlineFailure);
					return false;
				}
			}

			unbindTextures(outlineAttribs);
			GLES20.glDisable(3089);
			GLES20.glDepthMask(true);
			this.outlineFbo.begin();
			this.outlineFbo.setViewport();
			GLES20.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
			GLES20.glClear(16384 | 256);
			this.outlineActive = false;
			return true;
		}
	}

	/**
	 * Resetting the sizes to -1 forces the next beginScene with bloom on to allocate again.
	 */
	public void releaseBloom() {
		if (this.bloomA != null) {
			this.bloomA.dispose();
			this.bloomA = null;
		}

		if (this.bloomB != null) {
			this.bloomB.dispose();
			this.bloomB = null;
		}

		this.bloomW = -1;
		this.bloomH = -1;
	}

	public void releaseOutline() {
		if (this.outlineFbo != null) {
			this.outlineFbo.dispose();
			this.outlineFbo = null;
		}

		this.outlineW = -1;
		this.outlineH = -1;
		this.outlineActive = false;
	}

	public void releaseScene() {
		if (this.sceneFbo != null) {
			this.sceneFbo.dispose();
			this.sceneFbo = null;
		}

		this.releaseOutline();
		this.sceneWidth = -1;
		this.sceneHeight = -1;
	}

	/**
	 * Does nothing unless beginScene succeeded. The scene target is ended only once, guarded by
	 * outlinePrepared, before its colour texture is sampled.
	 */
	public void endScene() {
		if (this.sceneActive && this.sceneFbo != null) {
			if (!this.outlinePrepared && this.sceneFbo != null) {
				this.sceneFbo.end();
				this.outlinePrepared = true;
			}

			int visibleWidth = Gdx.graphics.getWidth();
			int visibleHeight = Gdx.graphics.getHeight();
			Texture batch = (Texture) this.sceneFbo.getColorTexture();
			float bloomExposure = 0.0F;
			// Exposure is 0.3 times one plus the bloom scale, so level 4 gives 0.45. It stays 0
			// when bloom is off or a target is missing, and that skips every bloom pass.
			if (Level.getBloomLevel() > 0 && this.bloomA != null && this.bloomB != null) {
				float bloomSize = Math.max(0.25F, Math.min(1.0F, (float) Level.getBloomLevel() * 0.0625F + 0.25F));
				float baseStrength = 0.3F;
				bloomExposure = baseStrength * (1.0F + bloomSize);
			}

			if (bloomExposure > 0.0F) {
				// Level 4 gives 12 blur steps, 6 per target. The resolution uniform shrinks once
				// per pair to 1, 5/6, 4/6 and so on of the bloom size, so 480 wide becomes 400 on
				// the second pair.
				int blurSteps = (Level.getBloomLevel() + 2) * 2;
				int passesPerTarget = (blurSteps + 1) / 2;
				float baseW = (float) this.bloomW;
				float baseH = (float) this.bloomH;
				float currentW = baseW;
				float currentH = baseH;
				LightGrid grid = LightGrid.INSTANCE;
				LightState light;
				// The light state is read under the grid's lock, so one consistent state serves
				// the whole pass.
				synchronized (grid) {
					light = grid.current;
				}
				float[] lightColor = light.color;
				unbindTextures(bloomAttribs);
				// bloomA is the same size as bloomB, so the viewport set here also fits the blur
				// passes that draw into it.
				this.bloomB.begin();
				this.bloomB.setViewport();
				GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
				GLES20.glClear(16384);
				GLES20.glDisable(2929);
				GLES20.glDisable(3042);
				GLES20.glDisable(2884);
				ShaderProgram bloomProgram = this.bloomShader.program;
				if (bloomProgram != null) {
					bloomProgram.bind();
					this.bloomShader.setUniformi("BloomImage", 16);
					this.bloomShader.program.setUniform1fv("BloomWeights", ShaderHandle.bloomWeights, 0, 5);
				}
				batch.bind(16);
				GLES20.glActiveTexture(33984);
				RenderConfig.refresh();
				// An intensity of 1 gives a threshold of 0.7; each refresh of RenderConfig is
				// paired with a release.
				float threshold = 1.0F - RenderConfig.bloomIntensity * 0.3F;
				float tintR = lightColor[0];
				float tintG = lightColor[1];
				float tintB = lightColor[2];
				float tintA = lightColor[3];
				// First pass extracts the bright parts of the scene into bloomB
				this.bloomShader.setUniformi("Extract", 1);
				this.bloomShader.program.setUniformf("Threshold", threshold);
				this.bloomShader.program.setUniformf("LightColor", tintR, tintG, tintB, tintA);
				ShaderProgram program = this.bloomShader.program;
				int vertexCount = this.quad.getNumVertices();
				this.quad.bind(program);

				try {
					this.quad.render(program, 4, 0, vertexCount, false);

					// Blur passes alternate between the two targets, shrinking the radius per pair
					for (int step = 0; step < blurSteps; step++) {
						// Even steps blur bloomB into bloomA horizontally, and odd steps blur back
						// vertically. blurSteps is always even, so the result ends in bloomB,
						// which the composite binds.
						boolean firstOfPair = (step & 1) == 0;
						float scale = 1.0F - (float) (step / 2) / (float) passesPerTarget;
						if (firstOfPair) {
							currentW = baseW * scale;
							currentH = baseH * scale;
						}

						GlFrameBuffer dest = firstOfPair ? this.bloomA : this.bloomB;
						Texture source = (Texture) (firstOfPair ? this.bloomB : this.bloomA).getColorTexture();
						unbindTextures(bloomAttribs);
						dest.begin();
						source.bind(16);
						GLES20.glActiveTexture(33984);
						int horizontal = firstOfPair ? 0 : 1;
						this.bloomShader.setUniformi("Extract", 0);
						this.bloomShader.setUniformi("Horizontal", horizontal);
						this.bloomShader.program.setUniformf("BloomResolution", currentW, currentH);
						this.quad.render(program, 4, 0, vertexCount, false);
					}
				} finally {
					// The finally restores the quad binding and ends bloomB even if a draw throws.
					this.quad.unbind(program);
					this.bloomB.end();
				}

				RenderConfig.release();
				int bloomLevel = Level.getBloomLevel();
				if (this.lastBloomLevel != bloomLevel) {
					this.lastBloomLevel = bloomLevel;
					PrintStream out = System.out;
					RenderConfig.refresh();
					out
						.println(
							"[SceneScaleFbo] bloom composite level="
								+ bloomLevel
								+ " exposure="
								+ bloomExposure
								+ " threshold="
								+ (1.0F - RenderConfig.bloomIntensity * 0.3F)
								+ " bloom="
								+ this.bloomW
								+ "x"
								+ this.bloomH
								+ " passes="
								+ (Level.getBloomLevel() + 2) * 2
						);
				}
			}

			GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
			GLES20.glClear(16384);
			// The viewport is the full backbuffer while the scene texture is smaller, so the quad
			// draw scales the scene up.
			GlStateCache.setViewport(0, 0, visibleWidth, visibleHeight);
			GLES20.glDisable(2929);
			GLES20.glDisable(3042);
			GLES20.glDisable(2884);
			batch.bind(12);
			if (bloomExposure > 0.0F) {
				((Texture) this.bloomB.getColorTexture()).bind(13);
			}

			if (this.outlineActive) {
				((Texture) this.outlineFbo.getColorTexture()).bind(18);
			}

			GLES20.glActiveTexture(33984);
			if (this.postShader.program != null) {
				this.postShader.program.bind();
			}

			RenderConfig.refresh();
			float brightness = RenderConfig.brightness;
			boolean outlined = this.outlineActive;
			// FXAA quality is a quarter per level, clamped to [0,1], so level 2 gives 0.5.
			float fxaaQuality = Math.max(0.0F, Math.min(1.0F, Level.fxaaLevel * 0.25F));
			float sceneWidth = (float) this.sceneWidth;
			float sceneHeight = (float) this.sceneHeight;
			// Units without a texture fall back to the scene texture on unit 12
			this.postShader.setUniformi("Scene", 12);
			this.postShader.setUniformi("Bloom", bloomExposure > 0.0F ? 13 : 12);
			this.postShader.setUniformi("Outline", outlined ? 18 : 12);
			this.postShader.program.setUniformf("Brightness", brightness);
			this.postShader.program.setUniformf("BloomExposure", bloomExposure);
			float outlineExposure = outlined ? 1.0F : 0.0F;
			this.postShader.program.setUniformf("OutlineExposure", outlineExposure);
			this.postShader.program.setUniformf("FXAAQuality", fxaaQuality);
			// ScreenSize is the scene target's size, which is the resolution of the texture being
			// sampled, not the backbuffer's.
			this.postShader.program.setUniformf("ScreenSize", sceneWidth, sceneHeight);
			this.quad.render(this.postShader.program, 4, 0,
				this.quad.getMaxIndices() > 0 ? this.quad.getNumIndices() : this.quad.getNumVertices());
			GLES20.glEnable(2929);
			GLES20.glEnable(3042);
			RenderConfig.release();
			unbindTextures(allAttribs);
			// With these flags reset, another endScene without a new beginScene does nothing.
			this.sceneActive = false;
			this.outlinePrepared = false;
			this.outlineActive = false;
		}
	}
}
