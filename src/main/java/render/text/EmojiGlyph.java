/*
 * Draws one emoji as a tinted square, taking its texture from a lazily loaded atlas page. execute
 * splits the index into a page and a slot, loads that page's PNG on first use into the shared
 * TerrainAtlas.emojiAtlases map under TerrainAtlas.lock, and then passes the renderer texture
 * coordinates for the slot's cell.
 */
package render.text;

import com.alrevia.obmedex.client.render.terrain.DrawCommand;
import com.alrevia.obmedex.client.render.terrain.InterfacePrimitiveRenderer;
import com.alrevia.obmedex.client.render.terrain.SlotAttachment;
import com.alrevia.obmedex.client.render.terrain.TerrainAtlas;

import graphics.Attachment;
import graphics.PixmapBuffer;
import logging.Logger;
import platform.GlContext;
import streams.BaseHolder;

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
		Attachment slots;
		// Atlas pages are loaded once and cached, failed loads included.
		synchronized (TerrainAtlas.lock) {
			HashMap atlases = TerrainAtlas.emojiAtlases;
			if (atlases.containsKey(page)) {
				slots = (Attachment) atlases.get(page);
			} else {
				String path = "/assets/emoji/atlas-" + page + ".png";
				SlotAttachment loaded = null;
				try (InputStream input = TerrainAtlas.class.getResourceAsStream(path)) {
					if (input == null) throw new IOException("Missing " + path);
					byte[] bytes = BaseHolder.readAll(input);
					PixmapBuffer buffer = new PixmapBuffer(bytes.length, bytes);
					try {
						loaded = TerrainAtlas.loadTexture(buffer, 1, false);
						if (loaded != null) loaded.setFilter(2, 2);
					} finally {
						// The buffer is freed here whether or not loadTexture throws.
						buffer.dispose();
					}
					slots = loaded;
				} catch (IOException | RuntimeException e) {
					TerrainAtlas.release(loaded);
					Logger log = GlContext.logger;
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
		r.drawRegion(slots, x, y, size, size, tint,
				(cx + 1) / (float) slots.image.getWidth(), (cy + 25) / (float) slots.image.getHeight(),
				(cx + 25) / (float) slots.image.getWidth(), (cy + 1) / (float) slots.image.getHeight(), false);
	}

	@Override
	public String describe() {
		return "emoji(" + x + "," + y + "," + size + ")";
	}
}
