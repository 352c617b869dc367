/*
 * Draws the scene into an offscreen target at reduced resolution, optionally derives a bloom
 * texture from it, and composites the result onto the backbuffer with a post-process shader.
 * prepare must succeed first: it loads shaders, reallocates the scene and bloom targets when
 * their sizes change, and binds and clears the scene target. composite then ends that target, runs
 * the bloom extract and blur passes between two ping-pong targets, and draws one full-screen quad.
 * Sizes that failed are remembered, so allocation is not retried every frame.
 */
package com.alrevia.obmedex.client.render.terrain;

import android.opengl.GLES20;
import android.opengl.GLES30;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

import app.base.StringUtil;
import app.journal.GameClient;
import app.lighting.LightGrid;
import app.vertex.LightSource;
import shaders.ShaderHandle;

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
	public final ShaderHandle blurShader = new ShaderHandle(0, "/assets/shaders/bloom_blur.vert", "/assets/shaders/bloom_blur.frag");
	public final ShaderHandle compositeShader = new ShaderHandle(1, "/assets/shaders/post_process.vert", "/assets/shaders/post_process.frag");
	public int scaledWidth = -1;
	public int scaledHeight = -1;
	public GlFrameBuffer sceneBuffer;
	public GlFrameBuffer outlineBuffer;
	public int outlineW = -1;
	public int outlineH = -1;
	public GlFrameBuffer resolveBuffer;
	public GlFrameBuffer bloomB;
	public int bloomW = -1;
	public int bloomH = -1;
	public IndexedMeshRenderer quadBatch;
	public boolean outlinesDrawn;
	public boolean sceneBound;
	public boolean buffersReady;
	/**
	 * Size at which the scene target last failed; it is reset to 0 after a success, so any size is
	 * tried again.
	 */
	public int width;
	public int height;
	/**
	 * Bloom size that last failed to allocate, skipped until the wanted size changes.
	 */
	public int failedBloomW;
	public int failedBloomH;
	/**
	 * Bloom level last logged, so the composite line prints only when the level changes.
	 */
	public int boundTarget;
	public boolean disabled;
	public boolean bloomDisabled;

	public SceneScaler() {
		this.boundTarget = -1;
	}

	/**
	 * Binds no 2D texture on each listed unit, then leaves unit 0 active so later bindings land
	 * there.
	 */
	public static void unbindTextures(int[] units) {
		for (int i = 0; i < units.length; i++) {
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + units[i]);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		}

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
	}

	/**
	 * Returns true only when the scene target is bound and cleared, and the frame must then end
	 * with composite. A scale outside (0,1] counts as 1, so a 1920x1080 backbuffer at 0.5 gives
	 * 960x540, and each side is at least one pixel.
	 */
	public boolean prepare(int backgroundColor, float renderScale) {
		this.buffersReady = false;
		this.sceneBound = false;
		this.outlinesDrawn = false;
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
				&& (sceneWidth != this.width || sceneHeight != this.height)) {
				// A post shader that fails to load sets disabled, so every later call returns
				// false.
				if (!this.compositeShader.load()) {
					this.disabled = true;
					System.err.println("[SceneScaleFbo] post-process shader failed \u2014 scene downscale disabled: " + this.compositeShader.log);
					return false;
				}

				// A bloom shader failure disables only bloom and frees any bloom targets already
				// made.
				if (GameClient.bloomQuality > 0 && !this.bloomDisabled && !this.blurShader.load()) {
					this.bloomDisabled = true;
					this.disposeTextures();
					System.err.println("[SceneScaleFbo] bloom shader failed — bloom disabled: " + this.blurShader.log);
				}

				// Built once: six two-component vertices forming two triangles that span the unit
				// square from (0,0) to (1,1).
				if (this.quadBatch == null) {
					this.quadBatch = TerrainAtlas.createMeshBatch(
						true,
						6,
						0,
						new VertexAttribute(32, 2, GLES20.GL_FLOAT, false, "a_pos")
					);
					this.quadBatch.setVertices(new float[]{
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
				if (this.sceneBuffer == null || this.scaledWidth != sceneWidth || this.scaledHeight != sceneHeight) {
					this.disposeBuffers();
					Throwable failure = null;

					// 24-bit depth first, 16-bit depth as fallback
					try {
						this.sceneBuffer = TerrainAtlas.createPixmapBuffer(sceneWidth, sceneHeight, GLES30.GL_DEPTH_COMPONENT24);
					} catch (RuntimeException depthFailure) {
						failure = depthFailure;

						try {
							this.sceneBuffer = TerrainAtlas.createPixmapBuffer(sceneWidth, sceneHeight, GLES20.GL_DEPTH_COMPONENT16);
							System.err.println("[SceneScaleFbo] using 16-bit depth: " + depthFailure);
							failure = null;
						} catch (RuntimeException fallbackFailure) {
							failure = fallbackFailure;
						}
					}

					// Recording the failed size makes the next call at that size return false at
					// once, while a different size is tried again.
					if (failure != null) {
						this.width = sceneWidth;
						this.height = sceneHeight;
						this.disposeBuffers();
						this.disposeTextures();
						System.err.println("[SceneScaleFbo] FBO init failed — scene downscale disabled: " + failure);
						return false;
					}

					this.scaledWidth = sceneWidth;
					this.scaledHeight = sceneHeight;
					this.height = 0;
					this.width = 0;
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

				int bloomLevel = GameClient.bloomQuality;
				if (bloomLevel <= 0) {
					this.disposeTextures();
					this.failedBloomH = 0;
					this.failedBloomW = 0;
					this.boundTarget = -1;
				} else if (!this.bloomDisabled) {
					// The bloom scale grows by 1/16 per level from 0.25 and is clamped to
					// [0.25,1]. Level 4 gives 0.5, so a 960x540 scene gets 480x270 bloom targets;
					// level 12 or more gives full size.
					float bloomSize = Math.max(0.25F, Math.min(1.0F, (float) GameClient.bloomQuality * 0.0625F + 0.25F));
					int bloomWidth = Math.max(1, (int) ((float) sceneWidth * bloomSize));
					int bloomHeight = Math.max(1, (int) ((float) sceneHeight * bloomSize));
					// Reallocates only when the size changed and is not the size that failed last.
					if ((this.bloomW != bloomWidth || this.bloomH != bloomHeight)
						&& (this.failedBloomW != bloomWidth || this.failedBloomH != bloomHeight)) {
						this.disposeTextures();

						try {
							this.resolveBuffer = TerrainAtlas.createPixmapBuffer(bloomWidth, bloomHeight, 0);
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
										+ (GameClient.bloomQuality + 2) * 2
								);
						} catch (RuntimeException bloomFailure) {
							this.failedBloomW = bloomWidth;
							this.failedBloomH = bloomHeight;
							this.disposeTextures();
							System.err.println(StringUtil.dimensions(bloomWidth, bloomHeight, "[SceneScaleFbo] bloom FBO init failed at ", "x", ": ").append(bloomFailure).toString());
						}
					}
				}

				// Scissoring is turned off and depth writes on, so the clear covers the whole
				// target and its depth buffer.
				unbindTextures(quadAttribs);
				GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
				GLES20.glDepthMask(true);
				this.sceneBuffer.begin();
				this.sceneBuffer.setViewport();
				// The background's red, green and blue bytes become the clear colour, with alpha
				// forced to 1; 0x336699 gives 0.2, 0.4 and 0.6.
				GLES20.glClearColor(
					(float) (backgroundColor >> 16 & 255) / 255.0F,
					(float) (backgroundColor >> 8 & 255) / 255.0F,
					(float) (backgroundColor & 255) / 255.0F,
					1.0F
				);
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
				this.buffersReady = true;
				return true;
			}
		}
		return false;
	}

	/**
	 * Succeeds only while the scene is active and sceneBound is set. The outline target is
	 * kept at scene size with a 16-bit depth buffer and is cleared to all-zero colour. It leaves
	 * outlinesDrawn false, and composite samples the outline only once that flag is true.
	 */
	public boolean beginOutlinePass() {
		if (!this.buffersReady || !this.sceneBound || this.sceneBuffer == null || this.scaledWidth <= 0 || this.scaledHeight <= 0) {
			return false;
		} else {
			if (this.outlineBuffer == null || this.outlineW != this.scaledWidth || this.outlineH != this.scaledHeight) {
				this.releaseOutline();

				try {
					this.outlineBuffer = TerrainAtlas.createPixmapBuffer(this.scaledWidth, this.scaledHeight, GLES20.GL_DEPTH_COMPONENT16);
					this.outlineW = this.scaledWidth;
					this.outlineH = this.scaledHeight;
					System.out.println("[SceneScaleFbo] outline allocated " + this.scaledWidth + "x" + this.scaledHeight);
				} catch (Throwable outlineFailure) {
					this.releaseOutline();
					System.err.println("[SceneScaleFbo] outline FBO init failed — outlines disabled: " + outlineFailure);
					return false;
				}
			}

			unbindTextures(outlineAttribs);
			GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
			GLES20.glDepthMask(true);
			this.outlineBuffer.begin();
			this.outlineBuffer.setViewport();
			GLES20.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
			this.outlinesDrawn = false;
			return true;
		}
	}

	/**
	 * Resetting the sizes to -1 forces the next prepare with bloom on to allocate again.
	 */
	public void disposeTextures() {
		if (this.resolveBuffer != null) {
			this.resolveBuffer.dispose();
			this.resolveBuffer = null;
		}

		if (this.bloomB != null) {
			this.bloomB.dispose();
			this.bloomB = null;
		}

		this.bloomW = -1;
		this.bloomH = -1;
	}

	public void releaseOutline() {
		if (this.outlineBuffer != null) {
			this.outlineBuffer.dispose();
			this.outlineBuffer = null;
		}

		this.outlineW = -1;
		this.outlineH = -1;
		this.outlinesDrawn = false;
	}

	public void disposeBuffers() {
		if (this.sceneBuffer != null) {
			this.sceneBuffer.dispose();
			this.sceneBuffer = null;
		}

		this.releaseOutline();
		this.scaledWidth = -1;
		this.scaledHeight = -1;
	}

	/**
	 * Does nothing unless prepare succeeded. The scene target is ended only once, guarded by
	 * sceneBound, before its colour texture is sampled.
	 */
	public void composite() {
		if (this.buffersReady && this.sceneBuffer != null) {
			if (!this.sceneBound && this.sceneBuffer != null) {
				this.sceneBuffer.end();
				this.sceneBound = true;
			}

			int visibleWidth = Gdx.graphics.getWidth();
			int visibleHeight = Gdx.graphics.getHeight();
			Texture batch = (Texture) this.sceneBuffer.getColorTexture();
			float bloomExposure = 0.0F;
			// Exposure is 0.3 times one plus the bloom scale, so level 4 gives 0.45. It stays 0
			// when bloom is off or a target is missing, and that skips every bloom pass.
			if (GameClient.bloomQuality > 0 && this.resolveBuffer != null && this.bloomB != null) {
				float bloomSize = Math.max(0.25F, Math.min(1.0F, (float) GameClient.bloomQuality * 0.0625F + 0.25F));
				float baseStrength = 0.3F;
				bloomExposure = baseStrength * (1.0F + bloomSize);
			}

			if (bloomExposure > 0.0F) {
				// Level 4 gives 12 blur steps, 6 per target. The resolution uniform shrinks once
				// per pair to 1, 5/6, 4/6 and so on of the bloom size, so 480 wide becomes 400 on
				// the second pair.
				int blurSteps = (GameClient.bloomQuality + 2) * 2;
				int passesPerTarget = (blurSteps + 1) / 2;
				float baseW = (float) this.bloomW;
				float baseH = (float) this.bloomH;
				float currentW = baseW;
				float currentH = baseH;
				LightGrid grid = LightGrid.INSTANCE;
				LightSource light;
				// The light state is read under the grid's lock, so one consistent state serves
				// the whole pass.
				synchronized (grid) {
					light = grid.ambientLight;
				}
				float[] lightColor = light.color;
				unbindTextures(bloomAttribs);
				// resolveBuffer is the same size as bloomB, so the viewport set here also fits the blur
				// passes that draw into it.
				this.bloomB.begin();
				this.bloomB.setViewport();
				GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
				GLES20.glDisable(GLES20.GL_DEPTH_TEST);
				GLES20.glDisable(GLES20.GL_BLEND);
				GLES20.glDisable(GLES20.GL_CULL_FACE);
				ShaderProgram bloomProgram = this.blurShader.program;
				if (bloomProgram != null) {
					bloomProgram.bind();
					this.blurShader.setUniformi("BloomImage", 16);
					this.blurShader.program.setUniform1fv("BloomWeights", ShaderHandle.bloomWeights, 0, 5);
				}
				batch.bind(16);
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
				RenderConfig.refresh();
				// An intensity of 1 gives a threshold of 0.7; each refresh of RenderConfig is
				// paired with a release.
				float threshold = 1.0F - RenderConfig.bloomIntensity * 0.3F;
				float tintR = lightColor[0];
				float tintG = lightColor[1];
				float tintB = lightColor[2];
				float tintA = lightColor[3];
				// First pass extracts the bright parts of the scene into bloomB
				this.blurShader.setUniformi("Extract", 1);
				this.blurShader.program.setUniformf("Threshold", threshold);
				this.blurShader.program.setUniformf("LightColor", tintR, tintG, tintB, tintA);
				ShaderProgram program = this.blurShader.program;
				int vertexCount = this.quadBatch.getNumVertices();
				this.quadBatch.bind(program);

				try {
					this.quadBatch.render(program, 4, 0, vertexCount, false);

					// Blur passes alternate between the two targets, shrinking the radius per pair
					for (int step = 0; step < blurSteps; step++) {
						// Even steps blur bloomB into resolveBuffer horizontally, and odd steps blur back
						// vertically. blurSteps is always even, so the result ends in bloomB,
						// which the composite binds.
						boolean firstOfPair = (step & 1) == 0;
						float scale = 1.0F - (float) (step / 2) / (float) passesPerTarget;
						if (firstOfPair) {
							currentW = baseW * scale;
							currentH = baseH * scale;
						}

						GlFrameBuffer dest = firstOfPair ? this.resolveBuffer : this.bloomB;
						Texture source = (Texture) (firstOfPair ? this.bloomB : this.resolveBuffer).getColorTexture();
						unbindTextures(bloomAttribs);
						dest.begin();
						source.bind(16);
						GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
						int horizontal = firstOfPair ? 0 : 1;
						this.blurShader.setUniformi("Extract", 0);
						this.blurShader.setUniformi("Horizontal", horizontal);
						this.blurShader.program.setUniformf("BloomResolution", currentW, currentH);
						this.quadBatch.render(program, 4, 0, vertexCount, false);
					}
				} finally {
					// The finally restores the quad binding and ends bloomB even if a draw throws.
					this.quadBatch.unbind(program);
					this.bloomB.end();
				}

				RenderConfig.release();
				int bloomLevel = GameClient.bloomQuality;
				if (this.boundTarget != bloomLevel) {
					this.boundTarget = bloomLevel;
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
								+ (GameClient.bloomQuality + 2) * 2
						);
					RenderConfig.release();
				}
			}

			GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			// The viewport is the full backbuffer while the scene texture is smaller, so the quad
			// draw scales the scene up.
			GlStateCache.setViewport(0, 0, visibleWidth, visibleHeight);
			GLES20.glDisable(GLES20.GL_DEPTH_TEST);
			GLES20.glDisable(GLES20.GL_BLEND);
			GLES20.glDisable(GLES20.GL_CULL_FACE);
			batch.bind(12);
			if (bloomExposure > 0.0F) {
				((Texture) this.bloomB.getColorTexture()).bind(13);
			}

			if (this.outlinesDrawn) {
				((Texture) this.outlineBuffer.getColorTexture()).bind(18);
			}

			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			if (this.compositeShader.program != null) {
				this.compositeShader.program.bind();
			}

			RenderConfig.refresh();
			float brightness = RenderConfig.brightness;
			boolean outlined = this.outlinesDrawn;
			// FXAA quality is a quarter per level, clamped to [0,1], so level 2 gives 0.5.
			float fxaaQuality = Math.max(0.0F, Math.min(1.0F, GameClient.fxaaLevel * 0.25F));
			float sceneWidth = (float) this.scaledWidth;
			float sceneHeight = (float) this.scaledHeight;
			// Units without a texture fall back to the scene texture on unit 12
			this.compositeShader.setUniformi("Scene", 12);
			this.compositeShader.setUniformi("Bloom", bloomExposure > 0.0F ? 13 : 12);
			this.compositeShader.setUniformi("Outline", outlined ? 18 : 12);
			this.compositeShader.program.setUniformf("Brightness", brightness);
			this.compositeShader.program.setUniformf("BloomExposure", bloomExposure);
			float outlineExposure = outlined ? 1.0F : 0.0F;
			this.compositeShader.program.setUniformf("OutlineExposure", outlineExposure);
			this.compositeShader.program.setUniformf("FXAAQuality", fxaaQuality);
			// ScreenSize is the scene target's size, which is the resolution of the texture being
			// sampled, not the backbuffer's.
			this.compositeShader.program.setUniformf("ScreenSize", sceneWidth, sceneHeight);
			this.quadBatch.render(this.compositeShader.program, 4, 0,
				this.quadBatch.getMaxIndices() > 0 ? this.quadBatch.getNumIndices() : this.quadBatch.getNumVertices());
			GLES20.glEnable(GLES20.GL_DEPTH_TEST);
			GLES20.glEnable(GLES20.GL_BLEND);
			RenderConfig.release();
			unbindTextures(allAttribs);
			// With these flags reset, another composite without a new prepare does nothing.
			this.buffersReady = false;
			this.sceneBound = false;
			this.outlinesDrawn = false;
		}
	}
}
