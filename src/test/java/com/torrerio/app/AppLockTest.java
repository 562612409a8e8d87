/*
 * Tests the app lock under Robolectric by faking the phone's screen lock, starting MainActivity
 * and checking two things: whether the "Tallyhouse is locked" cover is showing and whether a
 * biometric prompt is up. Pages turn the lock on and off through AppTest's call helper, which
 * talks to the AppLock plugin. Other tests write locked hosts straight into the plugin's
 * preferences before the activity starts, so the activity finds them at launch. The leave and
 * comeBack helpers move the activity through its lifecycle, and ShadowSystemClock moves time
 * between them to test the unlock window.
 */
package com.torrerio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowSystemClock;

public class AppLockTest extends AppTest {
    /**
     * The Robolectric application; the shadows set up below act on the system services of this
     * same context, which the app also reads.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void phoneHasAScreenLock() {
        // Runs before each test, so every test starts on a phone with a device credential; a test
        // that needs no screen lock calls screenLock(false) after this.
        screenLock(true);
    }

    /** A phone with a PIN and no fingerprint, or with neither. */
    private void screenLock(boolean secure) {
        ShadowBiometricManager biometrics = Shadow.extract(context.getSystemService(BiometricManager.class));
        // Biometrics are always reported as unusable, so whether the lock is available depends
        // only on the keyguard's isDeviceSecure flag set on the next line.
        biometrics.setCanAuthenticate(false);
        shadowOf(context.getSystemService(KeyguardManager.class)).setIsDeviceSecure(secure);
    }

    private void locked(String host) {
        // This writes the plugin's host set directly, without going through enable and its checks.
        // commit() is synchronous, so the set is stored before the activity is built.
        context.getSharedPreferences(AppLockPlugin.PREFS, Context.MODE_PRIVATE).edit()
            .putStringSet(AppLockPlugin.HOSTS, Collections.singleton(host)).commit();
    }

    private static JSONObject host(String host) throws Exception {
        return new JSONObject().put("host", host);
    }

    /** The cover's view holding the given text, or null while the cover has never gone up. */
    private static View find(View view, String text) {
        // getText returns a CharSequence that may be styled, so contentEquals compares characters
        // where String.equals would fail on a non-String.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            // Depth-first search in child order; the first matching view wins, which is enough
            // because each text searched for appears once on the cover.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean covered(MainActivity activity) {
        View title = find(activity.getWindow().getDecorView(), "Tallyhouse is locked");
        // find alone would still succeed for a cover that was added and later hidden; isShown also
        // requires the view and every ancestor to be visible.
        return title != null && title.isShown();
    }

    private static void leave(ActivityController<MainActivity> app) {
        // pause then stop is the order Android uses when the app leaves the screen; idle runs any
        // work the activity posts to the main looper as it stops.
        app.pause().stop();
        idle();
    }

    private static void comeBack(ActivityController<MainActivity> app) {
        // restart comes before start because the activity returns from the stopped state, not from
        // a fresh create.
        app.restart().start().resume();
        idle();
    }

    private static boolean prompted() {
        // The shadow keeps the last prompt shown, so tests call ShadowBiometricPrompt.reset()
        // before checking for a later prompt.
        return ShadowBiometricPrompt.getCurrentPrompt() != null;
    }

    private static void unlock() {
        // Completes the prompt that is showing; idle delivers the success callback on the main
        // looper so the cover can come down.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
    }

