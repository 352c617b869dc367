/*
 * Picks a mouse cursor image from the text of the hovered menu action, posts it on EventBus as a
 * CursorTile, and converts a cursor sprite's ARGB pixels into an RGBA PixelBuffer at a requested
 * size. updateCursor builds the fifty sprites from cursorPaths on first use. It maps the action
 * prefix, or failing that the numeric colour id, to an index into them. It caches that index under
 * a key so repeated hovers skip the prefix scan. All state is static and shared between calls,
 * while scaleCursorImage reads only the sprite passed to it.
 */
package keybindings;

import com.badlogic.gdx.graphics.g2d.Gdx2DPixmap;
import com.alrevia.obmedex.client.render.terrain.EventBus;

import graphics.PixelBuffer;

import java.nio.IntBuffer;

import app.loop.SoftwareCanvas;
import app.runtime2.SeasonHelper;
import app.sprites.WidgetSprite;

public abstract class ActionCursors {
    /**
     * Built lazily on the first updateCursor call with a usable action; index i holds the sprite
     * for cursorPaths[i], so the two arrays stay the same length, fifty.
     */
    public static WidgetSprite[] cursorImages;
    /**
     * Combined hash of the last action text and its colour; the chosen cursorIndex is reused while
     * a new call produces the same key.
     */
    public static int lastKey;
    public static int cursorIndex;
    /**
     * True after a visible cursor was posted, so the hide event is sent once rather than on every
     * call without an action.
     */
    public static boolean cursorActive;
    public static final String[] cursorPaths = {"cursors/2047_0", "cursors/2048_0", "cursors/2049_0", "cursors/2050_0", "cursors/2052_0", "cursors/2053_0", "cursors/2054_0", "cursors/2055_0", "cursors/2056_0", "cursors/2057_0", "cursors/2058_0", "cursors/2059_0", "cursors/2065_0", "cursors/2066_0", "cursors/2129_0", "cursors/2138_0", "cursors/2143_0", "cursors/2144_0", "cursors/2146_0", "cursors/2148_0", "cursors/2149_0", "cursors/2150_0", "cursors/2155_0", "cursors/2156_0", "cursors/2157_0", "cursors/2158_0", "cursors/2160_0", "cursors/2133_0", "cursors/4018_0", "cursors/4021_0", "cursors/4026_0", "cursors/3855_0", "cursors/4006_0", "cursors/4007_0", "cursors/4017_0", "cursors/2164_0", "cursors/3820_0", "cursors/3830_0", "cursors/3826_0", "cursors/3845_0", "cursors/3832_0", "cursors/3853_0", "cursors/3828_0", "cursors/3839_0", "cursors/3852_0", "cursors/4013_0", "cursors/3831_0", "cursors/4009_0", "cursors/4004_0", "cursors/2162_0"};

    /**
     * Returns null when the sprite has no pixels, a non-positive dimension, or a pixel count other
     * than width times height. The returned buffer is not disposed here; when scaling happens,
     * only the intermediate unscaled buffer is disposed.
     */
    public static PixelBuffer scaleCursorImage(int targetWidth, int targetHeight, WidgetSprite cursor) {
        if (cursor.pixels != null && cursor.width > 0 && cursor.height > 0) {
            // Multiplying as long keeps a large sprite from wrapping: 65536 by 65536 is 0 in int
            // arithmetic but 4294967296 here.
            if (((long) cursor.width * (long) cursor.height) != cursor.pixels.length) {
                return null;
            }
            PixelBuffer pixmap = new PixelBuffer(cursor.width, cursor.height, 7);
            pixmap.setBlending(1);
            IntBuffer buf = pixmap.getByteBuffer().asIntBuffer();
            // Pixels are written in the sprite array's order at the sprite's own size, before any
            // resize.
            for (int argb : cursor.pixels) {
                // For example 0x00FF0000 has alpha 0 and a non-black colour, so it becomes
                // 0xFF0000FF, opaque red; 0x80000000 keeps its alpha and becomes 0x00000080;
                // 0x00000000 stays fully transparent.
                int alpha = argb >>> 24;
                int rgb = argb & 16777215;
                // ARGB to RGBA; white and magenta are transparent, a zero alpha on a colour means opaque
                buf.put(rgb == 16777215 || rgb == 16711935 ? 0 : alpha == 0 ? rgb == 0 ? 0 : (rgb << 8) | 255 : (rgb << 8) | alpha);
            }
            // Only a size change pays for a second buffer; equal sizes return the converted buffer
            // directly.
            if (targetWidth != cursor.width || targetHeight != cursor.height) {
                PixelBuffer scaled = new PixelBuffer(targetWidth, targetHeight, 7);
                ((Gdx2DPixmap) scaled.nativePixmap).u(1);
                scaled.setBlending(1);
                // The target is cleared to fully transparent first, so pixels the resize does not
                // cover stay transparent.
                scaled.clear(0.0F, 0.0F, 0.0F, 0.0F);
                scaled.begin();
                ((Gdx2DPixmap) scaled.nativePixmap).f((Gdx2DPixmap) pixmap.nativePixmap, cursor.width, cursor.height, targetWidth, targetHeight);
                // The source is disposed only after the resize has read from it.
                pixmap.dispose();
                return scaled;
            }
            return pixmap;
        }
        return null;
    }

