/*
 * Checks how MainActivity starts and handles links. A launcher start registers the three plugins
 * and the "torrerio" notification channel, and WorkManager is available. An https workspace link
 * loads in the WebView both when it starts the activity and when it reaches a running activity as
 * a new intent. Links using http, or on hosts outside the domain, are not loaded.
 */
package com.torrerio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.work.WorkManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class MainActivityTest extends AppTest {
    @Test
    public void startsTheBridgeWithThePluginsAndOpensWorkspaceLinks() {
        Context app = RuntimeEnvironment.getApplication();
        // A phone starts the manifest's providers with the app; Robolectric only when one is asked for.
        app.getContentResolver().acquireContentProviderClient("com.torrerio.app.androidx-startup").close();
        // The launcher intent comes from the package manager, so this also checks that the
        // manifest declares a launcher entry for the package.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage("com.torrerio.app");
        MainActivity activity = start(launcher).get();
        for (String plugin : new String[] {"AppLock", "LocationIntegrity", "OutboxSync"}) {
            assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
        }
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel("torrerio"));
        // WorkManager was started by the manifest's start-up initializer.
        assertNotNull(WorkManager.getInstance(activity));

        String workspace = "https://acme.tallyhouse.example/app/";
        // The manifest's intent filter must route a workspace https link to MainActivity.
        assertEquals(MainActivity.class.getName(),
            app.getPackageManager().resolveActivity(link(workspace), 0).activityInfo.name);
        MainActivity linked = start(link(workspace)).get();
        // idle lets the URL load that the activity posts to the main looper.
        idle();
        assertEquals(workspace, shadowOf(webView(linked)).getLastLoadedUrl());

        ActivityController<MainActivity> later = start(launcher);
        // newIntent delivers the link to the activity that is already running.
        later.newIntent(link("https://beta.tallyhouse.example/app/"));
        idle();
        assertEquals("https://beta.tallyhouse.example/app/", shadowOf(webView(later.get())).getLastLoadedUrl());
    }

    @Test
    public void leavesLinksOfOtherHostsAndOfHttpOut() {
        for (String url : new String[] {"http://acme.tallyhouse.example/", "https://tallyhouse.example.evil.test/"}) {
            MainActivity activity = start(link(url)).get();
            idle();
            // The WebView may still load its usual page; the check is only that the link itself
            // was not loaded.
            assertNotEquals(url, shadowOf(webView(activity)).getLastLoadedUrl());
        }
    }
}
