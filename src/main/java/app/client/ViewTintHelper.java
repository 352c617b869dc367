/*
 * Manages background tint for a View. loadFromAttributes reads a tint resource, tint list and tint
 * mode from styled attributes. setResource, setSupportTint and setTintMode update stored TintInfo
 * values, and applyTint chooses which of them to apply to the current background drawable. Three
 * TintInfo slots are used: backgroundTint holds the resource-derived list, tintInfo holds explicit
 * tints, and backgroundTintInfo is a scratch copy of the view's own tint. Resource lookups go
 * through the shared TintManager under its lock.
 */
package app.client;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import app.collect.FrameSet;
import app.res.StyleableAttrs;
import app.sprites.WidgetSprite;
import app.view.ViewCompat;
import app.view.ViewTintCompat;
import app.widget.TintInfo;
import app.widget.TintManager;
import app.widget.TintModeResolver;
import java.lang.reflect.Field;

public final class ViewTintHelper {
    public final Object view;
    public final Object resourceManager;
    public Object backgroundTintInfo;
    public Object backgroundTint;
    public Object tintInfo;
    public int resId;

    /**
     * The untyped fields let this form carry these arrays, but the View-based methods require the
     * View constructor because they cast view and resourceManager.
     */
    public ViewTintHelper(TypefaceApplier applier, int[] ids, WidgetSprite[] sprites, int[] values, int[] extras, int index) {
        this.view = applier;
        this.resourceManager = ids;
        this.backgroundTintInfo = sprites;
        this.backgroundTint = values;
        this.tintInfo = extras;
        this.resId = index;
    }

    public ViewTintHelper(View view) {
        this.resId = -1;
        this.view = view;
        PorterDuff.Mode defaultMode = TintManager.defaultMode;
        TintManager manager;
        // The singleton is created lazily under the class lock, so concurrent constructors share
        // one instance.
        synchronized(TintManager.class) {
            if (TintManager.instance == null) {
                TintManager.init();
            }

            manager = TintManager.instance;
        }

        this.resourceManager = manager;
    }

    public void loadFromAttributes(AttributeSet set, int defStyle) {
        View view = (View)this.view;
        Context context = view.getContext();
        int[] attrs = StyleableAttrs.attrs;
        FrameSet holder = FrameSet.obtainStyled(context, set, attrs, defStyle);
        TypedArray array = (TypedArray)holder.typedArray;
        View target = (View)this.view;
        // Attributes are recorded on the view before any value is read.
        ViewCompat.saveAttributes(target, target.getContext(), attrs, set, (TypedArray)holder.typedArray, defStyle);

        try {
            // Index 0 is a tint resource id that is resolved to a list through the manager.
            if (array.hasValue(0)) {
                this.resId = array.getResourceId(0, -1);
                TintManager manager = (TintManager)this.resourceManager;
                Context viewContext = view.getContext();
                int id = this.resId;
                ColorStateList list;
                synchronized(manager) {
                    list = manager.resources.getTintList(viewContext, id);
                }

                if (list != null) {
                    this.setSolidColorList(list);
                }
            }

            if (array.hasValue(1)) {
                ColorStateList tintList = holder.getColorStateList(1);
                ViewTintCompat.setTintList(view, tintList);
            }

            // Index 2 is an integer mode code, parsed with a null default.
            if (array.hasValue(2)) {
                int modeValue = array.getInt(2, -1);
                PorterDuff.Mode mode = TintModeResolver.parse(modeValue, (PorterDuff.Mode)null);
                ViewTintCompat.setTintMode(view, mode);
            }
        } finally {
            // The styled array is recycled even if a lookup throws.
            holder.recycle();
        }

    }

    /**
     * A null manager, or an id with no list, clears the resource tint.
     */
    public void setResource(int id) {
        this.resId = id;
        TintManager manager = (TintManager)this.resourceManager;
        ColorStateList list = null;
        if (manager != null) {
            Context context = ((View)this.view).getContext();
            int current = this.resId;
            synchronized(manager) {
                list = manager.resources.getTintList(context, current);
            }
        }

        this.setSolidColorList(list);
        this.applyTint();
    }

    /**
     * An explicit tint is kept even when the list is null, because hasList marks it as set.
     */
    public void setSupportTint(ColorStateList list) {
        if ((TintInfo)this.tintInfo == null) {
            this.tintInfo = new TintInfo();
        }

        TintInfo info = (TintInfo)this.tintInfo;
        info.list = list;
        info.hasList = true;
        this.applyTint();
    }

    public void setTintMode(PorterDuff.Mode mode) {
        if ((TintInfo)this.tintInfo == null) {
            this.tintInfo = new TintInfo();
        }

        TintInfo info = (TintInfo)this.tintInfo;
        info.mode = mode;
        info.hasMode = true;
        this.applyTint();
    }

    /**
     * A null list drops the resource tint entirely instead of storing an empty entry.
     */
    public void setSolidColorList(ColorStateList list) {
        if (list != null) {
            if ((TintInfo)this.backgroundTint == null) {
                this.backgroundTint = new TintInfo();
            }

            TintInfo info = (TintInfo)this.backgroundTint;
            info.list = list;
            info.hasList = true;
        } else {
            this.backgroundTint = null;
        }

        this.applyTint();
    }

    /**
     * Order of precedence: when a resource tint exists and the view reports its own tint list or
     * mode, the view's tint wins; otherwise an explicit tint applies, then the resource tint.
     * Without a background, nothing is applied.
     */
    public void applyTint() {
        View view = (View)this.view;
        Drawable background = view.getBackground();
        if (background != null) {
            TintInfo info;
            if ((TintInfo)this.backgroundTint != null) {
                if ((TintInfo)this.backgroundTintInfo == null) {
                    this.backgroundTintInfo = new TintInfo();
                }

                // The scratch info is reset on every call, so values from an earlier call cannot
                // carry over.
                info = (TintInfo)this.backgroundTintInfo;
                info.list = null;
                info.hasList = false;
                info.mode = null;
                info.hasMode = false;
                Field field = ViewCompat.reflectedField;
                ColorStateList list = ViewTintCompat.getTintList(view);
                if (list != null) {
                    info.hasList = true;
                    info.list = list;
                }

                PorterDuff.Mode mode = ViewTintCompat.getTintMode(view);
                if (mode != null) {
                    info.hasMode = true;
                    info.mode = mode;
                }

                // Returning here keeps the explicit and resource tints from overriding the view's
                // own tint.
                if (info.hasList || info.hasMode) {
                    TintManager.applyTint(background, info, view.getDrawableState());
                    return;
                }
            }

            if ((TintInfo)this.tintInfo != null) {
                info = (TintInfo)this.tintInfo;
                TintManager.applyTint(background, info, view.getDrawableState());
            } else if ((TintInfo)this.backgroundTint != null) {
                info = (TintInfo)this.backgroundTint;
                TintManager.applyTint(background, info, view.getDrawableState());
            }

        }
    }
}
