/*
 * Checks the seasonal icon receiver ObmedexAndroidAppIcon. After a boot broadcast, each icon alias
 * must be enabled only if its name equals the season that SeasonHelper gives for today, and a
 * wall-clock alarm must be set for the next change. Called directly, the receiver must ignore an
 * unrelated action but must set the alarm again on a time-zone change. Robolectric gives each test
 * a fresh application, so no alarm carries over from one test to the next.
 */
package com.alrevia.obmedex.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import app.runtime2.SeasonHelper;

import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ObmedexAndroidAppIconTest {
    @Test
    public void bootBroadcastEnablesOnlyTheCurrentSeasonsIconAndSchedulesTheNextChange() {
        Context context = RuntimeEnvironment.getApplication();
        // The broadcast Android sends after boot reaches the receiver the manifest declares.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // sendBroadcast only queues delivery on the main looper, so idling the looper runs the
        // receiver before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        // The expected season comes from the same helper and today's date, so the test holds on
        // any day.
        String season = SeasonHelper.seasonOf(new GregorianCalendar());
        PackageManager manager = context.getPackageManager();
        for (int i = 0; i < ObmedexAndroidAppIcon.NAMES.length; i++) {
            int state = manager.getComponentEnabledSetting(
                new ComponentName(context, ObmedexAndroidAppIcon.ITEMS[i]));
            // An alias left in its default state counts as enabled only at index 0. Any other
            // alias counts only if it was explicitly enabled.
            boolean enabled = state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                || (state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT && i == 0);
            // The alias name is the failure message, which shows which alias broke the rule.
            assertEquals(ObmedexAndroidAppIcon.NAMES[i], ObmedexAndroidAppIcon.NAMES[i].equals(season), enabled);
        }
        ShadowAlarmManager.ScheduledAlarm alarm =
            shadowOf(context.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertNotNull(alarm);
        // RTC schedules by wall-clock time without waking the device.
        assertEquals(AlarmManager.RTC, alarm.getType());
    }

    @Test
    public void otherBroadcastsChangeNothingAndATimeZoneChangeRefreshes() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        ObmedexAndroidAppIcon receiver = new ObmedexAndroidAppIcon();
        // The receiver is called directly, which skips broadcast delivery and the manifest.
        receiver.onReceive(context, new Intent(Intent.ACTION_SCREEN_ON));
        // An unrelated action schedules nothing, so no alarm exists yet.
        assertEquals(null, alarms.getNextScheduledAlarm());
        receiver.onReceive(context, new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        // A time-zone change makes the receiver refresh and schedule the next change.
        assertNotNull(alarms.getNextScheduledAlarm());
    }
}