    /**
     * color is used only as a numeric id, feeding the cache key and the fallback switch. Nothing
     * happens while SeasonHelper.isReady() reports true. With canWalkTo false, or a null or empty
     * action, the cursor is hidden instead.
     */
    public static void updateCursor(int color, String action, boolean canWalkTo) {
        if (SeasonHelper.isReady()) {
            return;
        }
        WidgetSprite image = null;
        if (!canWalkTo || action == null || action.length() == 0) {
            if (cursorActive) {
                cursorActive = false;
                EventBus.post(new CursorTile(false, null, 0));
                return;
            }
            return;
        }
        if (cursorImages == null) {
            cursorImages = new WidgetSprite[50];
            for (int i = 0; i < 50; i++) {
                cursorImages[i] = new WidgetSprite(cursorPaths[i]);
            }
        }
        // the cursor index is only recomputed when the action text or id changes
        int key = (action.hashCode() * 31) + color;
        // Example: the same text with colour 20 and with colour 21 gives keys one apart, so a
        // change of id alone forces a new lookup.
        if (key != lastKey) {
            lastKey = key;
            // Tests run top to bottom and the first match wins, so specific prefixes must stay
            // above broader ones. "Climb-up" reaches 24 before the later "Climb-" (36) and "Climb"
            // (22) tests, and "Pick-up sword" gets 27 because that test sits above the bare "Pick"
            // test giving 44.
            if (action.startsWith("Attack")) {
                cursorIndex = 1;
            } else if (action.startsWith("Build ") || action.startsWith("Repair ") || action.startsWith("Blow @") || action.startsWith("Cut @") || action.startsWith("Shear @") || action.startsWith("Craft @") || action.startsWith("Spin @")) {
                cursorIndex = 42;
            } else if (action.startsWith("Talk")) {
                cursorIndex = 6;
            } else if (action.startsWith("Pickpocket") || action.startsWith("Steal")) {
                cursorIndex = 3;
            } else if (action.startsWith("Mine") || action.startsWith("Smash-to-bits")) {
                cursorIndex = 8;
            } else if (action.startsWith("Chop") || action.startsWith("Cut down")) {
                cursorIndex = 7;
            } else if (action.startsWith("Eat")) {
                cursorIndex = 5;
            } else if (action.startsWith("Drink")) {
                cursorIndex = 4;
            } else if (action.startsWith("Climb-up") || action.startsWith("Run-up") || action.startsWith("Ascend")) {
                cursorIndex = 24;
            } else if (action.startsWith("Climb-down") || action.startsWith("Descend")) {
                cursorIndex = 23;
            } else if (action.contains("@cya@Prismatic altar") || action.contains("Exit-through") || action.contains("Craft-rune")) {
                cursorIndex = 38;
            } else if (action.startsWith("Enter") || action.startsWith("Squeeze") || action.startsWith("Go-through") || action.startsWith("Join instance") || action.startsWith("Exit @cya@") || action.startsWith("Pass @cya@") || action.startsWith("Leave @cya@")) {
                cursorIndex = 33;
            } else if (action.startsWith("Read")) {
                cursorIndex = 21;
            } else if (action.startsWith("Bank") || action.startsWith("Deposit") || action.contains("@Bank booth") || action.contains("@Bank chest") || action.contains("bank tab")) {
                cursorIndex = 47;
            } else if (action.startsWith("Search") || action.startsWith("Investigate") || action.startsWith("Look-at") || action.startsWith("Look @cya@") || action.startsWith("Touch @cya@") || action.startsWith("Use @cya@")) {
                // Within the looking and searching verbs, a few target names switch to index 31
                // instead of the usual 25.
                cursorIndex = (action.contains("Jungle plant") || action.contains("Bush") || action.contains("Snowdrift")) ? 31 : 25;
            } else if (action.startsWith("Bury") || action.startsWith("Pray")) {
                cursorIndex = 10;
            } else if (action.startsWith("Heal") || action.startsWith("Restore")) {
                cursorIndex = 39;
            } else if (action.startsWith("Pickup ") || action.startsWith("Take ") || action.startsWith("Pick-up ")) {
                cursorIndex = 27;
            } else if (action.startsWith("Drop ") || action.startsWith("Destroy ")) {
                cursorIndex = 28;
            } else if (action.startsWith("Open") || action.startsWith("Close")) {
                // Chest is checked before the tool text, so an action naming both gets 49.
                if (action.contains("Chest")) {
                    cursorIndex = 49;
                } else if (action.contains("@lre@Tool")) {
                    cursorIndex = 16;
                } else {
                    cursorIndex = 15;
                }
            } else if (action.startsWith("Grind @") || action.startsWith("Clean @") || action.startsWith("Mix @") || action.startsWith("Fill @")) {
                cursorIndex = 14;
            } else if (action.startsWith("Catch ") || action.startsWith("Lay ")) {
                cursorIndex = 31;
            } else if (action.startsWith("Dig")) {
                cursorIndex = 32;
            } else if (action.startsWith("Jump") || action.startsWith("Swing") || action.startsWith("Walk-") || action.startsWith("Slide") || action.startsWith("Cross") || action.startsWith("Climb-") || action.startsWith("Run-")) {
                cursorIndex = 36;
            } else if (action.startsWith("Examine")) {
                cursorIndex = 34;
            } else if (action.startsWith("Climb")) {
                cursorIndex = 22;
            } else if (action.startsWith("Cast")) {
                // Counts @-separated pieces: "Cast a@b@c@d" splits into four and gets 26, while
                // "Cast x@y" gives two and falls to 0. String.split drops trailing empty pieces,
                // so a closing @ adds nothing.
                cursorIndex = action.split("@").length > 3 ? 26 : 0;
            } else if (action.startsWith("Smith") || action.startsWith("Smelt")) {
                cursorIndex = 18;
            } else if (action.startsWith("Wear") || action.startsWith("Wield")) {
                cursorIndex = 16;
            } else if (action.startsWith("Net") || action.startsWith("Bait") || action.startsWith("Lure") || action.startsWith("Harpoon") || action.startsWith("Cage") || action.startsWith("Fish")) {
                cursorIndex = 9;
            } else if (action.startsWith("Continue") || action.startsWith("Ok") || action.startsWith("Make") || action.startsWith("Move")) {
                cursorIndex = 30;
            } else if (action.contains("Fletch") || action.contains("Knife ") || action.contains("@lre@Knife")) {
                cursorIndex = 40;
            } else if (action.startsWith("Light") || action.contains("Light @lre@")) {
                cursorIndex = 17;
            } else if (action.startsWith("Plant")) {
                cursorIndex = 43;
            } else if (action.startsWith("Pick") || action.startsWith("Inspect") || action.startsWith("Harvest")) {
                cursorIndex = action.contains("Burrow") ? 31 : 44;
            } else if (action.startsWith("Exchange @") || action.startsWith("Collect @") || action.startsWith("Insight @")) {
                cursorIndex = 45;
            } else if (action.startsWith("Buy") || action.startsWith("Sell")) {
                cursorIndex = 48;
            } else if (action.startsWith("Get-task")) {
                cursorIndex = 37;
            } else {
                // Reached only when no text test matched; the listed ids get index 2 and every
                // other id gets 0.
                switch (color) {
                    case 20:
                    case 27:
                    case 62:
                    case 113:
                    case 225:
                    case 234:
                    case 365:
                    case 412:
                    case 413:
                    case 478:
                    case 479:
                    case 480:
                    case 491:
                    case 502:
                    case 543:
                    case 561:
                    case 577:
                    case 582:
                    case 729:
                    case 779:
                    case 900:
                    case 956:
                    case 965:
                    case 1062:
                    case 1872:
                        cursorIndex = 2;
                        break;
                    default:
                        cursorIndex = 0;
                        break;
                }
            }
        }
        // Every index assigned above lies in 0 to 49, inside the fifty sprites; the check still
        // guards against other values, since the field is public.
        if (cursorIndex >= 0 && cursorIndex < cursorImages.length) {
            image = cursorImages[cursorIndex];
        }
        // A sprite's pixels are loaded the first time it is chosen without them, so only cursors
        // actually shown are read.
        if (image != null && !image.hasPixels()) {
            image.loadFromSource();
        }
        cursorActive = true;
        // The third argument is the UI scale as a whole percentage, at least 1: a scale of 1.25
        // gives 125, and 0.004 rounds to 0 and is raised to 1.
        EventBus.post(new CursorTile(true, image, Math.max(1, Math.round(SoftwareCanvas.getUiScale() * 100.0f))));
    }
}
