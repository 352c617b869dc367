/*
 * Immutable value of a label and five ints whose equality, hashing and text all come from one
 * components() array, so they agree as long as that array lists every field.
 */
package app.android;

import app.base.DeviceKeyUtil;

import java.util.Arrays;

public final class ProbeKey extends DeviceKeyUtil {
   public final String family;
   public final int apiLevel;
   public final int fpsCap;
   public final int shadowQuality;
   public final int waterQuality;
   public final int renderScalePct;

   public ProbeKey(String family, int apiLevel, int fpsCap, int shadowQuality, int waterQuality, int renderScalePct) {
      this.family = family;
      this.apiLevel = apiLevel;
      this.fpsCap = fpsCap;
      this.shadowQuality = shadowQuality;
      this.waterQuality = waterQuality;
      this.renderScalePct = renderScalePct;
   }

   public Object[] components() {
      return new Object[]{this.family, this.apiLevel, this.fpsCap, this.shadowQuality, this.waterQuality, this.renderScalePct};
   }

   @Override
   public boolean equals(Object other) {
      // Needs the exact same class, then compares the arrays element by element, so boxed ints
      // match by value and a null label equals only a null label.
      return other != null && ProbeKey.class == other.getClass() && Arrays.equals(this.components(), ((ProbeKey)other).components());
   }

   @Override
   public int hashCode() {
      return 31 * Arrays.hashCode(this.components()) + ProbeKey.class.hashCode();
   }

   @Override
   public String toString() {
      Object[] values = this.components();
      // Names are paired with values by position, so ProbeKey("x",1,2,3,4,5) prints as
      // ProbeKey[a=x, b=1, c=2, d=3, e=4, f=5].
      String[] names = "a;b;c;d;e;f".length() == 0 ? new String[0] : "a;b;c;d;e;f".split(";");
      StringBuilder builder = new StringBuilder();
      builder.append(ProbeKey.class.getSimpleName());
      builder.append("[");

      for(int index = 0; index < names.length; ++index) {
         builder.append(names[index]);
         builder.append("=");
         builder.append(values[index]);
         if (index != names.length - 1) {
            builder.append(", ");
         }
      }

      builder.append("]");
      return builder.toString();
   }
}
