// Stand-in for Google Play services' fused location provider, a service of the phone that can't be
// had here. It does the same work on Android's own LocationManager: the newest last fix no older
// than the request's max age, else a fresh fix within the request's duration, else a null result.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;
import androidx.core.os.CancellationSignal;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FusedLocationProviderClient {
    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    public Task<Location> getCurrentLocation(CurrentLocationRequest request, CancellationToken token) {
        // Cancelling the token cancels the task.
        TaskCompletionSource<Location> result = new TaskCompletionSource<>(token);
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            Location last = manager.getLastKnownLocation(provider);
            if (last != null && (newest == null || last.getElapsedRealtimeNanos() > newest.getElapsedRealtimeNanos())) {
                newest = last;
            }
        }
        long ageMillis = newest == null ? Long.MAX_VALUE
            : (SystemClock.elapsedRealtimeNanos() - newest.getElapsedRealtimeNanos()) / 1_000_000;
        if (ageMillis <= request.maxUpdateAgeMillis) {
            result.trySetResult(newest);
            return result.getTask();
        }
        CancellationSignal signal = new CancellationSignal();
        token.onCanceledRequested(signal::cancel);
        Handler main = new Handler(Looper.getMainLooper());
        Runnable timeout = () -> {
            signal.cancel();
            result.trySetResult(null);
        };
        main.postDelayed(timeout, request.durationMillis);
        // Only high accuracy uses GPS. Every other priority uses the network provider, unlike the
        // library, which fuses sources.
        String provider = request.priority == Priority.PRIORITY_HIGH_ACCURACY
            ? LocationManager.GPS_PROVIDER
            : LocationManager.NETWORK_PROVIDER;
        LocationManagerCompat.getCurrentLocation(manager, provider, signal,
            ContextCompat.getMainExecutor(context), location -> {
                main.removeCallbacks(timeout);
                result.trySetResult(location);
            });
        return result.getTask();
    }
}
