/*
 * Stand-in for androidx.core (Google's Maven only, not Maven Central): see ViewCompat.
 */
package androidx.core.view;

import android.view.View;

public interface OnApplyWindowInsetsListener {
   WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets);
}
