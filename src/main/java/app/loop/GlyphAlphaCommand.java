/*
 * A queued render command that draws one font glyph at its natural size with a chosen
 * transparency. execute looks up the glyph texture, width and height by index in the Font, builds
 * an ARGB colour from rgb and alpha and hands it to the renderer; getDescription and describeType
 * build long and short text forms of the same fields.
 */
package app.loop;

import app.welbelio.WelbeLio;
import app.passkey.GlConstants;

import com.alrevia.obmedex.client.render.terrain.InterfacePrimitiveRenderer;
import com.alrevia.obmedex.client.render.terrain.RenderCommand;

import com.badlogic.gdx.graphics.Texture;
import render.text.Font;

public final class GlyphAlphaCommand extends RenderCommand {
    public final Font font;
    public final int  glyphIndex;
    public final int  x;
    public final int  y;
    public final int  rgb;
    public final int  alpha;

    public GlyphAlphaCommand(Font font, int glyphIndex, int x, int y, int rgb, int alpha) {
        this.font       = font;
        this.glyphIndex = glyphIndex;
        this.x          = x;
        this.y          = y;
        this.rgb        = rgb;
        this.alpha      = alpha;
    }

    public void execute(InterfacePrimitiveRenderer renderer, int z) {
        Font f = font;
        int idx = glyphIndex;
        Texture glyph = f.glyphImage(idx);
        // A glyph with no texture draws nothing.
        if (glyph == null) return;
        int w = f.widths[idx];
        int h = f.heights[idx];
        int a = alpha;
        // Alpha is clamped to 0..255 before it fills the top byte, and any top byte in rgb is
        // dropped: rgb 0x123456 with alpha 300 gives 0xFF123456, with alpha -5 gives 0x00123456.
        if (a < 0) a = 0; else if (a > 255) a = 255;
        renderer.drawRect(glyph, x, y, w, h, a << 24 | (rgb & 0xFFFFFF), true);
    }

    @Override
    public String getDescription() {
        // rgb is printed unsigned so a colour with its top bit set does not show as negative.
        return "glyphAlpha(font=" + font.id + "," + WelbeLio.describeChar(glyphIndex) + ",x=" + x +
                ",y=" + y + ",w=" + font.widths[glyphIndex] + ",h=" + font.heights[glyphIndex] + ",rgb=" +
                Integer.toUnsignedString(rgb) + ",alpha=" + alpha + ")";
    }

    @Override
    public String describeType() {
        StringBuilder sb = new StringBuilder();
        sb.append("glyphA('").append((char) glyphIndex).append("',").append(x).append(",").append(y).append(",a");
        return GlConstants.appendIntString(alpha, ")", sb);
    }
}
