/*
 * Stand-in for androidx.appcompat's action menu presenter, under the name the shrunk build's code
 * gives it (androidx.appcompat is not served by Maven Central as a jar). showOverflow opens the
 * overflow menu once; it answers false while it is already open.
 */
package app.widget;

public class OverflowPresenter {
    public boolean overflowShown;

    public boolean showOverflow() {
        if (this.overflowShown) {
            return false;
        }
        this.overflowShown = true;
        return true;
    }
}
