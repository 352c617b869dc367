/*
 * Wraps a platform AccessibilityNodeInfo.AccessibilityAction together with its integer action id.
 * The static block builds one instance per action id, and only the four scroll actions are kept in
 * public constants. Where the platform action is missing (the SDK is too old for it), the
 * constructor builds one from the id. Equality and hashing depend only on the wrapped platform
 * action, and toString names the action from its id or, failing that, from the action's label.
 */
package accessibility;

import android.os.Build;
import android.view.accessibility.AccessibilityNodeInfo;

public final class AccessibilityActionCompat {
    public static final AccessibilityActionCompat ACTION_SCROLL_FORWARD;
    public static final AccessibilityActionCompat ACTION_SCROLL_BACKWARD;
    public static final AccessibilityActionCompat ACTION_SCROLL_UP;
    public static final AccessibilityActionCompat ACTION_SCROLL_DOWN;
    /**
     * Action id: one of the power-of-two ids or an android.R.id accessibility action resource id.
     */
    public final int type;
    /**
     * Never null once the constructor returns, because a null argument is replaced by a freshly
     * built action.
     */
    public final Object platformAction;

    static {
        // The first 22 entries use power-of-two ids from 1 (2^0) up to 2097152 (2^21), each with a
        // null platform action, so the constructor builds every one of them from its id.
        new AccessibilityActionCompat(null, 1, null);
        new AccessibilityActionCompat(null, 2, null);
        new AccessibilityActionCompat(null, 4, null);
        new AccessibilityActionCompat(null, 8, null);
        new AccessibilityActionCompat(null, 16, null);
        new AccessibilityActionCompat(null, 32, null);
        new AccessibilityActionCompat(null, 64, null);
        new AccessibilityActionCompat(null, 128, null);
        new AccessibilityActionCompat(null, 256, AccessibilityViewCommand.class);
        new AccessibilityActionCompat(null, 512, AccessibilityViewCommand.class);
        new AccessibilityActionCompat(null, 1024, ShardFuture.class);
        new AccessibilityActionCompat(null, 2048, ShardFuture.class);
        ACTION_SCROLL_FORWARD = new AccessibilityActionCompat(null, 4096, null);
        ACTION_SCROLL_BACKWARD = new AccessibilityActionCompat(null, 8192, null);
        new AccessibilityActionCompat(null, 16384, null);
        new AccessibilityActionCompat(null, 32768, null);
        new AccessibilityActionCompat(null, 65536, null);
        new AccessibilityActionCompat(null, 131072, CacheBackend.class);
        new AccessibilityActionCompat(null, 262144, null);
        new AccessibilityActionCompat(null, 524288, null);
        new AccessibilityActionCompat(null, 1048576, null);
        new AccessibilityActionCompat(null, 2097152, CacheEntry.class);
        // The SDK level is read once, and every version check below compares against it.
        int sdk = Build.VERSION.SDK_INT;
        Object obj = AccessibilityNodeInfo.AccessibilityAction.ACTION_SHOW_ON_SCREEN;
        new AccessibilityActionCompat(obj, android.R.id.accessibilityActionShowOnScreen, null);
        obj = AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_TO_POSITION;
        new AccessibilityActionCompat(obj, android.R.id.accessibilityActionScrollToPosition, CacheRecord.class);
        obj = AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_UP;
        ACTION_SCROLL_UP = new AccessibilityActionCompat(obj, android.R.id.accessibilityActionScrollUp, null);
        obj = AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_LEFT;
        new AccessibilityActionCompat(obj, android.R.id.accessibilityActionScrollLeft, null);
        obj = AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_DOWN;
        ACTION_SCROLL_DOWN = new AccessibilityActionCompat(obj, android.R.id.accessibilityActionScrollDown, null);
        obj = AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_RIGHT;
        new AccessibilityActionCompat(obj, android.R.id.accessibilityActionScrollRight, null);
        // Below SDK 29, obj is null here, so the constructor falls back to a new
        // AccessibilityAction built from the resource id with no label; the same applies to every
        // gated entry below.
        obj = sdk >= 29
                ? AccessibilityNodeInfo.AccessibilityAction.ACTION_PAGE_UP
                : null;
        new AccessibilityActionCompat(obj, android.R.id.accessibilityActionPageUp, null);
        obj = sdk >= 29
                ? AccessibilityNodeInfo.AccessibilityAction.ACTION_PAGE_DOWN
                : null;
        new AccessibilityActionCompat(obj, android.R.id.accessibilityActionPageDown, null);
        obj = sdk >= 29
                ? AccessibilityNodeInfo.AccessibilityAction.ACTION_PAGE_LEFT
                : null;
        new AccessibilityActionCompat(obj, android.R.id.accessibilityActionPageLeft, null);
        obj = sdk >= 29
                ? AccessibilityNodeInfo.AccessibilityAction.ACTION_PAGE_RIGHT
                : null;
        new AccessibilityActionCompat(obj, android.R.id.accessibilityActionPageRight, null);
        obj = AccessibilityNodeInfo.AccessibilityAction.ACTION_CONTEXT_CLICK;
        new AccessibilityActionCompat(obj, android.R.id.accessibilityActionContextClick, null);
        obj = AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS;
        new AccessibilityActionCompat(obj, android.R.id.accessibilityActionSetProgress, EffectPlayer.class);
        obj = AccessibilityNodeInfo.AccessibilityAction.ACTION_MOVE_WINDOW;
        new AccessibilityActionCompat(obj, android.R.id.accessibilityActionMoveWindow, FileRecord.class);
        obj = sdk >= 28
                ? AccessibilityNodeInfo.AccessibilityAction.ACTION_SHOW_TOOLTIP
                : null;
        new AccessibilityActionCompat(obj, android.R.id.accessibilityActionShowTooltip, null);
        obj = sdk >= 28
                ? AccessibilityNodeInfo.AccessibilityAction.ACTION_HIDE_TOOLTIP
                : null;
        new AccessibilityActionCompat(obj, android.R.id.accessibilityActionHideTooltip, null);
        obj = sdk >= 30
                ? AccessibilityNodeInfo.AccessibilityAction.ACTION_PRESS_AND_HOLD
                : null;
        new AccessibilityActionCompat(obj, android.R.id.accessibilityActionPressAndHold, null);
        obj = sdk >= 30
                ? AccessibilityNodeInfo.AccessibilityAction.ACTION_IME_ENTER
                : null;
        new AccessibilityActionCompat(obj, android.R.id.accessibilityActionImeEnter, null);
        obj = sdk >= 32
                ? AccessibilityNodeInfo.AccessibilityAction.ACTION_DRAG_START
                : null;
        new AccessibilityActionCompat(obj, android.R.id.accessibilityActionDragStart, null);
        obj = sdk >= 32
                ? AccessibilityNodeInfo.AccessibilityAction.ACTION_DRAG_DROP
                : null;
        new AccessibilityActionCompat(obj, android.R.id.accessibilityActionDragDrop, null);
        obj = sdk >= 32
                ? AccessibilityNodeInfo.AccessibilityAction.ACTION_DRAG_CANCEL
                : null;
        new AccessibilityActionCompat(obj, android.R.id.accessibilityActionDragCancel, null);
        obj = sdk >= 33
                ? AccessibilityNodeInfo.AccessibilityAction.ACTION_SHOW_TEXT_SUGGESTIONS
                : null;
        new AccessibilityActionCompat(obj, android.R.id.accessibilityActionShowTextSuggestions, null);
        // On SDK 34 and above, the platform action comes from
        // compat.ScrollActions.scrollInDirection() rather than an AccessibilityAction constant.
        obj = sdk >= 34
                ? compat.ScrollActions.scrollInDirection()
                : null;
        new AccessibilityActionCompat(obj, android.R.id.accessibilityActionScrollInDirection, null);
    }

