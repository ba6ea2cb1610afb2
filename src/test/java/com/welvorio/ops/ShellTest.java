/*
 * Covers the activity shell: what start loads and registers, how the cover over the WebView is
 * lifted, back handling, the push token and deep links. Time-dependent checks advance the main
 * looper by fixed amounts, so the asserted delays are bounds the shell must keep.
 */
package com.welvorio.ops;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.firebase.messaging.FirebaseMessaging;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;

/** Start, ready, back, push token and deep links. */
public class ShellTest extends AppTest {

    private ImageView cover() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The cover is taken as the topmost child of the content view while it is an ImageView;
        // null means it has been removed.
        var top = content.getChildAt(content.getChildCount() - 1);
        return top instanceof ImageView ? (ImageView) top : null;
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void startLoadsTheWebAppWithItsBridgesUnderTheCover() {
        start();
        assertEquals("https://oasisapp.example", shadowOf(web).getLastLoadedUrl());
        for (String b : new String[]{"RamHubFiles", "RamHubHaptic", "RamHubChrome", "RamHubReady", "RamHubCamera"})
            assertNotNull(b, shadowOf(web).getJavascriptInterface(b));
        // The cover shows the splash drawable, a notification channel "rah_default" exists and
        // notification permission is requested at start.
        assertEquals(R.drawable.splash, shadowOf(cover().getDrawable()).getCreatedFromResId());
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel("rah_default"));
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void readyLiftsTheCoverAndInjectsTheToken_elseTheTimeoutDoes() throws Exception {
        start();
        web.evaluateJavascript("before", null);
        post("RamHubReady", "");
        // After the ready message, 300 ms is enough for the cover to go and the token script to
        // run.
        idleFor(300);
        assertNull(cover());
        assertTrue(js().startsWith("window.MOBILE_FCM_TOKEN=\""));

        start();
        // With no ready message the cover still stands at 11 s and is gone by 12.3 s, so the
        // timeout falls between them.
        idleFor(11000);
        assertNotNull(cover());
        idleFor(1300);
        assertNull(cover());
    }

    @Test
    public void backMovesTheTaskBackUnderTheCover_elseTheWebViewGoesBack() {
        start();
        // Right after start the cover is up, so back moves the task away even before the WebView's
        // history is checked.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        start();
        // 12.5 s lets the cover's timeout pass, so back reaches the WebView.
        idleFor(12500);
        shadowOf(web).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        shadowOf(web).setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void pushTokenReachesThePage() {
        start();
        // The test reads the same token the app reads, so it can build the exact script the app
        // should run.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertEquals("window.MOBILE_FCM_TOKEN=" + JSONObject.quote(token)
                + ";window.dispatchEvent(new CustomEvent('mobile-fcm-token',{detail:{token:window.MOBILE_FCM_TOKEN}}));", js());
    }

    @Test
    public void deepLinkLoadsItsPathAfter600ms_atStartAndOnNewIntent() {
        start(new Intent(Intent.ACTION_MAIN).putExtra("link", "/orders/7"));
        idleFor(500);
        // The link is loaded 600 ms after start, not at 500 ms; until then the base url is the
        // last load.
        assertEquals("https://oasisapp.example", shadowOf(web).getLastLoadedUrl());
        idleFor(100);
        assertEquals("https://oasisapp.example/orders/7", shadowOf(web).getLastLoadedUrl());

        app.newIntent(new Intent().putExtra("link", "/leads"));
        // A protocol-relative link and a full url to another host are both ignored, and they do
        // not replace the pending /leads.
        for (String ignored : new String[]{"//elsewhere.example/x", "https://elsewhere.example"})
            app.newIntent(new Intent().putExtra("link", ignored));
        idleFor(600);
        assertEquals("https://oasisapp.example/leads", shadowOf(web).getLastLoadedUrl());
    }
}
