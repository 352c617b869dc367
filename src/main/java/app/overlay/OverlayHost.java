package app.overlay;

import input.InputRouter;

/**
 * A surface attached to the launcher's content view that reports to a single {@link InputRouter}.
 */
public interface OverlayHost {

    /** Attaches to the launcher's content view. */
    void attach();

    /** Sets the router that receives this surface's events. */
    void setListener(InputRouter listener);

    /** Detaches and drops the listener. */
    void close();
}
