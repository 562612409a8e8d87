package com.torrerio.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts MainActivity as the launcher or a link does, and calls its plugins as a workspace page
 * does, through Capacitor's JavaScript interface. Fills the two pieces of the phone's WebView that
 * Robolectric lacks: an installed WebView package and a ServiceWorkerController.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.ServiceWorkers.class)
public abstract class AppTest {
    /**
     * Per test instance. The ids start at "1", so each answer can be matched to its call.
     */
    private int callbacks = 0;

    @Before
    public void installWebView() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        // Robolectric installs no WebView package, so one is set before each test.
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    static Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    static ActivityController<MainActivity> start(Intent intent) {
        // setup() takes the activity through create, start, post-create, resume and visible.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static WebView webView(MainActivity activity) {
        return activity.getBridge().getWebView();
    }

    static void idle() {
        // Runs everything due on the main looper, including plugin answers posted there.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends a page's plugin call and returns the answer that the page gets back. */
    JSONObject call(MainActivity activity, String plugin, String method, JSONObject options) throws Exception {
        return answer(activity, send(activity, plugin, method, options));
    }

    /** Sends a page's plugin call and returns its callback id. */
    String send(MainActivity activity, String plugin, String method, JSONObject options) throws Exception {
        String id = String.valueOf(++callbacks);
        JSONObject message = new JSONObject()
            .put("type", "message").put("callbackId", id).put("pluginId", plugin)
            .put("methodName", method).put("options", options);
        // This is the interface Capacitor registers on the WebView. It is called through
        // reflection, by name.
        Object bridge = shadowOf(webView(activity)).getJavascriptInterface("androidBridge");
        bridge.getClass().getMethod("postMessage", String.class).invoke(bridge, message.toString());
        return id;
    }

    /** Waits, running the main looper, for the answer to call {@code id}. */
    static JSONObject answer(MainActivity activity, String id) throws Exception {
        // 1000 tries of 10 ms each give up after about 10 s.
        for (int tries = 0; tries < 1000; tries++) {
            JSONObject result = answered(activity, id);
            if (result != null) {
                return result;
            }
            // Sleeping lets background threads post their answer before the next idle.
            Thread.sleep(10);
        }
        throw new AssertionError("No answer to call " + id);
    }

    /** The answer to call {@code id} once the main looper has run, or null while there is none. */
    static JSONObject answered(MainActivity activity, String id) throws Exception {
        idle();
        // Only the last evaluated script is read, so a later script hides an earlier answer.
        String script = shadowOf(webView(activity)).getLastEvaluatedJavascript();
        if (script != null && script.startsWith("window.Capacitor.fromNative(")) {
            // "window.Capacitor.fromNative(" is 28 characters. Dropping them and the final ")"
            // leaves the answer's JSON.
            JSONObject result = new JSONObject(script.substring(28, script.length() - 1));
            if (id.equals(result.getString("callbackId"))) {
                return result;
            }
        }
        return null;
    }

    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // This controller gives null settings and ignores the client.
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }
}
