/*
 * Stand-in for Play services' sign-in coordinator, under the name the project's code gives it (Play
 * services is not served by Maven Central): overlay is the connection callback that its results
 * are dispatched to, finisher the sign-in client it ends when done, scopes the scopes it asks for.
 */
package app.session;

import java.util.Set;

import app.client.ApiClient;
import app.input.TextOverlay;

public class SessionController {
    public final TextOverlay overlay;
    public final ApiClient finisher;
    public final Set scopes;

    public SessionController(TextOverlay overlay, ApiClient finisher, Set scopes) {
        this.overlay = overlay;
        this.finisher = finisher;
        this.scopes = scopes;
    }
}
