/*
 * Keeps the home-screen icon matching the current season. refresh asks SeasonHelper for the season
 * name, enables the matching component from ITEMS and disables the others, then sets an inexact
 * alarm for the next season change. That alarm, plus boot, package-replaced and time or timezone
 * broadcasts, return through onReceive to refresh again, and AndroidLauncher.onResume also calls
 * refresh. NAMES and ITEMS are parallel arrays.
 */
package com.alrevia.obmedex.client.android;

import app.launcher.CompatUtils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import app.runtime2.SeasonHelper;

public final class ObmedexAndroidAppIcon extends BroadcastReceiver {
    private static final String ACTION = "com.alrevia.obmedex.APP_ICON_REFRESH";
    /**
     * Index-aligned with ITEMS; index 0 is the only component treated as enabled while in its
     * default state.
     */
    public static final String[] NAMES = {"default", "halloween", "winter"};
    public static final String[] ITEMS = {
            "com.alrevia.obmedex.client.android.ObmedexDefaultIcon",
            "com.alrevia.obmedex.client.android.ObmedexHalloweenIcon",
            "com.alrevia.obmedex.client.android.ObmedexWinterIcon"
    };

    public static void refresh(Context p_application) {
        // One calendar serves both the icon choice and the alarm time, so they agree on the
        // season.
        GregorianCalendar c = new GregorianCalendar();
        try {
            applyIcon(p_application, SeasonHelper.seasonOf(c));
        } catch (RuntimeException e) {
            Log.w("ObmedexAppIcon", "Could not refresh home-screen icon", e);
        }

        try {
            AlarmManager alarms = (AlarmManager) p_application.getSystemService(Context.ALARM_SERVICE);
            if (alarms == null) return;
            // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent, so each
            // refresh replaces the earlier alarm instead of adding another.
            PendingIntent refresh = PendingIntent.getBroadcast(p_application, 0,
                    new Intent(p_application, ObmedexAndroidAppIcon.class).setAction(ACTION),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Wake up again at the start of the next season.
            Calendar next = new GregorianCalendar(c.getTimeZone());
            int year = c.get(Calendar.YEAR);
            // clear() zeroes every field, so the alarm falls at midnight of the chosen day in the
            // calendar's time zone.
            next.clear();
            String season = SeasonHelper.seasonOf(c);
            // For example, a "default" day in March schedules September 1 of the same year,
            // "halloween" schedules November winterStartDay(c), and a "winter" day in December
            // schedules January 1 of the next year.
            if ("default".equals(season)) next.set(year, Calendar.SEPTEMBER, 1);
            else if ("halloween".equals(season)) {
                next.set(year, Calendar.NOVEMBER, SeasonHelper.winterStartDay(c));
            } else next.set(year + 1, Calendar.JANUARY, 1);
            // RTC does not wake the device, and the alarm may fire anywhere within one hour
            // (3,600,000 ms) after next.
            alarms.setWindow(AlarmManager.RTC, next.getTimeInMillis(), 3_600_000L, refresh);
        } catch (RuntimeException e) {
            Log.w("ObmedexAppIcon", "Could not schedule next icon change", e);
        }
    }

    public static int iconResource(String p_season) {
        if ("halloween".equals(p_season)) return R.mipmap.obmedex_icon_halloween;
        if ("winter".equals(p_season)) return R.mipmap.obmedex_icon_winter;
        // Any season other than halloween or winter, including null, maps to the default icon.
        return R.mipmap.obmedex_icon;
    }

    @Override
    public final void onReceive(Context p_context, Intent p_intent) {
        // A null intent or action matches none of the accepted actions and is ignored.
        String action = p_intent == null ? null : p_intent.getAction();
        if (ACTION.equals(action)
                || Intent.ACTION_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)
                || Intent.ACTION_TIME_CHANGED.equals(action)
                || Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
            refresh(p_context);
        }
    }

    public static void applyIcon(Context p_application, String p_season) {
        PackageManager manager = p_application.getPackageManager();
        ArrayList<ComponentName> state = new ArrayList<>();
        ArrayList<Integer> requested = new ArrayList<>();
        // The chosen alias is enabled in the first phase, the others are disabled in the second.
        for (int phase = 0; phase < 2; phase++) {
            for (int candidate = 0; candidate < NAMES.length; candidate++) {
                boolean chosen = NAMES[candidate].equals(p_season);
                // Phase 0 visits only the chosen candidate and phase 1 only the others, so the
                // enable is queued before any disable.
                if (chosen != (phase == 0)) continue;
                ComponentName component = new ComponentName(p_application, ITEMS[candidate]);
                int current = manager.getComponentEnabledSetting(component);
                // A component in DEFAULT state counts as enabled only for index 0.
                boolean enabled = current == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        || (current == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                                && candidate == 0);
                // Only real changes are queued. For example, "winter" with all three in DEFAULT
                // state queues enable winter, then disable default; if nothing differs, nothing is
                // written.
                if (enabled != chosen) {
                    state.add(component);
                    requested.add(chosen
                            ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                            : PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
                }
            }
        }

        // API 33 and up apply every change in one call; older versions apply them one by one with
        // DONT_KILL_APP so the running app is not killed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ArrayList<PackageManager.ComponentEnabledSetting> edits = new ArrayList<>();
            for (int index = 0; index < state.size(); index++) {
                CompatUtils.noop();
                edits.add(CompatUtils.createComponentSetting(state.get(index), requested.get(index)));
            }
            // An empty list is skipped, so an unchanged season makes no PackageManager write.
            if (!edits.isEmpty()) manager.setComponentEnabledSettings(edits);
        } else {
            for (int index = 0; index < state.size(); index++) {
                manager.setComponentEnabledSetting(state.get(index), requested.get(index),
                        PackageManager.DONT_KILL_APP);
            }
        }
    }
}
