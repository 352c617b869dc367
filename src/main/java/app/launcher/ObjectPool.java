/*
 * Keeps up to 1000 spare objects for reuse. obtain pops a spare one or, when none are left,
 * creates an AimState for kind 0 or a ReusableTask for any other kind. free rejects null, stores
 * the object, records the largest free count in peak, and resets an HttpRequest.
 */
package app.launcher;

import http.HttpRequest;
import com.badlogic.gdx.utils.Array;

public final class ObjectPool {
   public int peak;
   public final int kind;
   public final Array freeObjects;
   public final int max;

   public ObjectPool(int kind) {
      this.kind = kind;
      this.freeObjects = new Array(false, 16);
      this.max = 1000;
   }

   public final void free(Object object) {
      if (object == null) {
         throw new IllegalArgumentException("object cannot be null.");
      }

      Array free = this.freeObjects;
      // Objects beyond 1000 free ones are not kept, but an HttpRequest is still reset.
      if (free.size < this.max) {
         free.add(object);
         this.peak = Math.max(this.peak, free.size);
         if (object instanceof HttpRequest) {
            ((HttpRequest) object).reset();
         }
      } else if (object instanceof HttpRequest) {
         ((HttpRequest) object).reset();
      }
   }

   public final Object obtain() {
      Array free = this.freeObjects;
      Object object;
      if (free.size == 0) {
         switch (this.kind) {
            case 0:
               object = new AimState();
               break;
            default:
               object = new ReusableTask();
               break;
         }
      } else {
         object = free.pop();
      }

      return object;
   }
}
