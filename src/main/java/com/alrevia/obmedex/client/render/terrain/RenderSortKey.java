/*
 * Orders render keys by depth, then x, y and z. Layer is stored but never affects the order.
 */
package com.alrevia.obmedex.client.render.terrain;

public final class RenderSortKey implements Comparable {
   public final int x, y, z, depth, layer;
   public RenderSortKey(final int x, final int y, final int z, final int depth, final int layer ) {
      this.x = x;
      this.y = y;
      this.z = z;
      this.depth = depth;
      this.layer = layer;
   }

   @Override
   public final int compareTo(final Object o0) {
      // The raw Comparable type means any non-RenderSortKey argument throws ClassCastException
      // here.
      final RenderSortKey o = (RenderSortKey)o0;
      int c = Integer.compare( this.depth, o.depth );
      if(c == 0) c = Integer.compare( this.x, o.x );
      if(c == 0) c = Integer.compare( this.y, o.y );
      if(c == 0) c = Integer.compare( this.z, o.z );
      return c;
   }
}
