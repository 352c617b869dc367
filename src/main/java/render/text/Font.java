/*
 * One interface font: per-character advance widths and cell heights, text measuring and wrapping,
 * and drawing that queues one GlyphCommand per character on the interface command queue. The
 * four interface fonts are named p11, p12, b12 and q8 (style letter, pixel size); load builds
 * them from the device's own typefaces. Text may carry inline colour tags such as "@whi@", which
 * take no width and switch the colour of what follows. Glyph textures are rasterized on first use.
 */
package render.text;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.alrevia.obmedex.client.render.terrain.TerrainAtlas;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;

import java.util.ArrayList;
import java.util.List;

public final class Font {
    public final String id;
    /** Advance width of each of the 256 characters, in pixels. */
    public final int[] widths = new int[256];
    /** Cell height of each character, in pixels. */
    public final int[] heights = new int[256];
    /** Distance from a line's top to its baseline. */
    public final int height;
    /** Distance between two baselines. */
    public final int lineHeight;
    private final Paint paint;
    private final int ascent;
    private final Texture[] glyphs = new Texture[256];

    public Font(String id, Typeface typeface, int size) {
        this.id = id;
        paint = new Paint();
        paint.setAntiAlias(false);
        paint.setTypeface(typeface);
        paint.setTextSize(size);
        paint.setColor(0xFFFFFFFF);
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        ascent = Math.max(1, -metrics.ascent);
        height = ascent;
        lineHeight = Math.max(size + 2, ascent + metrics.descent + 1);
        for (int c = 0; c < 256; c++) {
            widths[c] = Math.max(c == ' ' ? 3 : 1, Math.round(paint.measureText(String.valueOf((char) c))));
            heights[c] = ascent + Math.max(0, metrics.descent);
        }
    }

    /** Builds one of the interface fonts by name: p = plain, b = bold, q = serif, then the size. */
    public static Font load(String id) {
        char style = id.charAt(0);
        Typeface face = style == 'b' ? Typeface.DEFAULT_BOLD : style == 'q' ? Typeface.SERIF : Typeface.DEFAULT;
        return new Font(id, face, Integer.parseInt(id.substring(1)));
    }

    private static final String[] TAGS = { "red", "gre", "blu", "yel", "cya", "mag", "whi", "bla", "ora" };
    private static final int[] TAG_COLOURS = { 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0x00FFFF, 0xFF00FF, 0xFFFFFF, 0x000000, 0xFF9040 };

    /** The colour of an inline "@xxx@" tag starting at i, or -1 when there is none there. */
    private static int tagColour(String text, int i) {
        if (text.charAt(i) != '@' || i + 4 >= text.length() || text.charAt(i + 4) != '@') return -1;
        for (int t = 0; t < TAGS.length; t++) if (text.startsWith(TAGS[t], i + 1)) return TAG_COLOURS[t];
        return -1;
    }

    public int textWidth(String text) {
        if (text == null) return 0;
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            if (tagColour(text, i) >= 0) i += 4;
            else width += widths[text.charAt(i) & 0xFF];
        }
        return width;
    }

    /**
     * Splits text into lines no wider than maxWidth, breaking at spaces and at "\n" (the escaped
     * form the interface text uses). A single word wider than maxWidth stands on its own line.
     */
    public List<String> wrap(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.replace("\\n", "\n").split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                String candidate = line.length() == 0 ? word : line + " " + word;
                if (line.length() > 0 && textWidth(candidate) > maxWidth) {
                    lines.add(line.toString());
                    line.setLength(0);
                    line.append(word);
                } else {
                    line.setLength(0);
                    line.append(candidate);
                }
            }
            lines.add(line.toString());
        }
        return lines;
    }

    /** Draws text with its left edge at x and its baseline at y; shadow adds a black copy 1 px down-right. */
    public void drawText(int colour, int y, int x, String text, boolean shadow) {
        if (text == null) return;
        if (shadow) drawRun(0, y + 1, x + 1, text, true);
        drawRun(colour, y, x, text, false);
    }

    /** Draws text centred on x. */
    public void drawCentered(int colour, int y, int x, String text, boolean shadow) {
        drawText(colour, y, x - textWidth(text) / 2, text, shadow);
    }

    public void drawCentered(int colour, int y, int x, String text) {
        drawCentered(colour, y, x, text, false);
    }

    /** Draws one run; inline colour tags switch the colour unless the run is a shadow. */
    private void drawRun(int colour, int y, int x, String text, boolean shadow) {
        for (int i = 0; i < text.length(); i++) {
            int tag = tagColour(text, i);
            if (tag >= 0) {
                if (!shadow) colour = tag;
                i += 4;
                continue;
            }
            int c = text.charAt(i) & 0xFF;
            if (c != ' ') TerrainAtlas.enqueueCommand(new GlyphCommand(this, c, x, y - ascent, colour, 1F));
            x += widths[c];
        }
    }

    /** The white glyph cell of character c as a texture; the draw commands tint it. */
    public Texture glyphImage(int c) {
        Texture glyph = glyphs[c];
        if (glyph == null) {
            Bitmap bitmap = Bitmap.createBitmap(widths[c], heights[c], Bitmap.Config.ARGB_8888);
            new Canvas(bitmap).drawText(String.valueOf((char) c), 0, ascent, paint);
            Pixmap pixmap = new Pixmap(widths[c], heights[c], Pixmap.Format.RGBA8888);
            for (int py = 0; py < heights[c]; py++)
                for (int px = 0; px < widths[c]; px++) {
                    int argb = bitmap.getPixel(px, py);
                    pixmap.drawPixel(px, py, (argb << 8) | (argb >>> 24));
                }
            bitmap.recycle();
            glyphs[c] = glyph = new Texture(pixmap);
            pixmap.dispose();
        }
        return glyph;
    }
}
