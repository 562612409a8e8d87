/*
 * Stores the set of workspace hosts that are locked in a private preferences file and tells the
 * web layer whether locking is possible and turned on. The lock counts as on whenever at least one
 * host is stored, and MainActivity reads the same static helpers at start and stop to decide
 * whether to cover the screen. Turning the lock on for the first time notifies MainActivity so the
 * current session opens unlocked.
 */
package com.torrerio.app;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.biometric.BiometricManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.HashSet;
import java.util.Set;

/**
 * Holds a workspace behind the screen lock.
 */
@CapacitorPlugin(name = "AppLock")
public class AppLockPlugin extends Plugin {

    static final String PREFS = "torrerio-lock";
    static final String HOSTS = "hosts";
    /**
     * Strong or weak biometrics, or the device PIN, pattern or password, are each accepted, both
     * for the availability check and for the prompt.
     */
    static final int AUTHENTICATORS = BiometricManager.Authenticators.BIOMETRIC_STRONG
        | BiometricManager.Authenticators.BIOMETRIC_WEAK
        | BiometricManager.Authenticators.DEVICE_CREDENTIAL;

    /**
     * True when the combined authenticators can be used; otherwise true only if the keyguard
     * reports a secure lock screen.
     */
    static boolean available(Context context) {
        if (BiometricManager.from(context).canAuthenticate(AUTHENTICATORS) == BiometricManager.BIOMETRIC_SUCCESS) {
            return true;
        }
        // Otherwise fall back to whether the phone has a secure lock screen.
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return km != null && km.isDeviceSecure();
    }

    /**
     * The set returned by getStringSet must not be modified, so a copy is returned and change()
     * edits that copy.
     */
    static Set<String> hosts(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return new HashSet<>(prefs.getStringSet(HOSTS, new HashSet<String>()));
    }

    static boolean enabled(Context context) {
        return !hosts(context).isEmpty();
    }

    static void clear(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(HOSTS).apply();
    }

    /**
     * Adding a host already present or removing one that is absent leaves the stored set as it
     * was.
     */
    private void change(String host, boolean lock) {
        Set<String> hosts = hosts(getContext());
        if (lock) {
            hosts.add(host);
        } else {
            hosts.remove(host);
        }
        getContext()
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putStringSet(HOSTS, hosts)
            .apply();
    }

    @PluginMethod
    public void status(PluginCall call) {
        JSObject result = new JSObject();
        result.put("available", available(getContext()));
        result.put("enabled", enabled(getContext()));
        call.resolve(result);
    }

    @PluginMethod
    public void enable(PluginCall call) {
        String host = call.getString("host", "");
        // Only subdomains pass this case-sensitive check: "shop.tallyhouse.example" is accepted,
        // but the bare "tallyhouse.example" is rejected.
        if (host.isEmpty() || !host.endsWith(".tallyhouse.example")) {
            call.reject("Not a workspace");
            return;
        }
        if (!available(getContext())) {
            call.reject("This phone has no screen lock");
            return;
        }
        // Turning the lock on for the first time counts as an unlock.
        boolean wasEnabled = enabled(getContext());
        change(host, true);
        if (!wasEnabled && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).markUnlocked();
        }
        call.resolve();
    }

    @PluginMethod
    public void disable(PluginCall call) {
        // An empty host resolves without changing anything, and the lock stays on while any other
        // host remains stored.
        String host = call.getString("host", "");
        if (!host.isEmpty()) {
            change(host, false);
        }
        call.resolve();
    }
}
