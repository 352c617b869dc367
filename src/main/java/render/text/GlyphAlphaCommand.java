/*
 * Queues one font glyph to be drawn at its natural size with a caller-chosen alpha over a 24-bit
 * colour.
 */
package render.text;

import com.alrevia.obmedex.client.render.terrain.DrawCommand;
import com.alrevia.obmedex.client.render.terrain.InterfacePrimitiveRenderer;

import app.welbelio.WelbeLio;
import app.base.StringUtil;
import com.badlogic.gdx.graphics.Texture;

public final class GlyphAlphaCommand extends DrawCommand {
	public final Font font;
	public final int c;
	public final int x;
	public final int y;
	public final int rgb;
	public final int alpha;

	public GlyphAlphaCommand(Font font, int c, int x, int y, int rgb, int alpha) {
		this.font = font;
		this.c = c;
		this.x = x;
		this.y = y;
		this.rgb = rgb;
		this.alpha = alpha;
	}

	@Override
	public boolean isPassCommand() {
		return true;
	}

	@Override
	public void execute(InterfacePrimitiveRenderer renderer, int stage) {
		Texture slots = font.glyphImage(c);
		if (slots == null) return;
		// c indexes widths and heights directly, so it must lie within those arrays.
		int width = font.widths[c];
		int height = font.heights[c];
		// Alpha is clamped, so rgb 0x12FF8040 with alpha 300 draws as 0xFFFF8040, because the top
		// byte of rgb is always replaced.
		int a = Math.max(0, Math.min(255, alpha));
		renderer.drawRect(slots, x, y, width, height, (rgb & 0x00FFFFFF) | (a << 24), true);
	}

	@Override
	public String describe() {
		StringBuilder builder = new StringBuilder("glyphA('").append((char) c).append("',").append(x).append(",")
				.append(y).append(",a");
		// The alpha value and the closing text are handed to ArgFormatter to finish the string.
		return StringUtil.finish(alpha, ")", builder);
	}

	@Override
	public String label() {
		return "glyphAlpha(font=" + font.id + "," + WelbeLio.describeChar(c) + ",x=" + x +
				",y=" + y + ",w=" + font.widths[c] + ",h=" + font.heights[c] +
				",rgb=" + Integer.toUnsignedString(rgb) +
				",alpha=" + alpha + ")";
	}
}
