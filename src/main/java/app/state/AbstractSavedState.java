/*
 * Base for Parcelable saved states that wrap a super state, with the shared EMPTY_STATE standing
 * for none. A null super state is written to the parcel, and reading null back yields EMPTY_STATE,
 * so an empty state survives a round trip.
 */
package app.state;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base class for saved state objects that wrap an optional super state.
 */
public abstract class AbstractSavedState implements Parcelable {
	// Stands in for a missing super state.
	public static final EmptySavedState EMPTY_STATE = new EmptySavedState(); 

    public static final Parcelable.Creator<AbstractSavedState> CREATOR =
            new ParcelableCreator(0);

	@Override
	public final int describeContents() {
		return 0;
	}
	
	public final Parcelable superState;
	
	public AbstractSavedState() {
		this.superState = null;
	}

	public AbstractSavedState(Parcelable p) {
		if(p == null) {
			throw new IllegalArgumentException("superState must not be null");
		}
		// EMPTY_STATE is stored as null, so writeToParcel writes null for it; callers pass
		// EMPTY_STATE rather than null, which is rejected above.
		this.superState = p != EMPTY_STATE ? p : null;
	}
	
	public AbstractSavedState(Parcel source, ClassLoader loader) {
		Parcelable p = source.readParcelable(loader);
		this.superState = p != null ? p : EMPTY_STATE;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(this.superState, flags);
	}


}
