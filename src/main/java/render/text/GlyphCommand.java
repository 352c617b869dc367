/*
 * Queues one font glyph to be drawn fully opaque, with its width and height scaled by a factor.
 */
package render.text;

import com.alrevia.obmedex.client.render.terrain.DrawCommand;
import com.alrevia.obmedex.client.render.terrain.InterfacePrimitiveRenderer;

import app.welbelio.WelbeLio;
import app.base.StringUtil;
import com.badlogic.gdx.graphics.Texture;

public final class GlyphCommand extends DrawCommand {
	public final Font font;
	public final int c;
	public final int x;
	public final int y;
	public final int rgb;
	public final float scale;

	public GlyphCommand(Font font, int c, int x, int y, int rgb, float scale) {
		this.font = font;
		this.c = c;
		this.x = x;
		this.y = y;
		this.rgb = rgb;
		this.scale = scale;
	}

	@Override
	public boolean isPassCommand() {
		return true;
	}

	@Override
	public void execute(InterfacePrimitiveRenderer renderer, int stage) {
		Texture slots = font.glyphImage(c);
		if (slots == null) return;
		// Each size is rounded and never below one pixel, so a 7-pixel width at scale 0.05 rounds
		// to 0 and is raised to 1.
		int width = Math.max(1, Math.round(font.widths[c] * scale));
		int height = Math.max(1, Math.round(font.heights[c] * scale));
		// The top byte of rgb is ignored and the colour is always drawn opaque.
		renderer.drawRect(slots, x, y, width, height, (rgb & 0x00FFFFFF) | 0xFF000000, true);
	}

	@Override
	public String describe() {
		StringBuilder builder = new StringBuilder("glyph('").append((char) c).append("',").append(x).append(",");
		return StringUtil.finish(y, ")", builder);
	}

	@Override
	public String label() {
		// The width and height here repeat the formula in execute, so the two must change
		// together.
		String glyph = WelbeLio.describeChar(c);
		return "glyph(font=" + font.id + "," + glyph + ",x=" + x + ",y=" + y +
				",w=" + Math.max(1, Math.round(font.widths[c] * scale)) +
				",h=" + Math.max(1, Math.round(font.heights[c] * scale)) +
				",scale=" + scale +
				",rgb=" + Integer.toUnsignedString(rgb) + ")";
	}
}
