/*
 * Stand-in for androidx.savedstate's SavedStateRegistry.SavedStateProvider under the project's
 * name: a component that hands its state over as a Bundle.
 */
package app.savedstate;

import android.os.Bundle;

public interface StateProvider {
    Bundle saveState();
}
