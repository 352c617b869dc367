/*
 * Gathers one-line static forwards to platform methods so callers reach them through one class:
 * async Handler creation, locale digit strings, the main executor, display cutout safe insets,
 * Icon fields, text metrics parameters, first-baseline height, notification semantic actions and
 * menu shortcut display. Each method adds no logic of its own beyond a cast or a fixed argument.
 */
package compat;

import android.app.Notification;
import android.content.Context;
import android.graphics.drawable.Icon;
import android.icu.text.DecimalFormatSymbols;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.PrecomputedText;
import android.view.DisplayCutout;
import android.view.ViewConfiguration;
import android.widget.TextView;

import widget.ModelUploadInfo;

import java.util.concurrent.Executor;

/**
 * Declared abstract with only static members, so it is never instantiated directly.
 */
public abstract class ApiCompat {

    /**
     * Handler.createAsync exists only from Android P; HandlerCompat calls this wrapper only after
     * checking for that level.
     */
    public static Handler createAsyncHandler(Looper looper) {
        return Handler.createAsync(looper);
    }

    public static String[] digitStrings(DecimalFormatSymbols symbols) {
        return symbols.getDigitStrings();
    }

    public static Executor mainExecutor(Context context) {
        return context.getMainExecutor();
    }

    /**
     * The icon parameters here and below are typed Object and cast to Icon inside, so passing
     * anything else throws ClassCastException.
     */
    public static int iconResId(Object icon) {
        return ((Icon) icon).getResId();
    }

    public static String iconResPackage(Object icon) {
        return ((Icon) icon).getResPackage();
    }

    public static int safeInsetBottom(DisplayCutout cutout) {
        return cutout.getSafeInsetBottom();
    }

    public static int safeInsetLeft(DisplayCutout cutout) {
        return cutout.getSafeInsetLeft();
    }

    public static int safeInsetRight(DisplayCutout cutout) {
        return cutout.getSafeInsetRight();
    }

    public static int safeInsetTop(DisplayCutout cutout) {
        return cutout.getSafeInsetTop();
    }

    public static PrecomputedText.Params textMetricsParams(ModelUploadInfo modelUploadInfo) {
        return modelUploadInfo.getTextMetricsParams();
    }

    public static int iconType(Object icon) {
        return ((Icon) icon).getType();
    }

    public static Uri iconUri(Object icon) {
        return ((Icon) icon).getUri();
    }

    public static void setFirstBaselineToTopHeight(TextView view, int height) {
        view.setFirstBaselineToTopHeight(height);
    }

    /**
     * Passes SEMANTIC_ACTION_NONE, so the built action carries no semantic action.
     */
    public static void clearSemanticAction(Notification.Action.Builder builder) {
        builder.setSemanticAction(Notification.Action.SEMANTIC_ACTION_NONE);
    }

    public static boolean shouldShowMenuShortcuts(ViewConfiguration viewConfiguration) {
        return viewConfiguration.shouldShowMenuShortcutsWhenKeyboardPresent();
    }

}
