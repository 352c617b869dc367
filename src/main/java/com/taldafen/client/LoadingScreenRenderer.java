package com.taldafen.client;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Matrix4;
import com.taldafen.client.model.Client;

/**
 * Draws the startup loading bar from {@link Client#latestLoadingText} and
 * {@link Client#latestLoadingPercent} using a libGDX {@link BitmapFont} and
 * plain texture rectangles.
 */
public final class LoadingScreenRenderer {
	private static final String TITLE = "Emps-World is loading - please wait...";

	// Bar geometry.
	private static final int BAR_W = 304;
	private static final int BAR_H = 34;
	private static final int FILL_MAX = 300;
	private static final int FILL_INSET = 2;
	private static final int FILL_H = 30;

	// The teal the loading bar fills with (0x1E9999), and near-white text.
	private static final float TEAL_R = 0x1E / 255f;
	private static final float TEAL_G = 0x99 / 255f;
	private static final float TEAL_B = 0x99 / 255f;
	private static final Color TEXT_COLOR = new Color(0xDD / 255f, 0xDD / 255f, 0xDD / 255f, 1f);

	private BitmapFont font;
	private Texture whitePixel;
	private final GlyphLayout layout = new GlyphLayout();
	private final OrthographicCamera camera = new OrthographicCamera();

	/**
	 * Renders the loading screen filling the back buffer. {@code screenW/H} are the
	 * current back-buffer dimensions.
	 */
	public void render(SpriteBatch batch, int screenW, int screenH) {
		// A zero-sized or missing target draws nothing, and resources are not created yet.
		if (batch == null || screenW <= 0 || screenH <= 0) {
			return;
		}
		ensureResources();

		// Out-of-range progress is pinned to 0..100 before it sizes the fill.
		int perc = clamp(Client.latestLoadingPercent, 0, 100);
		String text = Client.latestLoadingText != null ? Client.latestLoadingText : "";

		int cx = screenW / 2;
		int cy = screenH / 2;
		int barX = cx - BAR_W / 2;
		int barY = cy - BAR_H / 2;
		// Integer math truncates, e.g. 50% gives 150 px and 33% gives 99 px of the 300 px track.
		int fillW = clamp((perc * FILL_MAX) / 100, 0, FILL_MAX);

		// Y-up projection covering the whole back buffer.
		camera.setToOrtho(false, screenW, screenH);
		camera.update();

		// This screen is a pure 2D overlay, so turn off depth test, scissor and culling.
		Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
		Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
		Gdx.gl.glDisable(GL20.GL_CULL_FACE);

		// Save the caller's projection and restore it after drawing.
		Matrix4 savedMatrix = new Matrix4(batch.getProjectionMatrix());
		batch.setProjectionMatrix(camera.combined);

		batch.begin();
		// Pure-black background.
		drawRect(batch, 0, 0, screenW, screenH, 0f, 0f, 0f, 1f);
		// Bar frame, teal fill and the black remainder of the track.
		drawRect(batch, barX, barY, BAR_W, BAR_H, TEAL_R, TEAL_G, TEAL_B, 1f);
		// The frame is the 300x30 track plus a 2 px border on each side, which gives 304x34.
		drawRect(batch, barX + FILL_INSET, barY + FILL_INSET, fillW, FILL_H, TEAL_R, TEAL_G, TEAL_B, 1f);
		// The fill and the remainder always add up to FILL_MAX. At 100% the remainder is 0 wide
		// and drawRect skips it.
		drawRect(batch, barX + FILL_INSET + fillW, barY + FILL_INSET, FILL_MAX - fillW, FILL_H, 0f, 0f, 0f, 1f);

		font.setColor(TEXT_COLOR);
		// Title above the bar, status text below it (Y-up).
		drawCenteredText(batch, TITLE, cx, barY + BAR_H + 28);
		if (!text.isEmpty()) {
			drawCenteredText(batch, text, cx, barY - 14);
		}
		batch.end();

		// Restored only after end(), so later users of this batch get their own projection back.
		batch.setProjectionMatrix(savedMatrix);
	}

	private void drawCenteredText(SpriteBatch batch, String s, int centerX, int topY) {
		layout.setText(font, s);
		float drawX = centerX - (layout.width / 2f);
		// In libGDX the y given to draw is the top of the text, so the status line hangs 14 px
		// below the bar.
		font.draw(batch, layout, drawX, topY);
	}

	private void drawRect(SpriteBatch batch, int x, int y, int w, int h, float r, float g, float b, float a) {
		if (w <= 0 || h <= 0) {
			return;
		}
		batch.setColor(r, g, b, a);
		batch.draw(whitePixel, x, y, w, h);
		// Reset the tint so later draws with this batch are not coloured.
		batch.setColor(Color.WHITE);
	}

	/**
	 * Created lazily on first render. After dispose() the fields are null, so the next render
	 * builds them again.
	 */
	private void ensureResources() {
		if (font == null) {
			font = new BitmapFont();
		}
		if (whitePixel == null) {
			Pixmap pm = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
			pm.setColor(Color.WHITE);
			pm.fill();
			whitePixel = new Texture(pm);
			pm.dispose();
		}
	}

	public void dispose() {
		if (font != null) {
			font.dispose();
			font = null;
		}
		if (whitePixel != null) {
			whitePixel.dispose();
			whitePixel = null;
		}
	}

	private static int clamp(int v, int lo, int hi) {
		return v < lo ? lo : (v > hi ? hi : v);
	}
}
