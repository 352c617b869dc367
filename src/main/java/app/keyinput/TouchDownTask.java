/*
 * Starts a login-screen touch. It finds the hotspot under the point and picks a scroll animation
 * by the region the point falls in. Both are stored in a PendingTap, which TapResolveTask later
 * resolves. The screen must still be the client's active one, and everything after that check runs
 * under the screen's lock, the same lock TapResolveTask takes.
 */
package app.keyinput;

import app.client.GameClient;
import app.model.NormalData;
import app.session.Animation;
import app.session.Hotspot;
import app.session.LoginScreen;
import app.session.PageModel;
import app.session.PendingTap;
import java.util.List;

public final class TouchDownTask implements Runnable {
    public final GameHost owner; public final int x; public final int y; public final LoginScreen session;
    public final PageModel page; public final long time;
    public TouchDownTask(GameHost host, int x, int y, LoginScreen screen, PageModel model, long time) { this.owner = host; this.x = x; this.y = y; this.session = screen; this.page = model; this.time = time; }

    public final void run() {
            GameClient client = owner.view;
            client.mouseX = x;
            client.mouseY = y;
            if (client.getActiveScreen() != session) {
                return;
            }
            LoginScreen loginScreen = this.session;
            synchronized (loginScreen) {
                PageModel pageModel = page;
                // Panel state is reset on every press before the new tap is recorded, even when
                // the model is no longer valid and no tap gets stored.
                loginScreen.resetPanelState();
                if (loginScreen.isCacheValid(pageModel)) {
                    Animation scrollAnim = null;
                    Hotspot touchTarget = null;
                    List<Hotspot> hotspots = pageModel.hotspots;
                    // topmost actionable hotspot whose clipped area contains the touch
                    for (int i = hotspots.size() - 1; i >= 0; i--) {
                        Hotspot candidate = hotspots.get(i);
                        if (candidate.action != null) {
                            NormalData bounds = candidate.bounds;
                            NormalData clip = candidate.clip;
                            int left = Math.max(bounds.x, clip.x);
                            int top = Math.max(bounds.y, clip.y);
                            // Width and height are clamped at 0, so a clip that misses the bounds
                            // gives an empty area that no point hits.
                            int width = Math.max(0, Math.min(bounds.x + bounds.width, clip.x + clip.width) - left);
                            int height = Math.max(0, Math.min(bounds.y + bounds.height, clip.y + clip.height) - top);
                            if (x >= left && x < left + width && y >= top && y < top + height) {
                                touchTarget = candidate;
                                break;
                            }
                        }
                    }
                    NormalData dragStart = pageModel.primaryBounds;
                    // primaryBounds takes precedence: a point inside both regions picks
                    // worldScroll, and cardScroll is used only outside primaryBounds.
                    if (dragStart != null && dragStart.contains(x, y)) {
                        scrollAnim = loginScreen.worldScroll;
                    } else {
                        NormalData clickBounds = pageModel.secondaryBounds;
                        if (clickBounds != null && clickBounds.contains(x, y)) {
                            scrollAnim = loginScreen.cardScroll;
                        }
                    }
                    if (scrollAnim != null) {
                        scrollAnim.progress = 0.0F;
                    }
                    // The tap keeps the model, so TapResolveTask can check on release that it is
                    // still valid, and it keeps the start time that the animation reset there
                    // compares against.
                    loginScreen.pendingTap = new PendingTap(pageModel, touchTarget, scrollAnim, x, y, time);
                    // The hover key is set only for an enabled target; otherwise it becomes empty.
                    loginScreen.lastHoverKey = touchTarget != null && !touchTarget.disabled ? touchTarget.key : "";
                }
            }
    }
}
