package com.torrerio.app;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.app.NotificationCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

// Background work that sends each workspace's offline outbox and retries while anything is left.
public class OutboxFlushWorker extends Worker {
  // How long one workspace's sync page may take to report its result.
  private static final long PER_WORKSPACE_SECONDS = 110;

  public OutboxFlushWorker(Context context, WorkerParameters params) {
    super(context, params);
  }

  @Override
  public Result doWork() {
    // A damaged store reads as an empty map, so the worker then finishes with success and nothing
    // to send.
    JSONObject pending = OutboxSyncPlugin.pending(getApplicationContext());
    List<String> hosts = new ArrayList<>();
    for (Iterator<String> keys = pending.keys(); keys.hasNext(); ) hosts.add(keys.next());
    if (hosts.isEmpty()) return Result.success();

    String firstHost = null;
    int sent = 0;
    int rejected = 0;
    int needsSignIn = 0;
    boolean retry = false;
    for (String host : hosts) {
      // Do not ever point offline sync at an arbitrary web address if old stored data is damaged.
      if (!host.matches(OutboxSyncPlugin.WORKSPACE_HOST)) {
        OutboxSyncPlugin.record(getApplicationContext(), host, 0);
        continue;
      }
      // This blocks the worker thread for up to PER_WORKSPACE_SECONDS per workspace, so three
      // workspaces may take up to 330 seconds.
      JSONObject result = flush(host);
      // Nothing is recorded here, so the stored count stays and the host is tried again on the
      // next run.
      if (result == null) {
        // The page did not answer before the bounded signal window ran out, or failed to load.
        retry = true;
        continue;
      }
      // A negative "pending" is kept out of the sign-in total, so it can never reduce the count of
      // waiting items.
      int waiting = Math.max(0, result.optInt("pending", 0));
      sent += result.optInt("sent", 0);
      rejected += result.optInt("rejected", 0);
      // Items waiting for sign-in are cleared from the store, so they are not retried on their own
      // and no retry is requested for them.
      if (result.optBoolean("signedOut") || result.optBoolean("wrongUser")) {
        needsSignIn += waiting;
        if (firstHost == null) firstHost = host;
        OutboxSyncPlugin.record(getApplicationContext(), host, 0);
        continue;
      }
      // A negative "pending" means the page could not tell how much is left, so the stored count
      // is kept as it was and the run is retried.
      if (result.optInt("pending", 0) < 0) {
        retry = true;
        continue;
      }
      retry = retry || waiting > 0;
      // The totals are summed over all hosts so far, so this picks the first host reached once any
      // item has been sent or rejected.
      if ((sent > 0 || rejected > 0) && firstHost == null) firstHost = host;
      OutboxSyncPlugin.record(getApplicationContext(), host, waiting);
    }
    notifyOutcome(sent, rejected, needsSignIn, firstHost);
    // Items recorded during this run are not in its snapshot, and KEEP gave them no run of their
    // own, so they ask for a retry too.
    return retry || OutboxSyncPlugin.total(getApplicationContext()) > 0 ? Result.retry() : Result.success();
  }

  // Loads the workspace's sync page in a hidden WebView and waits for it to report its result
  // as JSON.
  private JSONObject flush(String host) {
    // The bridge call, a failed setup or the timeout in await releases this wait, whichever comes
    // first.
    CountDownLatch done = new CountDownLatch(1);
    AtomicReference<String> result = new AtomicReference<>();
    AtomicReference<WebView> viewRef = new AtomicReference<>();
    Handler main = new Handler(Looper.getMainLooper());
    // A WebView must be created and used on the main thread, and this worker runs on a background
    // thread.
    main.post(() -> {
      try {
        WebView view = new WebView(getApplicationContext());
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUserAgentString(settings.getUserAgentString() + " TorreRioApp/1.1 TorreRioSync");
        // This is a hidden sync page, not a browser: block any navigation away from it.
        view.setWebViewClient(new WebViewClient() {
          @Override public boolean shouldOverrideUrlLoading(WebView nextView, WebResourceRequest request) {
            return true;
          }
        });
        // The page reports its result through this bridge.
        view.addJavascriptInterface(new Object() {
          @JavascriptInterface
          public void done(String value) { result.set(value); done.countDown(); }
        }, "TorreRioSync");
        viewRef.set(view);
        view.loadUrl("https://" + host + "/app/sync/");
      } catch (Exception e) { done.countDown(); }
    });
    try { done.await(PER_WORKSPACE_SECONDS, TimeUnit.SECONDS); }
    catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    // Teardown runs even after a timeout, so a page that never reports does not keep running.
    main.post(() -> { WebView view = viewRef.get(); if (view != null) { view.stopLoading(); view.destroy(); } });
    String value = result.get();
    if (value == null) return null;
    // A reply that is not valid JSON is handled the same as no reply.
    try { return new JSONObject(value); } catch (Exception e) { return null; }
  }

  private void notifyOutcome(int sent, int rejected, int needsSignIn, String hostToOpen) {
    // Only notify while the app is in the background.
    if (MainActivity.inForeground) return;
    String title;
    String text;
    // The checks run in order of urgency: sign-in comes first, then rejections, then sent items.
    if (needsSignIn > 0) {
      title = "Sign in to send your saved work";
      text = needsSignIn == 1
          ? "1 thing you recorded offline is waiting."
          : needsSignIn + " things you recorded offline are waiting.";
    } else if (rejected > 0) {
      title = rejected == 1 ? "1 saved record was not accepted" : rejected + " saved records were not accepted";
      text = "Open TorreRio to see why" + (sent > 0 ? ". " + sent + " others were sent." : ".");
    } else if (sent > 0) {
      title = "Your saved work was sent";
      text = sent == 1
          ? "1 thing you recorded offline is now in TorreRio."
          : sent + " things you recorded offline are now in TorreRio.";
    } else {
      return;
    }
    Context context = getApplicationContext();
    Intent open = new Intent(context, MainActivity.class);
    // A Worker only knows the hostname, so open the workspace root.
    if (hostToOpen != null) open.setData(Uri.parse("https://" + hostToOpen + "/"));
    open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // FLAG_UPDATE_CURRENT puts the latest host in any earlier pending intent that used the same
    // request code.
    PendingIntent pending = PendingIntent.getActivity(context, 1, open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    NotificationCompat.Builder notification = new NotificationCompat.Builder(context, "torrerio")
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle(title)
        .setContentText(text)
        .setAutoCancel(true)
        .setContentIntent(pending);
    NotificationManager manager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager == null) return;
    // A fixed id means each new outcome replaces the previous notification instead of adding
    // another one.
    try { manager.notify(7301, notification.build()); }
    catch (SecurityException ignored) { /* Notification permission may have been denied. */ }
  }
}
