/*
 * Builds a notification action from a title and a PendingIntent, with a fixed icon resource, an
 * empty extras Bundle, and auto-cancel and generated replies turned on. The constructor works out
 * the icon's type and copies its resource id into iconResId only for a type 2 icon.
 */
package app.notify;

import android.app.PendingIntent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.graphics.drawable.IconCompat;

import compat.ApiCompat;

import java.lang.reflect.InvocationTargetException;

public final class NotificationAction {
   public IconCompat icon;
   public int iconResId;
   public final CharSequence title;
   public final PendingIntent contentIntent;
   public boolean allowGeneratedReplies;
   public final Bundle extras;
   public final boolean autoCancel;

   public NotificationAction(String text, PendingIntent intent) {
      super();
      // The icon always comes from this one fixed resource id.
      IconCompat iconCompat = IconCompat.a(2131230817);
      Bundle bundle = new Bundle();
      this.allowGeneratedReplies = true;
      this.icon = iconCompat;
      int type = iconCompat.a;
      // -1 means IconCompat does not know the type yet, so it is read from the wrapped platform
      // icon object.
      if (type == -1) {
         IconCompat current = this.icon;
         int sdkInt = Build.VERSION.SDK_INT;
         Object iconObject = current.b;
         // From API 28 the type comes through ApiCompat; on older levels it is read by reflection,
         // and any of the three reflection failures logs and leaves the type at -1.
         if (sdkInt >= 28) {
            type = ApiCompat.iconType(iconObject);
         } else {
            try {
               type = (Integer)iconObject.getClass().getMethod("getType").invoke(iconObject);
            } catch (IllegalAccessException e) {
               Log.e("IconCompat", "Unable to get icon type " + iconObject, e);
               type = -1;
            } catch (InvocationTargetException e) {
               Log.e("IconCompat", "Unable to get icon type " + iconObject, e);
               type = -1;
            } catch (NoSuchMethodException e) {
               Log.e("IconCompat", "Unable to get icon type " + iconObject, e);
               type = -1;
            }
         }
      }

      // Only a type 2 icon sets iconResId; any other type leaves it at 0.
      if (type == 2) {
         this.iconResId = this.icon.b();
      }

      this.title = PeekTask.toCharSequence(text);
      this.contentIntent = intent;
      this.extras = bundle;
      this.autoCancel = true;
      this.allowGeneratedReplies = true;
   }
}
