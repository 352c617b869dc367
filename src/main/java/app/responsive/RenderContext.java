/*
 * The checked error of the archive-22 runtime checks (ArchivePatchUtil, PostLinkRuntime,
 * ResponsiveLayouts): a rejected edit, slot or identity, with its message.
 */
package app.responsive;

import java.io.IOException;

public final class RenderContext extends IOException {
    public RenderContext(String message) {
        super(message);
    }
}
