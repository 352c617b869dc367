/*
 * Draws a loading overlay through an InterfacePrimitiveRenderer: plain rectangles using the atlas
 * white texture, and bitmap-font text laid out glyph by glyph from BitmapFontData. It also loads
 * textures from files. The host field is read as BitmapFontData by the text methods and as ConnectionRegistry
 * by the event methods, so an instance serves only the calls that match what it holds. Events
 * arrive through onEvent and are posted to the manager's handler rather than dispatched directly.
 */
package app.input;


import app.event.EventSink;
import app.net.NetError;
import app.session.ConnectionKey;
import app.session.ConnectionManager;
import app.session.ConnectionRegistry;
import app.task.TaskRunnable;
import com.alrevia.obmedex.client.render.terrain.InterfacePrimitiveRenderer;
import com.alrevia.obmedex.client.render.terrain.TerrainAtlas;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.TextureData;
import com.badlogic.gdx.graphics.g2d.BitmapFont.BitmapFontData;
import com.badlogic.gdx.graphics.g2d.BitmapFont.Glyph;
import com.badlogic.gdx.graphics.glutils.ETC1TextureData;
import com.badlogic.gdx.graphics.glutils.FileTextureData;
import com.badlogic.gdx.graphics.glutils.KTXTextureData;

public final class TextOverlay implements EventSink {
	public Object renderer;
	public Object host;
	public Object texture;
	public boolean loaded;
	public Object layerKey;
	public Object display;

	public static Texture loadTextureSafe(String path) {
		try {
			return loadTexture(path);
		} catch (RuntimeException e) {
			Gdx.app.error("LoadingScreen", "Could not load ".concat(path), e);
			return null;
		}
	}

	public static Texture loadTexture(String path) {
		FileHandle file = Gdx.files.classpath(path);
		TextureData textureData;
		// The file name suffix picks the texture source. .etc1 and .ktx sources start with unset
		// sizes or formats and an unprepared state, and anything else is decoded as a plain
		// pixmap.
		if (file.name().endsWith(".cim")) {
			Pixmap pixmap = PixmapIO.readCIM(file);
			textureData = new FileTextureData(file, pixmap, null, false);
		} else if (file.name().endsWith(".etc1")) {
			textureData = new ETC1TextureData(file, false);
		} else if (file.name().endsWith(".ktx") || file.name().endsWith(".zktx")) {
			textureData = new KTXTextureData(file, false);
		} else {
			Pixmap pixmap = new Pixmap(file);
			textureData = new FileTextureData(file, pixmap, null, false);
		}
		// The texture takes a new GL name, so this must run on the GL thread with a current
		// context.
		Texture texRegion = new Texture(textureData);
		texRegion.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		return texRegion;
	}

	@Override
	public void onEvent(NetError e) {
		((ConnectionRegistry) this.host).handler.post(new TaskRunnable(this, e, 8));
	}

	public void drawSprite(int x, int y, int w, int h, int c) {
		if (w <= 0 || h <= 0) return;
		InterfacePrimitiveRenderer r = (InterfacePrimitiveRenderer) this.renderer;
        Texture tex = TerrainAtlas.whiteTexture();
        if (tex != null) r.drawRect(tex, x, y, w, h, c, false);
	}

	public void drawText(int x, int y, int size, int color, String text) {
		BitmapFontData f = (BitmapFontData) this.host;
		float scale = size / f.lineHeight;
		Glyph g = f.getGlyph('H');
		// The yOffset of 'H' is the vertical reference from which every glyph's position is
		// measured.
		int h = g.yoffset;
		float unit0 = 1.0f / (float) ((Texture) this.texture).getWidth();
		float unit1 = 1.0f / (float) ((Texture) this.texture).getHeight();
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
                ((InterfacePrimitiveRenderer) this.renderer).drawTextRect((Texture) this.texture, x + (float) (ch1.xoffset + tx) * scale, y + (float) (ch1.yoffset - h) * scale, gw * scale, gh * scale, color, ch1.srcX * unit0, (ch1.srcY + gh) * unit1, (ch1.srcX + gw) * unit0, ch1.srcY * unit1, false);
			}
			tx += ch1.xadvance;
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
			Glyph ch1 = ((BitmapFontData) this.host).getGlyph(ch);
			if (ch1 == null) {
				ch1 = ((BitmapFontData) this.host).getGlyph('?');
			}
			if (last != null) {
				tx += last.getKerning((char) ch1.id);
			}
			tx += ch1.xadvance;
			last = ch1;
		}
		return size / ((BitmapFontData) this.host).lineHeight * tx;
	}

	public void dispatchToLayer(NetError e) {
		// A key with no registered connection drops the event.
		ConnectionManager manager = ((ConnectionRegistry) this.host).connections.get((ConnectionKey) this.layerKey);
		if (manager != null) {
			manager.notifyResult(e, null);
		}
	}
}
