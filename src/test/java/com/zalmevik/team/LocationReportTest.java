/*
 * Robolectric tests of background location reporting. Opening the welcome screen arms a repeating
 * alarm, and that alarm's intent starts NaliLocationService. A position fed through
 * LocationManagerProxy.feed must reach the server's location table and show up in the team map the
 * leader fetches. It must also be broadcast as an UP_LocationData intent with latitude and
 * longitude extras. The second test counts those broadcasts over fixed two-second windows of the
 * main looper, to show that the rate doesn't grow with more fixes and drops when the service is
 * destroyed.
 */
package com.zalmevik.team;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.amap.api.location.LocationManagerProxy;
import com.zalmevik.core.service.NaliLocationService;
import com.zalmevik.support.Backend;
import com.zalmevik.ui.activity.guide.Welcome;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LocationReportTest extends TeamBase {

    /** Job 58: the start schedules the location service; each fix is reported to the server, feeds the team map and is broadcast on. */
    @Test
    public void positionsAreReportedAndFeedTheTeamMap() {
        // A leader with a team plus one member who joins it; the member is then logged in, so the
        // position is reported for that member.
        String leader = person("定位领队");
        int teamId = team(leader, "定位团");
        String member = person("定位队员");
        join(member, teamId);
        Backend.loginApp(member);

        Robolectric.buildActivity(Welcome.class).create();
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // The next scheduled alarm is the one Welcome armed on create, and 60000 ms is a
        // one-minute polling period.
        ShadowAlarmManager.ScheduledAlarm polling = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull(polling);
        assertEquals(60000, polling.getIntervalMs());
        // The intent saved in the PendingIntent is reused at the service start below, so the
        // service runs with the same component and action the alarm would use.
        Intent started = shadowOf(polling.operation).getSavedIntent();
        assertEquals(NaliLocationService.class.getName(), started.getComponent().getClassName());
        assertEquals(NaliLocationService.ACTION, started.getAction());

        Robolectric.buildService(NaliLocationService.class, started).create();
        LocationManagerProxy.feed(25.8113, 100.1605, "周城");
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // the service repeats its broadcast every 1.5 s for ever: idle a bounded time
        await(() -> Backend.SERVER.table("location").containsKey(id(member)));
        JSONObject map = call("GET", "app/personLocation?teamId=" + teamId, leader, null).optJSONObject("data");
        assertTrue(map.toString(), map.toString().contains("25.8113") && map.toString().contains("100.1605"));
        // reduce((a, b) -> b) keeps the last matching broadcast; if none was sent, fix is null and
        // the next line fails the test.
        Intent fix = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(b -> "UP_LocationData".equals(b.getAction())).reduce((a, b) -> b).orElse(null);
        assertEquals(25.8113, fix.getDoubleExtra("Double_Lat", 0), 1e-9);
        assertEquals(100.1605, fix.getDoubleExtra("Double_Long", 0), 1e-9);
    }

    /** Job 58: between fixes the last one is broadcast again every 1.5 s, however many fixes came, until the service stops. */
    @Test
    public void theLastFixIsRepeatedOnceEveryOneAndAHalfSecondsUntilTheServiceStops() {
        ServiceController<NaliLocationService> service = Robolectric.buildService(NaliLocationService.class).create();
        LocationManagerProxy.feed(25.60, 100.27, "大理");
        ShadowLooper.idleMainLooper();
        // The baseline window is counted rather than assumed, because the later windows are
        // compared against it.
        long before = broadcasts();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        long repeats = broadcasts() - before; // one for each service running in this test JVM
        LocationManagerProxy.feed(25.61, 100.28, "大理");
        ShadowLooper.idleMainLooper();
        before = broadcasts();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // After a second fix, the rate over the same two-second window must be unchanged, so fixes
        // don't add extra repeat loops.
        assertEquals(repeats, broadcasts() - before);
        service.destroy();
        before = broadcasts();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Destroying this service must take exactly one repeat out of the window; for example, a
        // baseline of 3 must fall to 2.
        assertEquals(repeats - 1, broadcasts() - before);
    }

    /**
     * Counts every UP_LocationData broadcast the application has sent so far, so callers take
     * differences between two calls.
     */
    private static long broadcasts() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().filter(b -> "UP_LocationData".equals(b.getAction())).count();
    }
}
