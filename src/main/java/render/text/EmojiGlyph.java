/*
 * Draws one emoji as a tinted square, taking its texture from a lazily loaded atlas page. execute
 * splits the index into a page and a slot, loads that page's PNG on first use into the shared
 * TerrainAtlas.namedTextures map under TerrainAtlas.resetLock, and then passes the renderer texture
 * coordinates for the slot's cell.
 */
package render.text;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.utils.StreamUtils;
import com.alrevia.obmedex.client.render.terrain.DrawCommand;
import com.alrevia.obmedex.client.render.terrain.InterfacePrimitiveRenderer;
import com.alrevia.obmedex.client.render.terrain.SlotAttachment;
import com.alrevia.obmedex.client.render.terrain.TerrainAtlas;


import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public final class EmojiGlyph extends DrawCommand {
	public final int emojiIndex;
	public final int x;
	public final int y;
	public final int size;
	public final int tint;

	public EmojiGlyph(int emojiIndex, int x, int y, int size, int tint) {
		this.emojiIndex = emojiIndex;
		this.x = x;
		this.y = y;
		this.size = size;
		this.tint = tint;
	}

	@Override
	public void execute(InterfacePrimitiveRenderer r, int stage) {
		// Each page holds 1024 emoji in a 32 by 32 grid, so emojiIndex 1057 falls on page 1 as
		// slot 33.
		int page = emojiIndex / 1024;
		Texture slots;
		// Atlas pages are loaded once and cached, failed loads included.
		synchronized (TerrainAtlas.resetLock) {
			HashMap atlases = TerrainAtlas.namedTextures;
			if (atlases.containsKey(page)) {
				slots = (Texture) atlases.get(page);
			} else {
				String path = "/assets/emoji/atlas-" + page + ".png";
				SlotAttachment loaded = null;
				try (InputStream input = TerrainAtlas.class.getResourceAsStream(path)) {
					if (input == null) throw new IOException("Missing " + path);
					byte[] bytes = StreamUtils.copyStreamToByteArray(input);
					Pixmap buffer = new Pixmap(bytes, 0, bytes.length);
					try {
						loaded = TerrainAtlas.createTextureFromPixmap(buffer, 1, false);
						if (loaded != null) loaded.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
					} finally {
						// The buffer is freed here whether or not createTextureFromPixmap throws.
						buffer.dispose();
					}
					slots = loaded;
				} catch (IOException | RuntimeException e) {
					TerrainAtlas.disposeResource(loaded);
					Application log = Gdx.app;
					if (log != null) log.error("TextureAssetManager", "Cannot load the chat emoji atlas", e);
					slots = null;
				}
				atlases.put(page, slots);
			}
		}
		// A page whose load failed draws nothing.
		if (slots == null) return;
		int index = emojiIndex % 1024;
		// Cells are 26 pixels apart, so slot 33 gives column 1 and row 1, making both cx and cy
		// equal to 26.
		int cx = (index % 32) * 26;
		int cy = (index / 32) * 26;
		// The coordinates leave a one-pixel border on each side of the 26-pixel cell (27 to 51 for
		// cx 26), and v runs from cy+25 to cy+1, so the image is flipped vertically.
		r.drawTextRect(slots, x, y, size, size, tint,
				(cx + 1) / (float) slots.getWidth(), (cy + 25) / (float) slots.getHeight(),
				(cx + 25) / (float) slots.getWidth(), (cy + 1) / (float) slots.getHeight(), false);
	}

	@Override
	public String describe() {
		return "emoji(" + x + "," + y + "," + size + ")";
	}
}
