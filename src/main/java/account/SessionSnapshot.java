/*
 * Holds one session's settings, flags, permissions, scopes and display strings, exactly as passed
 * to the constructor, in final fields.
 */
package account;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class SessionSnapshot {
    public final int version;
    public final long timestamp;
    public final boolean remember;
    public final boolean enabled;
    public final boolean trusted;
    public final Set permissions;
    public final String handle;
    public final String title;
    public final String subtitle;
    public final String detail;
    public final List scopes;

    public SessionSnapshot(int version, long timestamp, List scopes, boolean remember,
            boolean enabled, boolean trusted, HashSet permissions, String handle,
            String title, String subtitle, String detail) {
        this.version = version;
        this.timestamp = timestamp;
        // scopes is copied first, so later edits to the caller's list do not reach the snapshot.
        this.scopes = Collections.unmodifiableList(new ArrayList<>(scopes));
        this.remember = remember;
        this.enabled = enabled;
        this.trusted = trusted;
        // permissions is wrapped but not copied, so later changes to the caller's HashSet still
        // show through this read-only view.
        this.permissions = Collections.unmodifiableSet(permissions);
        this.handle = handle;
        this.title = title;
        this.subtitle = subtitle;
        this.detail = detail;
    }
}
