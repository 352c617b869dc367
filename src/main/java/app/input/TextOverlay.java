/*
 * Draws a loading overlay through an InterfacePrimitiveRenderer: plain rectangles using the atlas
 * white texture, and bitmap-font text laid out glyph by glyph from FontData. It also loads
 * textures from files. The host field is read as FontData by the text methods and as LayerManager
 * by the event methods, so an instance serves only the calls that match what it holds. Events
 * arrive through onEvent and are posted to the manager's handler rather than dispatched directly.
 */
package app.input;

import android.opengl.GLES20;

import app.event.EventSink;
import app.font.FontData;
import app.font.Glyph;
import app.gfx.Attachment;
import app.gfx.CimReader;
import app.gfx.PixmapBuffer;
import app.gfx.TextureSource;
import app.gl.GlContext;
import app.journal.ScriptArgs;
import app.launcher.FileAudioSource;
import app.layer.Layer;
import app.layer.LayerKey;
import app.layer.LayerManager;
import app.net.ResultMapper;
import app.task.PostedTask;
import app.texture.KtxTextureData;
import app.texture.PixmapTextureData;
import com.alrevia.obmedex.client.render.terrain.InterfacePrimitiveRenderer;
import com.alrevia.obmedex.client.render.terrain.TerrainAtlas;

public final class TextOverlay implements EventSink {
	public Object renderer;
	public Object host;
	public Object texture;
	public boolean loaded;
	public Object layerKey;
	public Object display;

	public static Attachment loadTextureSafe(String path) {
		try {
			return loadTexture(path);
		} catch (RuntimeException e) {
			GlContext.log.error("LoadingScreen", "Could not load ".concat(path), e);
			return null;
		}
	}

	public static Attachment loadTexture(String path) {
		FileAudioSource file = new FileAudioSource(path, 1);
		TextureSource textureData;
		// The file name suffix picks the texture source. .etc1 and .ktx sources start with unset
		// sizes or formats and an unprepared state, and anything else is decoded as a plain
		// pixmap.
		if (file.file.getName().endsWith(".cim")) {
			PixmapBuffer pixmap = CimReader.read(file);
			textureData = new PixmapTextureData(file, pixmap);
		} else if (file.file.getName().endsWith(".etc1")) {
			ScriptArgs data = new ScriptArgs();
			data.width = 0;
			data.height = 0;
			data.prepared = false;
			data.file = file;
			textureData = data;
		} else if (file.file.getName().endsWith(".ktx") || file.file.getName().endsWith(".zktx")) {
			KtxTextureData data = new KtxTextureData();
			data.glType = -1;
			data.glFormat = -1;
			data.glInternalFormat = -1;
			data.file = file;
			data.useMipMaps = false;
			textureData = data;
		} else {
			PixmapBuffer pixmap = new PixmapBuffer(file);
			textureData = new PixmapTextureData(file, pixmap);
		}
		// The GL name is written into slot 0 of the shared id buffer and read straight back, so
		// this must run on the GL thread with a current context.
		GLES20.glGenTextures(1, (int[]) GlContext.gl.ids, 0);
		final int textureHandle = ((int[]) GlContext.gl.ids)[0];
		Attachment texRegion = new Attachment(textureHandle, textureData);
		texRegion.setFilter(2, 2);
		return texRegion;
	}

	@Override
	public void onEvent(ResultMapper e) {
		((LayerManager) this.host).handler.post(new PostedTask(this, e, 8));
	}

	public void drawSprite(int x, int y, int w, int h, int c) {
		if (w <= 0 || h <= 0) return;
		InterfacePrimitiveRenderer r = (InterfacePrimitiveRenderer) this.renderer;
        Attachment tex = TerrainAtlas.whiteTexture();
        if (tex != null) r.drawRect(tex, x, y, w, h, c, false);
	}

	public void drawText(int x, int y, int size, int color, String text) {
		FontData f = (FontData) this.host;
		float scale = size / f.size;
		Glyph g = f.getGlyph('H');
		// The yOffset of 'H' is the vertical reference from which every glyph's position is
		// measured.
		int h = g.yOffset;
		float unit0 = 1.0f / (float) ((Attachment) this.texture).source.getWidth();
		float unit1 = 1.0f / (float) ((Attachment) this.texture).source.getHeight();
		int tx = 0;
		Glyph last = null;
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			Glyph ch1 = f.getGlyph(ch);
			// Characters the font lacks are drawn as '?'.
			if (ch1 == null) {
				ch1 = f.getGlyph('?');
			}
			if (last != null) {
				tx += last.getKerning((char) ch1.id);
			}
			int gw = ch1.width;
			int gh = ch1.height;
			// Zero-sized glyphs such as spaces draw nothing but still advance the pen.
			if (gw > 0 && gh > 0) {
                ((InterfacePrimitiveRenderer) this.renderer).drawTextured((Attachment) this.texture, x + (float) (ch1.xOffset + tx) * scale, y + (float) (ch1.yOffset - h) * scale, gw * scale, gh * scale, color, ch1.srcX * unit0, (ch1.srcY + gh) * unit1, (ch1.srcX + gw) * unit0, ch1.srcY * unit1, false);
			}
			tx += ch1.xAdvance;
			last = ch1;
		}
	}

	/**
	 * Uses the same fallback, kerning and advance steps as drawText, so the width matches the
	 * drawn text. Advances 10 and 12 with kerning -1 between them give 21 before scaling by size
	 * over the font size.
	 */
	public float measureText(String text, int size) {
		int tx = 0;
		Glyph last = null;
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			Glyph ch1 = ((FontData) this.host).getGlyph(ch);
			if (ch1 == null) {
				ch1 = ((FontData) this.host).getGlyph('?');
			}
			if (last != null) {
				tx += last.getKerning((char) ch1.id);
			}
			tx += ch1.xAdvance;
			last = ch1;
		}
		return size / ((FontData) this.host).size * tx;
	}

	public void dispatchToLayer(ResultMapper e) {
		// A key with no registered layer drops the event.
		Layer obj = (Layer) ((LayerManager) this.host).layers.get((LayerKey) this.layerKey);
		if (obj != null) {
			obj.dispatch(e);
		}
	}
}