    @Test
    public void pageTurnsTheLockOnAndOffThroughThePlugin() throws Exception {
        ActivityController<MainActivity> app = start(null);
        MainActivity activity = app.get();
        JSONObject status = call(activity, "AppLock", "status", new JSONObject()).getJSONObject("data");
        assertTrue(status.getBoolean("available"));
        assertFalse(status.getBoolean("enabled"));

        assertTrue(call(activity, "AppLock", "enable", host("acme.tallyhouse.example")).getBoolean("success"));
        assertTrue(call(activity, "AppLock", "status", new JSONObject()).getJSONObject("data").getBoolean("enabled"));
        // Turning it on counts as an unlock: leaving and coming back at once asks nothing.
        leave(app);
        // The cover goes up as soon as the app is left, even right after enabling; only the prompt
        // on return is skipped.
        assertTrue(covered(activity));
        comeBack(app);
        assertFalse(covered(activity));
        assertFalse(prompted());

        call(activity, "AppLock", "enable", host("beta.tallyhouse.example"));
        call(activity, "AppLock", "disable", host("acme.tallyhouse.example"));
        // beta is still enabled, so removing acme leaves the lock on.
        assertTrue(AppLockPlugin.enabled(context));
        // Disabling never fails, and removing the last host turns the lock off.
        assertTrue(call(activity, "AppLock", "disable", new JSONObject()).getBoolean("success"));
        call(activity, "AppLock", "disable", host("beta.tallyhouse.example"));
        assertFalse(call(activity, "AppLock", "status", new JSONObject()).getJSONObject("data").getBoolean("enabled"));
    }

    @Test
    public void enableRefusesOtherHostsAndPhonesWithoutAScreenLock() throws Exception {
        MainActivity activity = start(null).get();
        // An empty host and a host that only begins with the workspace domain but ends elsewhere
        // are both refused with the same message.
        for (String host : new String[] {"", "tallyhouse.example.evil.test"}) {
            JSONObject answer = call(activity, "AppLock", "enable", host(host));
            assertFalse(answer.getBoolean("success"));
            assertEquals("Not a workspace", answer.getJSONObject("error").getString("message"));
        }
        // Once the device is no longer secure, enable gives a different message, nothing is stored
        // and status reports the lock as unavailable.
        screenLock(false);
        JSONObject answer = call(activity, "AppLock", "enable", host("acme.tallyhouse.example"));
        assertEquals("This phone has no screen lock", answer.getJSONObject("error").getString("message"));
        assertTrue(AppLockPlugin.hosts(context).isEmpty());
        JSONObject status = call(activity, "AppLock", "status", new JSONObject()).getJSONObject("data");
        assertFalse(status.getBoolean("available"));
    }

    @Test
    public void coldStartIsCoveredUntilTheOwnerUnlocks() {
        locked("acme.tallyhouse.example");
        MainActivity activity = start(null).get();
        // idle lets the prompt that the cover asks for be shown.
        idle();
        assertTrue(covered(activity));
        assertTrue(prompted());
        unlock();
        assertFalse(covered(activity));
    }

    @Test
    public void comingBackWithinTwoMinutesAsksNothingAndLaterAsksAgain() {
        locked("acme.tallyhouse.example");
        ActivityController<MainActivity> app = start(null);
        idle();
        unlock();
        // Clears the cold-start prompt so that prompted() below reflects only a new prompt.
        ShadowBiometricPrompt.reset();

        leave(app);
        // 110 s is inside the two-minute window, so returning shows no cover and no prompt.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(110));
        comeBack(app);
        assertFalse(covered(app.get()));
        assertFalse(prompted());

        leave(app);
        // 121 s is past the 120 s window, so the cover and a new prompt come back.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(121));
        comeBack(app);
        assertTrue(covered(app.get()));
        assertTrue(prompted());
    }

    @Test
    public void afterAnErrorTheCoverStaysAndItsButtonAsksAgain() {
        locked("acme.tallyhouse.example");
        MainActivity activity = start(null).get();
        idle();
        // A failed authentication leaves the cover up instead of unlocking.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "Cancelled");
        idle();
        assertTrue(covered(activity));

        ShadowBiometricPrompt.reset();
        // The cover's Unlock button starts a fresh prompt after an error.
        find(activity.getWindow().getDecorView(), "Unlock").performClick();
        idle();
        assertTrue(prompted());
        unlock();
        assertFalse(covered(activity));
    }

    @Test
    public void aPhoneThatLostItsScreenLockClearsTheLockInsteadOfLockingOut() {
        locked("acme.tallyhouse.example");
        // A host is locked but the phone has no screen lock, so no prompt could ever succeed; the
        // app turns the lock off instead of showing a cover that can't be removed.
        screenLock(false);
        MainActivity activity = start(null).get();
        idle();
        assertFalse(covered(activity));
        assertFalse(prompted());
        assertFalse(AppLockPlugin.enabled(context));
    }
}
