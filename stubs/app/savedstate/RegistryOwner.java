/*
 * Stand-in for androidx.savedstate's SavedStateRegistryOwner under the project's name: a
 * lifecycle owner whose state a saved-state registry keeps.
 */
package app.savedstate;

import androidx.lifecycle.LifecycleOwner;

public interface RegistryOwner extends LifecycleOwner {
}
