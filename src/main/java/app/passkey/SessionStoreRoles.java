package app.passkey;

/* Roles of app.passkey.SessionStore that no file of the program creates or calls, moved out of SessionStore as they
 * stood (the shrinker had merged them into it): the window-insets listener that the other build's keyboard-height
 * provider (app.overlay.SeedRegistry, a copy of libGDX's AndroidXKeyboardHeightProvider) registers on the content view
 * (applyLayout, handle = the SeedRegistry), and the launcher-built store of signed-in "shift" sessions in shared
 * preferences, or the clipboard for mode 2 (the (AndroidLauncher, int) constructor and clearSession). The socket-listener,
 * profile-installer, position-generator and hashed-list roles stay in SessionStore. Left out of the build. */

import app.overlay.SeedRegistry;

import input.InputRouter;

import android.content.ClipboardManager;
import android.content.SharedPreferences;

import com.alrevia.obmedex.client.android.AndroidLauncher;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import ui.ViewDescriptor;

import layout.ConfigTable;
import layout.PipelineNode;
import layout.Serializer;

public class SessionStoreRoles implements Serializer {
    // what this holds depends on the constructor used
    public Object handle;

    public SessionStoreRoles(Object store) {
        this.handle = store;
    }

    public SessionStoreRoles(AndroidLauncher context, int prefsMode) {
        switch (prefsMode) {
            case 2:
                ClipboardManager cm = (ClipboardManager) context.getSystemService("clipboard");
                this.handle = cm;
                break;
            default:
                SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("obmedex_shift_sessions", 0);
                this.handle = prefs;
        }
    }

    /**
     * handle is a SeedRegistry here. Without a listener, config is returned untouched. Otherwise
     * both branches only refresh the router's layout, and config is always returned as passed.
     */
    public PipelineNode applyLayout(PipelineNode config) {
        SeedRegistry seedRegistry = (SeedRegistry) this.handle;
        if ((InputRouter) seedRegistry.listener == null) return config;

        int orientation = ((AndroidLauncher) seedRegistry.payload).getResources().getConfiguration().orientation;
        ConfigTable table = config.table;

        if (table.has(8)) {
            ViewDescriptor alt = table.get(8);
            int targetWidth = orientation == 1 ? alt.bottom : alt.bottom;
            int primary = table.get(-1).left;
            int secondary = table.get(-1).right;
            InputRouter inputRouter = (InputRouter) seedRegistry.listener;
            inputRouter.refreshLayout();
        } else {
            InputRouter inputRouter = (InputRouter) seedRegistry.listener;
            inputRouter.refreshLayout();
        }

        return config;
    }

    /**
     * The key is "shift_" plus the lowercase 64-character hex SHA-256 of the UTF-8 session id.
     * commit() writes synchronously. A null sessionId throws NullPointerException.
     */
    public void clearSession(String sessionId) {
        SharedPreferences.Editor editor = ((SharedPreferences) this.handle).edit();
        StringBuilder prefKey = new StringBuilder("shift_");
        // reading the field makes sure LocCache is initialized
        ConcurrentHashMap entries = LocCache.entries;
        String digestHex;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(sessionId.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte value : digest) {
                // Masking with 0xff stops negative bytes sign-extending, so -1 becomes "ff".
                // Locale.ROOT keeps the digits ASCII.
                hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            digestHex = hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
        editor.remove(prefKey.append(digestHex).toString()).commit();
    }
}
