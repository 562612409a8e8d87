/*
 * Keeps a per-host count of offline outbox items as a JSON object in shared preferences, and keeps
 * one network-bound WorkManager flush queued while the summed count is above zero. The web layer
 * reports counts through setPending, which accepts only workspace hostnames; the flush worker
 * reads the map with pending and total and writes it back with record. Every record call
 * reschedules, so the queue follows the stored map. The static synchronized methods record and
 * pending share the class lock, so map updates do not interleave.
 */
package com.torrerio.app;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

@CapacitorPlugin(name = "OutboxSync")
public class OutboxSyncPlugin extends Plugin {
  static final String PREFS = "torrerio-outbox";
  static final String KEY = "pending";
  static final String WORK = "torrerio-outbox";
  // Only a bare hostname under the workspace domain, so no path or other URL part can change the
  // page that the worker loads.
  static final String WORKSPACE_HOST = "[A-Za-z0-9.-]+\\.torrerio\\.com";

  @PluginMethod
  public void setPending(PluginCall call) {
    String host = call.getString("host", "");
    int count = call.getInt("count", 0);
    // An empty or missing host fails the pattern and is rejected.
    if (host == null || !host.matches(WORKSPACE_HOST)) {
      call.reject("Not a TorreRio workspace");
      return;
    }
    record(getContext(), host, count);
    // True if any host still has items, not only this one: host a set to 0 while host b holds 3
    // gives true.
    call.resolve(new JSObject().put("scheduled", total(getContext()) > 0));
  }

  static synchronized void record(Context context, String host, int count) {
    SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    try {
      JSONObject map = new JSONObject(preferences.getString(KEY, "{}"));
      // A count of zero or less drops the host, e.g. {"a.torrerio.com":2} with count 0 becomes {}.
      if (count > 0) map.put(host, count); else map.remove(host);
      preferences.edit().putString(KEY, map.toString()).apply();
    } catch (Exception ignored) {
      // Unreadable stored data is reset to an empty map, which drops every host's count.
      preferences.edit().putString(KEY, "{}").apply();
    }
    schedule(context);
  }

  static synchronized JSONObject pending(Context context) {
    try {
      return new JSONObject(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "{}"));
    } catch (Exception ignored) { return new JSONObject(); }
  }

  static int total(Context context) {
    JSONObject map = pending(context);
    int sum = 0;
    // Non-numeric values count as 0; two hosts holding 2 and 3 sum to 5.
    for (Iterator<String> keys = map.keys(); keys.hasNext(); ) sum += map.optInt(keys.next(), 0);
    return sum;
  }

  static void schedule(Context context) {
    WorkManager manager = WorkManager.getInstance(context);
    if (total(context) <= 0) {
      manager.cancelUniqueWork(WORK);
      return;
    }
    // Only one flush is queued at a time, and it waits for a network connection.
    Constraints constraints = new Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED).build();
    OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(OutboxFlushWorker.class)
        .setConstraints(constraints)
        // Retries back off exponentially, starting at thirty seconds.
        .setBackoffCriteria(
            BackoffPolicy.EXPONENTIAL,
            30,
            TimeUnit.SECONDS)
        .build();
    // KEEP leaves an already queued or running flush in place and drops this request.
    manager.enqueueUniqueWork(WORK, ExistingWorkPolicy.KEEP, request);
  }
}
