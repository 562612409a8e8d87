/*
 * Tests the OutboxSync plugin and the background flush it schedules through WorkManager.
 * WorkManager runs on a single-thread executor with test constraints. The SyncPages shadow records
 * each WebView URL that has registered a TorreRioSync interface. runFlush meets the network
 * constraint, then answers each recorded sync page by calling its done method with the JSON a
 * workspace would send. Tests then check the pending counts the plugin stores per host, the state
 * of the unique work and the notification the flush posts.
 */
package com.torrerio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.webkit.WebView;

import androidx.work.Configuration;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Config(shadows = {AppTest.ServiceWorkers.class, OutboxTest.SyncPages.class})
public class OutboxTest extends AppTest {
    private final Context context = RuntimeEnvironment.getApplication();
    // A single thread runs work in order, which lets runFlush wait for the flush's remaining work
    // by queueing an empty task.
    private final ExecutorService workers = Executors.newSingleThreadExecutor();

    @Before
    public void runWorkOffTheMainThreadInTheBackground() {
        // PRESERVE_EXECUTORS keeps the given executor, so the flush runs on a worker thread while
        // the test drives the main looper.
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
            new Configuration.Builder().setExecutor(workers).build(),
            WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS);
        // The map is static and outlives each test, so it is emptied first.
        SyncPages.loaded.clear();
        // inForeground is a static flag; resetting it stops an activity from an earlier test from
        // hiding this test's notifications.
        MainActivity.inForeground = false;
    }

    /** Records the sync pages that load, with the interface that each registered. */
    @Implements(WebView.class)
    public static class SyncPages extends ShadowWebView {
        /**
         * A concurrent map, because loadUrl fills it and runFlush removes entries while the flush
         * runs on the worker thread.
         */
        static final Map<String, Object> loaded = new ConcurrentHashMap<>();

        @Implementation
        protected void loadUrl(String url) {
            super.loadUrl(url);
            // This is read after super.loadUrl; only pages that registered the sync interface
            // before loading are recorded.
            Object sync = getJavascriptInterface("TorreRioSync");
            if (sync != null) {
                loaded.put(url, sync);
            }
        }
    }

    private List<WorkInfo> work() throws Exception {
        return WorkManager.getInstance(context).getWorkInfosForUniqueWork(OutboxSyncPlugin.WORK).get();
    }

    private WorkInfo flush() throws Exception {
        return work().get(0);
    }

    /** Meets the flush's network constraint, and answers each sync page as the workspace would. */
    private WorkInfo runFlush(Map<String, String> pages) throws Exception {
        // Meeting the network constraint lets the enqueued flush start.
        WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(flush().getId());
        for (int tries = 0; tries < 1000; tries++) {
            idle();
            for (Map.Entry<String, String> page : pages.entrySet()) {
                // Removing the entry means each page is answered once, even though the loop runs
                // many times. The key is the workspace's /app/sync/ URL.
                Object sync = SyncPages.loaded.remove("https://" + page.getKey() + "/app/sync/");
                if (sync != null) {
                    // The interface's class is not known here, so done is called through
                    // reflection.
                    sync.getClass().getMethod("done", String.class).invoke(sync, page.getValue());
                }
            }
            WorkInfo info = flush();
            // The flush has ended once it is finished, or once it has been put back in the queue
            // after at least one run (a retry).
            if (info.getState().isFinished() || info.getState() == WorkInfo.State.ENQUEUED && info.getRunAttemptCount() > 0) {
                // The flush cancels its own unique work once nothing is left, before it reports.
                workers.submit(() -> { }).get();
                return info;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("The flush did not end");
    }

    private Notification notification() {
        List<Notification> all = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
        // The first posted notification, or null when none was posted.
        return all.isEmpty() ? null : all.get(0);
    }

    private static String text(Notification notification) {
        // Title and text are joined with " / " to match the expected strings.
        return notification.extras.getString(Notification.EXTRA_TITLE) + " / "
            + notification.extras.getString(Notification.EXTRA_TEXT);
    }

    private static JSONObject pending(String host, int count) throws Exception {
        return new JSONObject().put("host", host).put("count", count);
    }

    @Test
    public void pageSchedulesOneFlushThatWaitsForANetworkAndCancelsItWhenNothingIsLeft() throws Exception {
        MainActivity activity = start(null).get();
        JSONObject answer = call(activity, "OutboxSync", "setPending", pending("acme.torrerio.com", 3));
        assertTrue(answer.getJSONObject("data").getBoolean("scheduled"));
        call(activity, "OutboxSync", "setPending", pending("beta.torrerio.com", 1));
        // Two hosts are pending but there is one unique work entry, waiting for a connected
        // network.
        List<WorkInfo> work = work();
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
        assertEquals(NetworkType.CONNECTED, work.get(0).getConstraints().getRequiredNetworkType());

        // A count of 0 clears acme, but beta still has 1, so the work stays scheduled. Then -1
        // clears beta, nothing is left, and the work is cancelled.
        answer = call(activity, "OutboxSync", "setPending", pending("acme.torrerio.com", 0));
        assertTrue(answer.getJSONObject("data").getBoolean("scheduled"));
        answer = call(activity, "OutboxSync", "setPending", pending("beta.torrerio.com", -1));
        assertFalse(answer.getJSONObject("data").getBoolean("scheduled"));
        assertEquals(WorkInfo.State.CANCELLED, flush().getState());
        assertEquals(0, OutboxSyncPlugin.pending(context).length());
    }

    @Test
    public void pageCanNotScheduleForAHostOutsideTheDomain() throws Exception {
        MainActivity activity = start(null).get();
        // Both a host that continues past the domain and one hiding a path before it are refused,
        // and nothing is stored.
        JSONObject answer = call(activity, "OutboxSync", "setPending", pending("acme.torrerio.com.evil.test", 3));
        assertEquals("Not a TorreRio workspace", answer.getJSONObject("error").getString("message"));
        answer = call(activity, "OutboxSync", "setPending", pending("evil.test/x.torrerio.com", 3));
        assertEquals("Not a TorreRio workspace", answer.getJSONObject("error").getString("message"));
        assertEquals(0, OutboxSyncPlugin.pending(context).length());
    }

    @Test
    public void flushSendsEachWorkspaceAndReportsRejections() throws Exception {
        // record stores counts directly, as a page's setPending would, without starting an
        // activity.
        OutboxSyncPlugin.record(context, "acme.torrerio.com", 3);
        OutboxSyncPlugin.record(context, "beta.torrerio.com", 2);
        runFlush(Map.of(
            "acme.torrerio.com", "{\"sent\":3,\"pending\":0}",
            "beta.torrerio.com", "{\"sent\":1,\"rejected\":1,\"pending\":0}"));
        assertEquals(0, OutboxSyncPlugin.pending(context).length());
        Notification notification = notification();
        // beta rejected 1; the others are acme's 3 plus beta's 1, giving 4. The notification opens
        // acme's workspace root.
        assertEquals("1 saved record was not accepted / Open TorreRio to see why. 4 others were sent.", text(notification));
        assertEquals("https://acme.torrerio.com/",
            shadowOf(notification.contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void signedOutWorkspacesAreClearedAndAskForSignInFirst() throws Exception {
        OutboxSyncPlugin.record(context, "acme.torrerio.com", 1);
        OutboxSyncPlugin.record(context, "beta.torrerio.com", 2);
        // beta is signed out with 2 pending. The flush still finishes and clears both hosts, and
        // the sign-in message counts beta's 2 instead of acme's rejection.
        WorkInfo info = runFlush(Map.of(
            "acme.torrerio.com", "{\"sent\":1,\"rejected\":1,\"pending\":0}",
            "beta.torrerio.com", "{\"signedOut\":true,\"pending\":2}"));
        assertTrue(info.getState().isFinished());
        assertEquals(0, OutboxSyncPlugin.pending(context).length());
        assertEquals("Sign in to send your saved work / 2 things you recorded offline are waiting.",
            text(notification()));
    }

    @Test
    public void retriesWhileItemsRemainAndDropsHostsOutsideTheDomain() throws Exception {
        OutboxSyncPlugin.record(context, "acme.torrerio.com", 3);
        // The two hosts outside the domain get no sync page and are dropped from the pending set.
        OutboxSyncPlugin.record(context, "torrerio.com.evil.test", 4);
        OutboxSyncPlugin.record(context, "evil.test#.torrerio.com", 4);
        // acme sent 1 of 3 and 2 remain, so the work is re-enqueued for a retry and the
        // notification counts the 1 sent.
        WorkInfo info = runFlush(Map.of("acme.torrerio.com", "{\"sent\":1,\"pending\":2}"));
        assertEquals(WorkInfo.State.ENQUEUED, info.getState());
        assertEquals("{\"acme.torrerio.com\":2}", OutboxSyncPlugin.pending(context).toString());
        assertEquals("Your saved work was sent / 1 thing you recorded offline is now in TorreRio.",
            text(notification()));
    }

    @Test
    public void retriesAWorkspaceWhosePageGaveNoAnswer() throws Exception {
        OutboxSyncPlugin.record(context, "beta.torrerio.com", 2);
        // A reply that isn't valid JSON leaves beta's count unchanged, queues a retry and posts no
        // notification.
        WorkInfo info = runFlush(Map.of("beta.torrerio.com", "not an answer"));
        assertEquals(WorkInfo.State.ENQUEUED, info.getState());
        assertEquals("{\"beta.torrerio.com\":2}", OutboxSyncPlugin.pending(context).toString());
        assertNull(notification());
    }

    @Test
    public void noNotificationWhileTheAppIsInFront() throws Exception {
        // With an activity started, the flush still sends, but no notification is posted.
        start(null);
        OutboxSyncPlugin.record(context, "acme.torrerio.com", 3);
        runFlush(Map.of("acme.torrerio.com", "{\"sent\":3,\"pending\":0}"));
        assertEquals(0, OutboxSyncPlugin.pending(context).length());
        assertNull(notification());
    }
}
