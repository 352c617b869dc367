/*
 * Stand-in for androidx.core's list auto-scroll helper, under the name the project's code gives it
 * (androidx.core is not served by Maven Central as a jar). The scene task runs its steps while
 * animating is set; shouldAnimate answers whether listView can still scroll the way the ramp's
 * velocity points.
 */
package app.scroll;

import android.view.View;
import android.widget.ListView;

public class AutoScroller {
    public final View target;
    public final ListView listView;
    public final ScrollState scrollState = new ScrollState();
    public boolean animating;
    public boolean needsReset;
    public boolean needsCancel;

    public AutoScroller(ListView listView) {
        this.target = listView;
        this.listView = listView;
    }

    public boolean shouldAnimate() {
        int direction = (int) Math.signum(this.scrollState.targetVelocity);
        return direction != 0 && this.listView.canScrollList(direction);
    }
}
