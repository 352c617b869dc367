/*
 * Holds widget skin resources in Object-typed fields whose meaning depends on the constructor
 * used. The set constructor keeps a read-only view of the mask set and a snapshot copy of it. Kind
 * 1 stores arrays of resource ids that getColorStateList matches with contains. Every other kind
 * builds three noise-gradient textures, an 8-slot cache for rotatedBitmap and two maps, and
 * releaseAll gives these back to TerrainAtlas. Each method casts fields to the layout of one kind,
 * so calling it on an instance built another way throws ClassCastException.
 */
package app.worldmap;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

import app.sprite.WidgetSprite;

import com.alrevia.obmedex.client.render.terrain.TerrainAtlas;

import app.content.ColorResources;

import app.widget.DrawableHelper;
import app.widget.TintFilterCache;
import app.widget.TintState;
import app.widget.ThemeAttrs;

import app.common.Placeholder;

import app.graphics.ColorBlender;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class SkinCache {
   public final Object primaryTextures;
   public final Object secondaryTextures;
   public final Object tertiaryTextures;
   public final Serializable bitmapCache;
   public final Object tintCache;
   public Serializable stateCache;

   /**
    * A null maskSet becomes an empty set. stateCache is left null by this constructor.
    */
   public SkinCache(Set maskSet, String renderMode, String styleName) {
      Placeholder receiver = Placeholder.INSTANCE;
      this.primaryTextures = maskSet == null ? Collections.emptySet() : Collections.unmodifiableSet(maskSet);
      Map sourceMap = Collections.emptyMap();
      this.tertiaryTextures = renderMode;
      this.bitmapCache = styleName;
      this.tintCache = receiver;
      // unmodifiableSet is a view, so primaryTextures follows later changes to maskSet while
      // secondaryTextures keeps the contents as they were here.
      HashSet mutableGlyphSet = new HashSet((Collection)this.primaryTextures);
      Iterator iter = sourceMap.values().iterator();
      if(iter.hasNext()) {
         Object accumulated = iter.next();
         accumulated.getClass();
         throw new ClassCastException();
      } else {
         Set mapSet = Collections.unmodifiableSet(mutableGlyphSet);
         this.secondaryTextures = mapSet;
      }
   }

   /**
    * Kind 1 fills every field with resource id arrays; any other value takes the default branch
    * and builds textures and caches.
    */
   public SkinCache(int kind) {
      switch(kind) {
      case 1:
         this.primaryTextures = new int[]{2131230803, 2131230801, 2131230720};
         this.secondaryTextures = new int[]{2131230744, 2131230785, 2131230751, 2131230746, 2131230747, 2131230750, 2131230749};
         this.tertiaryTextures = new int[]{2131230800, 2131230802, 2131230737, 2131230793, 2131230794, 2131230796, 2131230798, 2131230795, 2131230797, 2131230799};
         this.bitmapCache = new int[]{2131230775, 2131230735, 2131230774};
         this.tintCache = new int[]{2131230791, 2131230804};
         this.stateCache = new int[]{2131230723, 2131230729, 2131230724, 2131230730};
         return;
      default:
         // The three seeds 17, 29 and 41 give each texture its own noise pattern even where the
         // colours are close.
         this.primaryTextures = generateTexture(5063732, 3222307, 17);
         this.secondaryTextures = generateTexture(3356471, 2369575, 29);
         this.tertiaryTextures = generateTexture(5983546, 3747877, 41);
         this.bitmapCache = new WidgetSprite[8];
         this.tintCache = new HashMap();
         this.stateCache = new HashMap();
         return;
      }
   }

   /**
    * Linear scan that returns at the first match; an empty array gives false.
    */
   public static boolean contains(int[] idArray, int id) {
      int[] stateId = idArray;
      int i = 0;

      for(int length = idArray.length; i < length; ++i) {
         int candidate = stateId[i];
         if(candidate == id) {
            return true;
         }
      }

      return false;
   }

   /**
    * ColorStateList uses the first state set that matches, so the disabled entry must come before
    * the pressed and focused ones and the enabled entry comes last. Pressed and focused get the
    * same colour, the theme control colour blended with tintColor.
    */
   public static ColorStateList tintedStates(Context context, int tintColor) {
      int[][] stateSets = new int[4][];
      int controlColor = ThemeAttrs.resolveAttrColor(context, 2130968658);
      int disabledColor = ThemeAttrs.resolveDisabledColor(context, 2130968656);
      stateSets[0] = ThemeAttrs.disabledState;
      stateSets[1] = ThemeAttrs.pressedState;
      int pressedColor = ColorBlender.blend(controlColor, tintColor);
      stateSets[2] = ThemeAttrs.focusedState;
      int focusedColor = ColorBlender.blend(controlColor, tintColor);
      stateSets[3] = ThemeAttrs.enabledState;
      int[] colors = new int[]{disabledColor, pressedColor, focusedColor, tintColor};
      return new ColorStateList(stateSets, colors);
   }

   public static void applyTint(Drawable drawable, int color, PorterDuff.Mode tintMode) {
      // Mutating first keeps the colour filter from reaching other drawables that share the same
      // constant state.
      if(DrawableHelper.needsMutate(drawable)) {
         drawable = drawable.mutate();
      }

      // A null mode falls back to TintState.defaultMode.
      PorterDuff.Mode mode = tintMode == null?TintState.defaultMode:tintMode;
      PorterDuffColorFilter filter;
      // The filter lookup holds the TintState.class lock so only one thread reads or fills the
      // shared filter cache at a time.
      synchronized(TintState.class) {
         filter = TintFilterCache.getColorFilter(color, mode);
      }
      drawable.setColorFilter(filter);
   }

   // vertical gradient with hashed per-pixel noise and a diagonal banding pattern
   public static WidgetSprite generateTexture(int colorStart, int colorEnd, int seed) {
      // Texture is 192 wide and 64 high; t = 63 is the interpolation span, so row 0 gets
      // colorStart and row 63 gets colorEnd.
      int height = 64;
      int width = 192;
      WidgetSprite sprite = new WidgetSprite(width, height);

      for(int y = 0; y < height; ++y) {
         int t = height - 1;
         int rStart = colorStart >> 16 & 255;
         int gStart = colorStart >> 8 & 255;
         int bStart = colorStart & 255;
         int rEnd = colorEnd >> 16 & 255;
         int gEnd = colorEnd >> 8 & 255;
         int bEnd = colorEnd & 255;
         // Linear blend per channel: with start 100, end 40 and y = 21, (100*42 + 40*21)/63 =
         // 5040/63 = 80.
         int rBase = (rStart * (t - y) + rEnd * y) / t;
         int gBase = (gStart * (t - y) + gEnd * y) / t;
         int bBase = (bStart * (t - y) + bEnd * y) / t;

         for(int x = 0; x < width; ++x) {
            int noise = y * width + x;
            noise += seed;
            // Multiply and xor-shift hash of the pixel index plus seed, so each seed gives its own
            // fixed per-pixel pattern.
            noise *= -1640531527;
            noise ^= noise >>> 16;
            noise *= 2146121005;
            // The top three bits give 0 to 7, so the base offset runs from -4 to 3.
            int mix = noise >>> 29;
            int offset = mix - 4;
            // + binds tighter than &, so this is (x/24 + y) & 7; band 0 recurs every eight steps
            // and moves with y, which makes the diagonal stripes brightened by 3.
            int band = x / 24 + y & 7;
            if(band == 0) {
               offset += 3;
            }

            // Roughly one pixel in 128 has its low seven hash bits all zero and is darkened by 9.
            if((noise & 127) == 0) {
               offset -= 9;
            }

            // The same offset goes to all three channels, so it shifts brightness without changing
            // hue.
            int rr = rBase + offset;
            int gg = gBase + offset;
            int bb = bBase + offset;
            int argb = 255 << 24 | rr << 16 | gg << 8 | bb;
            sprite.pixels[y * width + x] = argb;
         }
      }

      return sprite;
   }

   /**
    * Only valid on a default-kind instance. Queues the three textures and every rotated bitmap
    * built so far, passes each cached map value to a ChunkLoadTask, then clears both maps so later
    * lookups rebuild their entries.
    */
   public void releaseAll() {
      TerrainAtlas.queueSpriteCommand((WidgetSprite)this.primaryTextures);
      TerrainAtlas.queueSpriteCommand((WidgetSprite)this.secondaryTextures);
      TerrainAtlas.queueSpriteCommand((WidgetSprite)this.tertiaryTextures);
      WidgetSprite[] bitmaps = (WidgetSprite[])this.bitmapCache;

      for(WidgetSprite sprite : bitmaps) {
         if(sprite != null) {
            TerrainAtlas.queueSpriteCommand(sprite);
         }
      }

      HashMap tintMap = (HashMap)this.tintCache;
      Collection values = tintMap.values();
      ChunkLoadTask releaser = new ChunkLoadTask();
      values.forEach(releaser);
      tintMap.clear();
      HashMap stateMap = (HashMap)this.stateCache;
      values = stateMap.values();
      releaser = new ChunkLoadTask();
      values.forEach(releaser);
      stateMap.clear();
   }

   public WidgetSprite rotatedBitmap(int index) {
      // The cache has 8 slots, so index must be 0 to 7 or the array access throws.
      WidgetSprite cached = ((WidgetSprite[])this.bitmapCache)[index];
      if(cached != null) {
         return cached;
      } else {
         WidgetSprite sprite = new WidgetSprite(19, 19);
         // Each index step turns the arrow by 45 degrees.
         double angle = (double)index * Math.PI / 4.0D;
         double cosA = Math.cos(angle);
         double sinA = Math.sin(angle);

         for(int y = -9; y <= 9; ++y) {
            for(int x = -9; x <= 9; ++x) {
               // along is the distance in the arrow's direction and across is the perpendicular
               // distance from its axis.
               double along = (double)x * cosA + (double)y * sinA;
               double across = Math.abs((double)x * sinA - (double)y * cosA);
               // pixels outside the arrow head stay transparent
               if(along >= 1.0D) {
                  // along + 1.35*across <= 9 gives a wedge that is widest at along = 1 and narrows
                  // to a tip at along = 9. Inside it, the smaller wedge (along >= 2.5, extent <=
                  // 7.6) gets the fill colour and the rest gets the outline colour. For index 0,
                  // pixel (5,0) has extent 5 and is filled, while (8,0) has extent 8 and is
                  // outline.
                  double extent = along + across * 1.35D;
                  if(extent <= 9.0D) {
                     boolean arrow = along >= 2.5D && extent <= 7.6D;
                     int color = arrow?16116957:1645081;
                     sprite.pixels[(y + 9) * 19 + x + 9] = 255 << 24 | color;
                  }
               }
            }
         }

         ((WidgetSprite[])this.bitmapCache)[index] = sprite;
         // The bitmap is built once per index; later calls return the cached sprite.
         return sprite;
      }
   }

   /**
    * Maps a resource id to a colour state list. Some ids return a fixed colour resource, some
    * build a list from theme attributes, and the rest are matched against the kind-1 id arrays; an
    * unknown id returns null.
    */
   public ColorStateList getColorStateList(Context context, int resId) {
      if(resId == 2131230740) {
         Object cacheRef = ColorResources.cache;
         return context.getColorStateList(2131099669);
      } else if(resId == 2131230790) {
         Object cacheRef = ColorResources.cache;
         return context.getColorStateList(2131099672);
      } else if(resId == 2131230789) {
         // Three-entry list for checkable controls. When the theme list is stateful, its own
         // disabled entry and default colour are reused; otherwise the disabled colour is resolved
         // on its own.
         int[][] stateSets = new int[3][];
         int[] colors = new int[3];
         ColorStateList themeColors = ThemeAttrs.resolveColorStateList(context, 2130968664);
         if(themeColors != null && themeColors.isStateful()) {
            stateSets[0] = ThemeAttrs.disabledState;
            colors[0] = themeColors.getColorForState(stateSets[0], 0);
            stateSets[1] = ThemeAttrs.checkedState;
            colors[1] = ThemeAttrs.resolveAttrColor(context, 2130968657);
            stateSets[2] = ThemeAttrs.enabledState;
            colors[2] = themeColors.getDefaultColor();
         } else {
            stateSets[0] = ThemeAttrs.disabledState;
            colors[0] = ThemeAttrs.resolveDisabledColor(context, 2130968664);
            stateSets[1] = ThemeAttrs.checkedState;
            colors[1] = ThemeAttrs.resolveAttrColor(context, 2130968657);
            stateSets[2] = ThemeAttrs.enabledState;
            colors[2] = ThemeAttrs.resolveAttrColor(context, 2130968664);
         }

         return new ColorStateList(stateSets, colors);
      } else if(resId == 2131230728) {
         int accent = ThemeAttrs.resolveAttrColor(context, 2130968656);
         return tintedStates(context, accent);
      } else if(resId == 2131230722) {
         // A zero tint is fully transparent, so the enabled entry of this list is transparent.
         int accent = 0;
         return tintedStates(context, accent);
      } else if(resId == 2131230727) {
         int accent = ThemeAttrs.resolveAttrColor(context, 2130968654);
         return tintedStates(context, accent);
      } else if(resId != 2131230787 && resId != 2131230788) {
         // The arrays are checked in a fixed order, so an id present in more than one array takes
         // the first match.
         if(contains((int[])this.secondaryTextures, resId)) {
            return ThemeAttrs.resolveColorStateList(context, 2130968659);
         } else if(contains((int[])this.tintCache, resId)) {
            Object cacheRef = ColorResources.cache;
            return context.getColorStateList(2131099668);
         } else if(contains((int[])this.stateCache, resId)) {
            Object cacheRef = ColorResources.cache;
            return context.getColorStateList(2131099667);
         } else if(resId == 2131230784) {
            Object cacheRef = ColorResources.cache;
            return context.getColorStateList(2131099670);
         } else {
            return null;
         }
      } else {
         Object cacheRef = ColorResources.cache;
         return context.getColorStateList(2131099671);
      }
   }

   public WidgetSprite getCachedBitmap(int id, boolean variant) {
      int colorInfo;
      // The variant flag picks colour info 7 or 6.
      if(variant) {
         colorInfo = 7;
      } else {
         colorInfo = 6;
      }

      // The key packs colour info into the top byte and id into the low 24 bits: variant true with
      // id 5 gives 7<<24 | 5 = 117440517. An id of 2^24 or more would overlap the colour byte.
      // ChunkStats builds the sprite once per key, and it stays until releaseAll clears the map.
      return (WidgetSprite)((HashMap)this.tintCache).computeIfAbsent(colorInfo << 24 | id, new ChunkStats(colorInfo, id));
   }
}
