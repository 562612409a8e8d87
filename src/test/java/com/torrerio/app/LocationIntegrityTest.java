/*
 * Tests the LocationIntegrity plugin's getCurrentPosition call the way a page sees it. ask sends
 * the call, waits for the permission request it triggers and answers the system dialog as the
 * owner would. fix then feeds a location into Robolectric's LocationManager, and answer waits for
 * the reply that reaches the page. Together the tests cover a granted fix and its fields, mock and
 * missing accuracy, a refusal, and a timeout with a one-second floor.
 */
package com.torrerio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;

public class LocationIntegrityTest extends AppTest {
    /**
     * Both permissions are listed, matching the two results passed to onRequestPermissionsResult.
     */
    private static final String[] LOCATION = {
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
    };

    private MainActivity activity;

    @Before
    public void startTheApp() {
        // Each test gets a freshly started activity, since the permission request and the answer
        // are tied to it.
        activity = start(null).get();
    }

    /** A page asks for the position and the owner answers the system's permission dialog. */
    private String ask(int timeout, boolean grant) throws Exception {
        // send rather than call, because the answer only arrives after the permission result and a
        // fix.
        String id = send(activity, "LocationIntegrity", "getCurrentPosition", new JSONObject().put("timeout", timeout));
        ShadowActivity.PermissionsRequest request = null;
        // Polls for up to about 10 s (1000 tries of 10 ms); if no request comes, request stays
        // null and the next use of it throws.
        for (int tries = 0; request == null && tries < 1000; tries++) {
            Thread.sleep(10);
            request = shadowOf(activity).getLastRequestedPermission();
        }
        int result = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        if (grant) {
            // The permissions are granted at the application level as well as reported in the
            // callback, so later permission checks also pass.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        }
        activity.onRequestPermissionsResult(request.requestCode, LOCATION, new int[] {result, result});
        return id;
    }

    private static void fix(Location location) {
        // The fix is stamped with the current elapsed realtime, so its age is zero when it is
        // read.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(manager).simulateLocation(location);
    }

    private static Location at(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // A fixed wall-clock time, checked later to come back unchanged as the answer's "time".
        location.setTime(1_780_000_000_000L);
        return location;
    }

    @Test
    public void answersAPageWithThePhonesPositionOnceLocationIsGranted() throws Exception {
        String id = ask(5000, true);
        Location location = at(45.07, 7.69);
        location.setAccuracy(8);
        fix(location);
        JSONObject answer = answer(activity, id);
        assertTrue(answer.getBoolean("success"));
        JSONObject position = answer.getJSONObject("data");
        assertEquals(45.07, position.getDouble("latitude"), 1e-9);
        assertEquals(7.69, position.getDouble("longitude"), 1e-9);
        // The accuracy of 8 m set above is passed through as a number.
        assertEquals(8, position.getDouble("accuracy"), 1e-9);
        assertEquals(1_780_000_000_000L, position.getLong("time"));
        assertFalse(position.getBoolean("isMock"));
    }

    @Test
    public void tellsAMockFixAndOneWithoutAccuracy() throws Exception {
        String id = ask(5000, true);
        Location location = at(1, 2);
        location.setMock(true);
        fix(location);
        JSONObject position = answer(activity, id).getJSONObject("data");
        assertTrue(position.getBoolean("isMock"));
        // With no accuracy set, the key is present with a JSON null rather than being left out or
        // set to 0.
        assertTrue(position.has("accuracy"));
        assertTrue(position.isNull("accuracy"));
    }

    @Test
    public void rejectsWithDeniedWhenTheOwnerRefuses() throws Exception {
        JSONObject answer = answer(activity, ask(5000, false));
        assertFalse(answer.getBoolean("success"));
        assertEquals("denied", answer.getJSONObject("error").getString("code"));
    }

    @Test
    public void rejectsWithUnavailableWhenNoFixComesWithinTheTimeoutOfAtLeastASecond() throws Exception {
        // A 300 ms timeout is raised to 1000 ms: at 999 ms there is still no answer, and the extra
        // 1 ms brings the "unavailable" rejection.
        String id = ask(300, true);
        ShadowSystemClock.advanceBy(Duration.ofMillis(999));
        assertNull(answered(activity, id));
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        JSONObject answer = answer(activity, id);
        assertFalse(answer.getBoolean("success"));
        assertEquals("unavailable", answer.getJSONObject("error").getString("code"));
    }
}
