package com.taldafen.client;

/**
 * Process-wide facade for the soft keyboard. No-op until a
 * {@link ObmedexKeyboardHost} is installed.
 */
public final class ObmedexSoftKeyboard {

    private static volatile ObmedexKeyboardHost host;

    private static volatile boolean visible;

    private ObmedexSoftKeyboard() {}

    public static void install(ObmedexKeyboardHost h) {
        host = h;
    }

    public static boolean installed() {
        return host != null;
    }

    /**
     * Whether the keyboard is currently shown, tracked here from the
     * show/hide calls.
     */
    public static boolean isVisible() {
        return visible;
    }

    public static void show(String initialText, boolean passwordMode) {
        // The host is read once, so a concurrent install cannot change it between the null check
        // and the call.
        ObmedexKeyboardHost h = host;
        if (h == null) {
            return;
        }

        visible = true;
        h.show(initialText == null ? "" : initialText, passwordMode);
    }

    public static void hide() {
        ObmedexKeyboardHost h = host;
        // Hides are sent only while visible, so repeated hide calls reach the host once.
        if (h != null && visible) {
            visible = false;
            h.hide();
        }
    }
}
