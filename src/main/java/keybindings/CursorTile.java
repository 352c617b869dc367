/*
 * Scales a cursor sprite by the UI scale and draws it into a transparent pixel page whose sides
 * are rounded up to powers of two. A tile built with enabled false only reports a reset label and
 * draws nothing.
 */
package keybindings;

import com.alrevia.obmedex.client.render.terrain.InterfacePrimitiveRenderer;
import com.alrevia.obmedex.client.render.terrain.RenderCommand;

import graphics.PixelBuffer;

import app.buffer.OffsetTable;

import app.sprites.WidgetSprite;

import app.loop.SoftwareCanvas;

public final class CursorTile extends RenderCommand {
	/**
	 * When false, execute returns before any drawing, and describeType reports "reset" instead of
	 * the index.
	 */
	public final boolean enabled;
	public final WidgetSprite sprite;
	public final int cursorIndex;

	public CursorTile(boolean enabled, WidgetSprite sprite, int cursorIndex) {
		this.enabled = enabled;
		this.sprite = sprite;
		this.cursorIndex = cursorIndex;
	}

	@Override
	public final String describeType() {
		return enabled ? "obmedexCursor(" + cursorIndex + ")" : "obmedexCursor(reset)";
	}

	@Override
	public final void execute(InterfacePrimitiveRenderer renderer, int sharedClip) {
		// Nothing is drawn unless the loader state exists, the tile is enabled, and the sprite
		// already has pixels or loads them now.
		if(OffsetTable.loaderState == null || !enabled || sprite == null || !(sprite.hasPixels() || sprite.loadFromSource()))
			return;
		// The scale never drops below 0.8, so a UI scale of 1 or less still gives 0.8, and a UI
		// scale of 2 gives 1.6.
		float scale = Math.max(0.80F, SoftwareCanvas.getUiScale() * 0.80F);
		// A 24-pixel-wide sprite at scale 0.8 gives 19.2, which rounds to 19; the floor of 1 keeps
		// tiny sprites from collapsing to zero.
		int frameWidth = Math.max(1, Math.round(sprite.width * scale));
		int frameHeight = Math.max(1, Math.round(sprite.height * scale));
		int pageWidth = frameWidth;
		int pageHeight = frameHeight;
		// Texture sizes are rounded up to powers of two
		int textureWidth = 1;
		// The doubling continues until the width is covered, so a width of 19 ends at 32 and a
		// width of 16 stays at 16.
		while(textureWidth < Math.max(pageWidth, 0))
			textureWidth <<= 1;
		int textureHeight = 1;
		while(textureHeight < Math.max(pageHeight, 0))
			textureHeight <<= 1;
		PixelBuffer page = new PixelBuffer(textureWidth, textureHeight, 7);
		page.setMode(1);
		// The page is cleared to fully transparent, so the area outside the scaled frame stays
		// see-through.
		page.setClearColor(0.0F, 0.0F, 0.0F, 0.0F);
		page.clear();
		PixelBuffer bakedFrame = null;
		try {
			bakedFrame = ActionCursors.scaleCursorImage(frameWidth, frameHeight, sprite);
			// If scaling yields no image, the page is released before returning so that it is not
			// left allocated.
			if(bakedFrame == null) {
				page.release();
				return;
			}
			page.drawBuffer(bakedFrame, 0, 0);
		} finally {
			// The scaled frame is released whether or not drawing succeeds, once it has been
			// copied into the page.
			if(bakedFrame != null)
				bakedFrame.release();
		}
		OffsetTable.loaderState.getClass();
		OffsetTable.loaderState.getClass();
		page.release();
	}
}