    public AccessibilityActionCompat(Object platformAction, int type, Class cls) {
        this.type = type;
        // Building the action from the id with a null label ensures platformAction is never null,
        // which equals, hashCode and toString all depend on.
        if (platformAction == null) {
            this.platformAction = new AccessibilityNodeInfo.AccessibilityAction(type, null);
        } else {
            this.platformAction = platformAction;
        }
    }

    /**
     * Compares only the wrapped platform actions through their own equals, so the type field plays
     * no direct part in equality.
     */
    @Override
    public final boolean equals(Object obj) {
        if (obj == null) return false;
        if (!(obj instanceof AccessibilityActionCompat)) return false;
        Object thisAction = this.platformAction;
        Object otherAction = ((AccessibilityActionCompat) obj).platformAction;
        if (thisAction == null) {
            if (otherAction != null) return false;
        } else {
            if (!thisAction.equals(otherAction)) return false;
        }
        return true;
    }

    /**
     * Hashes the same field that equals compares, which keeps equal instances hashing alike.
     */
    @Override
    public final int hashCode() {
        Object obj = this.platformAction;
        return obj != null ? obj.hashCode() : 0;
    }

    /**
     * Produces "AccessibilityActionCompat: " plus the name DaemonThreadFactory.describe gives for
     * the id. When that name is "ACTION_UNKNOWN", the platform action's label is used instead if
     * it has one; otherwise "ACTION_UNKNOWN" stays.
     */
    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("AccessibilityActionCompat: ");
        String str = DaemonThreadFactory.describe(this.type);
        if (str.equals("ACTION_UNKNOWN")) {
            Object p = this.platformAction;
            // The cast expects platformAction to be an AccessibilityAction, which holds whenever
            // the constructor built it from a null argument.
            if (((AccessibilityNodeInfo.AccessibilityAction) p).getLabel() != null) {
                str = ((AccessibilityNodeInfo.AccessibilityAction) p).getLabel().toString();
            }
        }
        sb.append(str);
        return sb.toString();
    }
}
