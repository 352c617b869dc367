/*
 * Stand-in for Play services' sign-in coordinator, under the name the project's code gives it (Play
 * services is not served by Maven Central): overlay is the connection callback that its results
 * are dispatched to.
 */
package app.session;

import app.input.TextOverlay;

public class SessionController {
    public final TextOverlay overlay;

    public SessionController(TextOverlay overlay) {
        this.overlay = overlay;
    }
}
