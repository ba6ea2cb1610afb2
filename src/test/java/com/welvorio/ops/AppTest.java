package com.welvorio.ops;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** The one start of the app that the test classes share; the test plays the page through the bridges. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.ShadowServiceWorkerController.class)
public abstract class AppTest {

    /** Robolectric's WebView has no provider behind ServiceWorkerController; Capacitor's Bridge asks for it. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    protected ActivityController<MainActivity> app;
    protected MainActivity activity;
    protected WebView web;

    protected void start(Intent intent) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // each test has its own data folder, and FileProvider keeps the roots it first saw
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        app = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = app.get();
        web = activity.findViewById(com.getcapacitor.android.R.id.webview);
    }

    protected void start() {
        start(new Intent(Intent.ACTION_MAIN));
    }

    /** What the page does: window.<bridge>.postMessage(message). */
    protected void post(String bridge, String message) throws Exception {
        Object o = shadowOf(web).getJavascriptInterface(bridge);
        var m = o.getClass().getMethod("postMessage", String.class);
        m.setAccessible(true);
        m.invoke(o, message);
    }

    /** The same, then the main thread runs what the bridge posted. */
    protected void send(String bridge, String message) throws Exception {
        post(bridge, message);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected String js() {
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    /** The detail of the last window event sent to the page. */
    protected JSONObject detail() throws JSONException {
        String js = js();
        return new JSONObject(js.substring(js.indexOf("detail:") + 7, js.length() - 3));
    }

    /** Runs the main looper until the condition holds (the files bridge works on its own threads). */
    protected void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }
}
