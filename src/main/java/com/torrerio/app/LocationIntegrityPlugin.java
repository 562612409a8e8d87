/*
 * Answers web requests for one current device position and reports whether it came from a mock
 * provider. A call first checks the location permission; if it is missing, Capacitor asks the user
 * and calls back into afterPermission, which either continues or rejects. read() asks the fused
 * location client for a single high-accuracy fix and converts it to a plain object with
 * describe(). Failures are rejected with the code "denied" or "unavailable".
 */
package com.torrerio.app;

import android.Manifest;
import android.location.Location;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.CancellationTokenSource;

import org.json.JSONObject;

@CapacitorPlugin(
    name = "LocationIntegrity",
    permissions = {
        @Permission(
            alias = "location",
            strings = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            }
        )
    }
)
public class LocationIntegrityPlugin extends Plugin {
    @PluginMethod
    public void getCurrentPosition(PluginCall call) {
        if (getPermissionState("location") != PermissionState.GRANTED) {
            // Capacitor invokes the method named here with the same call once the user has
            // answered.
            requestPermissionForAlias("location", call, "afterPermission");
            return;
        }
        read(call);
    }

    @PermissionCallback
    private void afterPermission(PluginCall call) {
        if (getPermissionState("location") == PermissionState.GRANTED) {
            read(call);
        } else {
            call.reject("Location permission denied", "denied");
        }
    }

    private void read(PluginCall call) {
        FusedLocationProviderClient client =
            LocationServices.getFusedLocationProviderClient(getContext());
        // Defaults to 10 seconds when the caller gives no timeout.
        long timeoutMillis = call.getInt("timeout", 10_000);

        // The duration is at least one second, so a timeout of 300 becomes 1000 ms; a cached fix
        // up to 60 seconds old may be returned instead of a fresh one.
        CurrentLocationRequest request = new CurrentLocationRequest.Builder()
            .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
            .setDurationMillis(Math.max(1000, timeoutMillis))
            .setMaxUpdateAgeMillis(60_000)
            .build();
        CancellationTokenSource cancellation = new CancellationTokenSource();

        // A SecurityException covers permission being revoked between the check and the request.
        try {
            client
                .getCurrentLocation(request, cancellation.getToken())
                .addOnSuccessListener(location -> {
                    // The task can succeed with no location when no fix arrives in time.
                    if (location == null) {
                        call.reject("No location available", "unavailable");
                        return;
                    }
                    call.resolve(describe(location));
                })
                .addOnFailureListener(error -> call.reject(error.getMessage(), "unavailable"));
        } catch (SecurityException error) {
            call.reject("Location permission denied", "denied");
        }
    }

    private static JSObject describe(Location location) {
        JSObject result = new JSObject();
        result.put("latitude", location.getLatitude());
        result.put("longitude", location.getLongitude());
        // Accuracy is sent as null when the fix has none, rather than as zero.
        result.put("accuracy", location.hasAccuracy() ? Float.valueOf(location.getAccuracy()) : JSONObject.NULL);
        // Milliseconds since the Unix epoch.
        result.put("time", location.getTime());
        result.put(
            "isMock",
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? location.isMock()
                : location.isFromMockProvider()
        );
        return result;
    }
}
