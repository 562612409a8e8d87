/*
 * Hosts the Capacitor web view and puts a full-screen lock cover over it when the workspace lock
 * is on. onStop shows the cover and starts a grace period if the session was unlocked; onStart
 * then hides it again within the grace period or asks for biometrics or the device credential once
 * it has run out. unlockedUntil holds Long.MAX_VALUE while unlocked and in the foreground, a
 * deadline after leaving, or a past value once locked. onCreate also registers the app's plugins,
 * creates the notification channel, injects a start-up script into workspace pages and opens
 * workspace links from intents.
 */
package com.torrerio.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

    // How long an unlock stays valid before a backgrounded workspace locks again.
    private static final long GRACE_MS = 2 * 60 * 1000;

    /**
     * Volatile so a write here is visible to threads other than the UI thread.
     */
    static volatile boolean inForeground = false;

    /**
     * Zero starts the activity locked: the first onStart with the lock on finds the time past this
     * value and prompts.
     */
    private long unlockedUntil = 0;
    private boolean prompting = false;
    private View cover;

    @Override
    public void onResume() {
        super.onResume();
        inForeground = true;
    }

    @Override
    public void onPause() {
        inForeground = false;
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        lockIfNeeded();
    }

    @Override
    public void onStop() {
        // While a prompt is open, the timer and cover are left untouched.
        if (AppLockPlugin.enabled(this) && !prompting) {
            // An unlocked session stays open for the grace period after leaving the app.
            if (SystemClock.elapsedRealtime() < unlockedUntil) {
                unlockedUntil = SystemClock.elapsedRealtime() + GRACE_MS;
            }
            // The cover goes up on every stop, and lockIfNeeded hides it again on return if the
            // grace period still holds.
            showCover();
        }
        super.onStop();
    }

    // Called by the plugin when the lock is first turned on.
    void markUnlocked() {
        // Posted to the UI thread so the field and the cover view are changed there.
        runOnUiThread(() -> {
            unlockedUntil = Long.MAX_VALUE;
            hideCover();
        });
    }

    private void lockIfNeeded() {
        if (!AppLockPlugin.enabled(this)) {
            hideCover();
            return;
        }
        // If the device lost its secure lock, the stored hosts are cleared, which turns the lock
        // off for good rather than leaving the workspace stuck behind a prompt it cannot show.
        if (!AppLockPlugin.available(this)) {
            AppLockPlugin.clear(this);
            hideCover();
            return;
        }
        if (unlockedUntil != Long.MAX_VALUE && SystemClock.elapsedRealtime() >= unlockedUntil) {
            showCover();
            prompt();
        } else {
            // Within grace, the session returns to the open-ended unlocked state so the next stop
            // starts a fresh two-minute period.
            unlockedUntil = Long.MAX_VALUE;
            hideCover();
        }
    }

    private void prompt() {
        // Stops a second prompt when the Unlock button is tapped while one is already showing.
        if (prompting) {
            return;
        }
        prompting = true;
        BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
            .setTitle("Unlock Tallyhouse")
            .setSubtitle("Use your fingerprint or your phone's PIN")
            .setAllowedAuthenticators(AppLockPlugin.AUTHENTICATORS)
            .build();
        BiometricPrompt prompt = new BiometricPrompt(
            this,
            ContextCompat.getMainExecutor(this),
            new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    prompting = false;
                    unlockedUntil = Long.MAX_VALUE;
                    hideCover();
                }

                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    prompting = false;
                }
            }
        );
        try {
            prompt.authenticate(info);
        } catch (Exception error) {
            prompting = false;
            Log.w("Tallyhouse", "Could not ask to unlock", error);
        }
    }

    private void showCover() {
        // The cover takes every touch until the owner unlocks.
        if (cover == null) {
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.CENTER);
            layout.setBackgroundColor(Color.parseColor("#F6F2E9"));
            // Clickable and focusable so touches and focus stop here instead of reaching the web
            // view below.
            layout.setClickable(true);
            layout.setFocusable(true);
            // 24 dp in pixels, for example 48 on a screen with density 2.0.
            int padding = (int) (24 * getResources().getDisplayMetrics().density);
            layout.setPadding(padding, padding, padding, padding);

            TextView title = new TextView(this);
            title.setText("Tallyhouse is locked");
            title.setTextSize(20);
            title.setTextColor(Color.parseColor("#17242F"));
            title.setGravity(Gravity.CENTER);
            layout.addView(title);

            TextView note = new TextView(this);
            note.setText("You stay signed in on this phone. Unlock with your fingerprint or your phone's PIN.");
            note.setTextSize(14);
            note.setTextColor(Color.parseColor("#4A5560"));
            note.setGravity(Gravity.CENTER);
            note.setPadding(0, padding / 2, 0, padding);
            layout.addView(note);

            Button button = new Button(this);
            button.setText("Unlock");
            button.setOnClickListener(view -> prompt());
            layout.addView(button);

            addContentView(layout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ));
            cover = layout;
        }
        cover.setVisibility(View.VISIBLE);
        // Keeps the cover above any views added to the content after it.
        cover.bringToFront();
    }

    private void hideCover() {
        if (cover != null) {
            cover.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The app's own plugins are registered before the bridge is created.
        registerPlugin(LocationIntegrityPlugin.class);
        registerPlugin(OutboxSyncPlugin.class);
        registerPlugin(AppLockPlugin.class);
        super.onCreate(savedInstanceState);
        createNotificationChannel();
        bridgeTheWorkspaces();
        openLink(getIntent());
    }

    // Links arriving while the app is running open in the same web view.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openLink(intent);
    }

    // Opens workspace links inside the app's web view.
    private void openLink(Intent intent) {
        // Links that arrive before the bridge exists are ignored.
        if (intent == null || getBridge() == null) {
            return;
        }
        Uri uri = intent.getData();
        if (uri == null || !"https".equals(uri.getScheme())) {
            return;
        }
        String host = uri.getHost();
        // Lowercased first, so "Shop.Tallyhouse.Example" matches; non-https links and other hosts
        // are dropped.
        if (host == null || !host.toLowerCase().endsWith(".tallyhouse.example")) {
            return;
        }
        String url = uri.toString();
        // Posted to the web view's thread, which loadUrl requires.
        getBridge().getWebView().post(() -> getBridge().getWebView().loadUrl(url));
    }

    // Injects the workspace bridge into every workspace page before any script runs.
    private void bridgeTheWorkspaces() {
        Bridge bridge = getBridge();
        // Without document-start script support, pages load without the injected script.
        if (bridge == null || !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            return;
        }
        try {
            // Reflection reaches Bridge's non-public script injector so the same Capacitor script
            // can also run on workspace pages.
            Method getJSInjector = Bridge.class.getDeclaredMethod("getJSInjector");
            getJSInjector.setAccessible(true);
            Object jsInjector = getJSInjector.invoke(bridge);
            if (jsInjector == null) {
                return;
            }
            Method getScriptString = jsInjector.getClass().getDeclaredMethod("getScriptString");
            getScriptString.setAccessible(true);
            Set<String> origins = new HashSet<>();
            origins.add("https://tallyhouse.example");
            // Covers the bare domain and any subdomain, over https only.
            origins.add("https://*.tallyhouse.example");
            // Tells the pages whether Firebase is configured and which app version runs them.
            String appInfo =
                "window.TorreRioApp={firebase:" +
                firebaseReady() +
                ",version:" +
                JSONObject.quote(versionName()) +
                "};";
            WebViewCompat.addDocumentStartJavaScript(
                bridge.getWebView(),
                appInfo + getScriptString.invoke(jsInjector),
                origins
            );
        } catch (Exception error) {
            Log.w("Tallyhouse", "Could not bridge the workspace pages", error);
        }
    }

    private String versionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    private boolean firebaseReady() {
        // getIdentifier returns 0 when no string resource of that name exists.
        int id = getResources().getIdentifier("google_app_id", "string", getPackageName());
        return id != 0;
    }

    private void createNotificationChannel() {
        // Channels exist only from API 26; older releases have nothing to create.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(
            "torrerio",
            "Work waiting for you",
            NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("Stock to accept, sales to approve, deliveries arriving.");
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            // Creating a channel whose id already exists updates its name and description instead
            // of adding another one.
            manager.createNotificationChannel(channel);
        }
    }
}
