/*
 * Applies a typeface to a TextView: postApply posts a DispatchRunnable wrapping this object to the
 * main looper. applyTypeface optionally derives a weighted variant, records it on the FontState,
 * and sets it on the view if the view is still reachable. It expects the FontState and
 * WeakReference form from the first constructor.
 */
package app.client;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import app.render.Plane;
import app.tasks.DispatchRunnable;
import app.widget.FontState;
import java.lang.ref.WeakReference;

public final class TypefaceApplier {
    public final Object holder;
    public final int style;
    public final int flags;
    public final Object target;

    public TypefaceApplier(FontState holder, int style, int flags, WeakReference target) {
        this.holder = holder;
        this.style = style;
        this.flags = flags;
        this.target = target;
    }

    public TypefaceApplier(int style, int flags, Plane holder, String target) {
        this.style = style;
        this.flags = flags;
        this.target = holder;
        this.holder = target;
    }

    public void postApply() {
        (new Handler(Looper.getMainLooper())).post(new DispatchRunnable(7, this));
    }

    public void applyTypeface(Typeface typeface) {
        // From API 28, Typeface.create takes style as a weight and bit 2 of flags as italic, so
        // style 700 with flags 2 gives bold italic.
        if (Build.VERSION.SDK_INT >= 28 && this.style != -1) {
            boolean italic = (this.flags & 2) != 0;
            typeface = Typeface.create(typeface, this.style, italic);
        }

        FontState state = (FontState)this.holder;
        // Nothing happens while the state is inactive, and a view already collected behind the
        // weak reference is skipped.
        if (state.active) {
            state.typeface = typeface;
            TextView view = (TextView)((WeakReference)this.target).get();
            if (view != null) {
                view.setTypeface(typeface, state.style);
            }
        }

    }
}
