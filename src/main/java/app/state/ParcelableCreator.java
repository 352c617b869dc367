/*
 * Builds saved state objects from a Parcel, with kind fixed at construction choosing the type.
 * Kind 0 returns the shared AbstractSavedState.EMPTY_STATE after checking its parcel, kind 1
 * builds a SavedStateHolder, and any other value builds a PendingLoad. newArray follows the same
 * choice.
 */
package app.state;

import android.os.Parcel;
import android.os.Parcelable;

import app.widget.PendingLoad;
import app.widget.SavedStateHolder;

/**
 * Creator for the saved state types; {@code kind} selects which one is built.
 */
public final class ParcelableCreator implements Parcelable.ClassLoaderCreator {
    
    public final int kind;
    
    public ParcelableCreator(int kind) {
        this.kind = kind;
        
    }
    @Override
    public final Object createFromParcel(Parcel source, ClassLoader loader) {
        switch (kind) {
            case 0:
                Parcelable superState = source.readParcelable(loader);
                // The empty state is written with a null super state, so a non-null one means the
                // parcel does not hold EMPTY_STATE.
                if(superState != null) {
                    throw new IllegalStateException("superState must be null");
                }
                return AbstractSavedState.EMPTY_STATE;
            case 1:
                return new SavedStateHolder(source, loader);
            default:
                return new PendingLoad(source, loader);
        }
        
    }
    
    @Override
    public final Object createFromParcel(Parcel source) {
        switch (kind) {
            // Without a class loader, kind 0 reuses the loader overload with null; the other kinds
            // pass null to their constructors directly.
            case 0: return createFromParcel(source, null);
            case 1: return new SavedStateHolder(source, null);
            default: return new PendingLoad(source, null);
        }
    }
    
    @Override
    public final Object[] newArray(int size) {
        switch (kind) {
            case 0:
                return new AbstractSavedState[size];
            case 1:
                return new SavedStateHolder[size];
            default:
                return new PendingLoad[size];
        }
    }
}
