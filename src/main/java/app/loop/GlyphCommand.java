/*
 * A queued render command that draws one font glyph scaled by a float factor and always fully
 * opaque. execute takes the glyph texture and its font width and height, scales both, and draws
 * with alpha 0xFF over the low 24 bits of rgb; getDescription reports the same scaled size, and
 * describeType gives a short form with the glyph as a character and its position.
 */
package app.loop;

import app.welbelio.WelbeLio;
import app.passkey.GlConstants;

import com.alrevia.obmedex.client.render.terrain.InterfacePrimitiveRenderer;
import com.alrevia.obmedex.client.render.terrain.RenderCommand;

import com.badlogic.gdx.graphics.Texture;
import render.text.Font;

public final class GlyphCommand extends RenderCommand {
    public final Font font;
    public final int  glyphIndex;
    public final int  x;
    public final int  y;
    public final int  rgb;
    public final float scale;

    public GlyphCommand(Font font, int glyphIndex, int x, int y, int rgb, float scale) {
        this.font       = font;
        this.glyphIndex = glyphIndex;
        this.x          = x;
        this.y          = y;
        this.rgb        = rgb;
        this.scale      = scale;
    }

    @Override
    public String describeType() {
        StringBuilder sb = new StringBuilder();
        // The glyph index is cast straight to a char for this short form.
        sb.append("glyph('").append((char) glyphIndex).append("',").append(x).append(",");
        return GlConstants.appendIntString(y, ")", sb);
    }

    public boolean isScaledGlyph() {
        return true;
    }

    @Override
    public String getDescription() {
        // The size here repeats the calculation in execute, so the two must change together.
        return "glyph(font=" + font.id + "," + WelbeLio.describeChar(glyphIndex) + ",x=" + x + ",y=" + y + ",w=" + Math.max(1, Math.round(font.widths[glyphIndex] * this.scale)) + ",h=" + Math.max(1, Math.round(font.heights[glyphIndex] * this.scale)) + ",scale=" + this.scale + ",rgb=" + Integer.toUnsignedString(rgb) + ")";
    }

    public void execute(InterfacePrimitiveRenderer renderer, int z) {
        Font f = font;
        int idx = glyphIndex;
        Texture glyph = f.glyphImage(idx);
        // Nothing is drawn when the font has no texture for this index.
        if (glyph == null) return;
        float scale = this.scale;
        // Each side is rounded to the nearest pixel and kept at least 1: width 7 at scale 1.5
        // gives round(10.5) = 11, width 3 at scale 0.1 gives round(0.3) = 0, raised to 1.
        int w = Math.max(1, Math.round(f.widths[idx] * scale));
        int h = Math.max(1, Math.round(f.heights[idx] * scale));
        renderer.drawRect(glyph, x, y, w, h, 0xFF000000 | (rgb & 0xFFFFFF), true);
    }
}
