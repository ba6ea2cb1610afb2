/*
 * Hosts the web app in the bridge's WebView and gives its page native helpers through five
 * JavaScript interfaces, which are registered before the bridge loads. Calls from the page arrive
 * off the UI thread. File requests go to a small worker pool, and every other call is posted to
 * the main handler. Results go back to the page as window CustomEvents, run on the main thread.
 * File work downloads a URL resolved against the page's current address, sending the WebView's
 * cookies and user agent, then saves, shares, opens or installs the file, reporting progress,
 * done, opened or error under the caller's id. A splash cover sits over the page until it signals
 * ready or a timeout fires, and the push token is injected once both the token and the page exist.
 */
package com.welvorio.ops;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

    /**
     * Main-thread handler. WebView, window and launcher work is posted through it because bridge
     * methods and downloads run on other threads.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Runs file requests. With two workers, at most two transfers run at once and later requests
     * wait in the queue.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(2);

    /**
     * Written by the Firebase completion listener and read on the main thread in injectToken,
     * hence volatile. It stays null until a token arrives.
     */
    private volatile String fcmToken;

    private WebView web;
    /**
     * Non-null only while the splash cover is on screen. Back handling and liftIntro use it to
     * tell whether the cover is still up.
     */
    private View intro;
    /**
     * Upper bound for the cover: if the page never calls the ready bridge, liftIntro still runs
     * after 12 seconds.
     */
    private static final long INTRO_TIMEOUT_MS = 12000L;

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity reaches the started state.
     */
    private final ActivityResultLauncher<Intent> camLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> {
                String json = null;
                if (r.getData() != null) json = r.getData().getStringExtra("result");
                // A camera activity that returns without a result extra still sends the page an
                // event, with an empty done list.
                if (json == null) json = "{\"done\":[]}";
                final String out = json;
                if (web != null) {
                    // The result string is placed into the script verbatim, so it is read as a
                    // JavaScript object literal and must be one.
                    web.post(() -> web.evaluateJavascript(
                            "window.dispatchEvent(new CustomEvent('ramhub:camera',{detail:" + out + "}))", null));
                }
            });

    @Override
    protected void load() {
        web = findViewById(com.getcapacitor.android.R.id.webview);
        // Interfaces are attached before super.load so they already exist when the bridge loads
        // the first page.
        if (web != null) {
            web.addJavascriptInterface(new FilesBridge(), "RamHubFiles");
            web.addJavascriptInterface(new HapticBridge(), "RamHubHaptic");
            web.addJavascriptInterface(new ChromeBridge(), "RamHubChrome");
            web.addJavascriptInterface(new ReadyBridge(), "RamHubReady");
            web.addJavascriptInterface(new CameraBridge(), "RamHubCamera");
        }
        super.load();

        setupBack();
        showIntro();
        setupPush();
        // Handles a link extra carried by the launching intent, such as the one from a
        // notification tap. Later intents arrive through onNewIntent.
        openLink(getIntent());
    }

    private void setupBack() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                // While the cover is up, back sends the task to the background instead of
                // navigating the hidden page.
                if (intro != null) { moveTaskToBack(true); return; }
                if (web != null && web.canGoBack()) web.goBack();
                else moveTaskToBack(true);
            }
        });
    }

    private void setupPush() {
        try {
            // Channels exist only from API 26. Creating a channel id that already exists updates
            // it instead of adding a second one, so running this on every load is harmless.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager nm = getSystemService(NotificationManager.class);
                if (nm != null) {
                    NotificationChannel ch = new NotificationChannel(
                            "rah_default", "إشعارات الواحة", NotificationManager.IMPORTANCE_HIGH);
                    ch.setDescription("الطلبات والليدز والتسليم");
                    nm.createNotificationChannel(ch);
                }
            }
            // From API 33, posting notifications needs a runtime grant, so it is asked for only
            // when it is not yet held.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.POST_NOTIFICATIONS }, 41);
            }

            // The token arrives asynchronously and is stored, then injected. If the page is not
            // ready yet, the ready bridge injects it again later, so the token reaches the page
            // whichever happens first.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(t -> {
                if (!t.isSuccessful() || t.getResult() == null) return;
                fcmToken = t.getResult();
                main.post(this::injectToken);
            });
        } catch (Exception ignored) {}
    }

    private void injectToken() {
        String tok = fcmToken;
        if (web == null || tok == null) return;
        // JSONObject.quote makes the token a quoted, escaped string literal that the script can
        // hold safely as text.
        String js = "window.MOBILE_FCM_TOKEN=" + JSONObject.quote(tok)
                + ";window.dispatchEvent(new CustomEvent('mobile-fcm-token',{detail:{token:window.MOBILE_FCM_TOKEN}}));";
        web.evaluateJavascript(js, null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openLink(intent);
    }

    private void openLink(Intent intent) {
        if (intent == null || web == null) return;
        String link = intent.getStringExtra("link");
        // Only single-slash paths pass. For example, "/orders/7" is accepted, while "//x/y" and
        // absolute URLs are dropped, so the load always targets the app's own origin.
        if (link == null || !link.startsWith("/") || link.startsWith("//")) return;
        // The extra is removed from the intent object, so a later call with the same intent does
        // not load the link again.
        intent.removeExtra("link");
        // The navigation runs 600 ms later on the main thread, and web is checked again at that
        // moment.
        main.postDelayed(() -> {
            if (web != null) web.loadUrl("https://oasisapp.example" + link);
        }, 600);
    }

    @Override
    public void onDestroy() {
        // Asks running downloads to stop before the activity goes away. Any that fail end in
        // handleFile's error path.
        io.shutdownNow();
        super.onDestroy();
    }

    // غطاء بصورة splash فوق الـ webview لحد ما الصفحة تبعت إشارة جاهز أو يخلص الـ timeout.
    private void showIntro() {
        FrameLayout content = findViewById(android.R.id.content);
        if (content == null) return;
        ImageView cover = new ImageView(this);
        cover.setImageResource(R.drawable.splash);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cover.setBackgroundColor(Color.parseColor("#F7F5F0"));
        // A clickable cover consumes touches, so the page underneath can't be tapped while it
        // shows.
        cover.setClickable(true);
        intro = cover;
        content.addView(cover, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // This timeout is never cancelled. If the ready signal already lifted the cover, the null
        // check in liftIntro turns this later call into a no-op.
        main.postDelayed(this::liftIntro, INTRO_TIMEOUT_MS);
    }

    // بيخفي الغطاء تدريجياً وبعدين يشيله من الشاشة.
    private void liftIntro() {
        View cover = intro;
        if (cover == null) return;
        // Clearing the field before the fade starts means back handling and repeated calls treat
        // the cover as gone at once, even though the view stays for the 260 ms animation.
        intro = null;
        cover.animate().alpha(0f).setDuration(260).withEndAction(() -> {
            FrameLayout content = findViewById(android.R.id.content);
            if (content != null) content.removeView(cover);
        }).start();
    }

    /**
     * Maps a kind name from the page to a vibration. Any failure, or a device without a vibrator,
     * produces nothing. From API 31 the default vibrator comes from VibratorManager.
     */
    private void vibrate(String kind) {
        try {
            Vibrator v;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                VibratorManager vm = (VibratorManager) getSystemService(VIBRATOR_MANAGER_SERVICE);
                v = vm == null ? null : vm.getDefaultVibrator();
            } else {
                v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            }
            if (v == null || !v.hasVibrator()) return;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                VibrationEffect fx;
                // Unknown kinds fall to the default click. HapticBridge turns null into "light",
                // which lands here, so the switch never sees null from the page.
                switch (kind) {
                    case "medium": fx = VibrationEffect.createOneShot(22, VibrationEffect.DEFAULT_AMPLITUDE); break;
                    case "heavy":  fx = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                            ? VibrationEffect.createPredefined(VibrationEffect.EFFECT_HEAVY_CLICK)
                            : VibrationEffect.createOneShot(40, 255); break;
                    // Timings alternate off and on starting with a delay, so "success" is two 12
                    // ms pulses 70 ms apart and "error" is three 30 ms pulses.
                    case "success": fx = VibrationEffect.createWaveform(new long[]{0, 12, 70, 12}, VibrationEffect.DEFAULT_AMPLITUDE); break;
                    case "warning": fx = VibrationEffect.createWaveform(new long[]{0, 28, 90, 28}, VibrationEffect.DEFAULT_AMPLITUDE); break;
                    case "error":   fx = VibrationEffect.createWaveform(new long[]{0, 30, 60, 30, 60, 30}, VibrationEffect.DEFAULT_AMPLITUDE); break;
                    case "selection": fx = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                            ? VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK)
                            : VibrationEffect.createOneShot(8, 80); break;
                    default:        fx = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                            ? VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK)
                            : VibrationEffect.createOneShot(12, 120); break;
                }
                v.vibrate(fx);
            } else {
                // Before API 26 only a duration is possible: 40 ms for "heavy" and 15 ms for every
                // other kind.
                v.vibrate("heavy".equals(kind) ? 40 : 15);
            }
        } catch (Exception ignored) {}
    }

    // ── Chrome bar ──
    private static final Pattern RGB = Pattern.compile(
            "rgba?\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)");

    /**
     * Reads CSS-like colours. For "rgb(...)" or "rgba(...)" the first three integers are taken and
     * any alpha is ignored, so "rgba(12, 34, 56, .5)" gives rgb 12,34,56. Short hex is doubled, so
     * "#abc" becomes "#aabbcc". Anything unparsable, including null, returns the fallback.
     */
    private static int parseColor(String raw, int fallback) {
        if (raw == null) return fallback;
        String c = raw.trim();
        try {
            Matcher m = RGB.matcher(c);
            // find rather than matches, so text around the rgb(...) call does not stop the match.
            if (m.find()) {
                return Color.rgb(Integer.parseInt(m.group(1)),
                                 Integer.parseInt(m.group(2)),
                                 Integer.parseInt(m.group(3)));
            }
            if (c.startsWith("#") && c.length() == 4)
                c = "#" + c.charAt(1) + c.charAt(1) + c.charAt(2) + c.charAt(2) + c.charAt(3) + c.charAt(3);
            return Color.parseColor(c);
        } catch (Exception e) {
            return fallback;
        }
    }

    private void applyChrome(String json) {
        try {
            JSONObject o = new JSONObject(json);
            boolean dark = o.optBoolean("dark", false);
            // A missing key gives text that is not a colour, so the dark or light default is used.
            // The bottom colour falls back to the resolved top.
            int top = parseColor(o.optString("top"), Color.parseColor(dark ? "#0C0C0F" : "#F7F5F0"));
            int bot = parseColor(o.optString("bottom"), top);

            Window w = getWindow();
            // From API 35, bar colour setters no longer take effect because apps draw edge to
            // edge, so the decor background colour shows behind the bars instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                w.setStatusBarColor(top);
                w.setNavigationBarColor(bot);
            } else {
                w.getDecorView().setBackgroundColor(top);
            }

            WindowInsetsControllerCompat ic = WindowCompat.getInsetsController(w, w.getDecorView());
            // Light-bar appearance means dark icons, so a dark theme switches the icons to light.
            ic.setAppearanceLightStatusBars(!dark);
            ic.setAppearanceLightNavigationBars(!dark);
        } catch (Exception ignored) {}
    }

    /**
     * Adds id (empty if null) and state into the extra object itself, then inlines its JSON text
     * as the event detail. The script is posted because callers run on worker threads.
     */
    private void emit(String id, String state, JSONObject extra) {
        try {
            JSONObject d = extra != null ? extra : new JSONObject();
            d.put("id", id == null ? "" : id);
            d.put("state", state);
            String js = "window.dispatchEvent(new CustomEvent('ramhub:file',{detail:" + d + "}))";
            main.post(() -> { if (web != null) web.evaluateJavascript(js, null); });
        } catch (Exception ignored) {}
    }

    private void fail(String id, String msg) {
        try { emit(id, "error", new JSONObject().put("message", msg)); } catch (Exception ignored) {}
    }

    /**
     * Replaces backslash, slash, colon, the other reserved characters and control characters with
     * underscores. Example: "a/b:c" with mime application/pdf becomes "a_b_c.pdf". A blank name
     * becomes "file-" plus the current millis. A name without a dot gets the mime's extension, or
     * "bin".
     */
    private static String safeName(String raw, String mime) {
        String n = raw == null ? "" : raw.trim().replaceAll("[\\\\/:*?\"<>|\\x00-\\x1F]", "_");
        if (n.isEmpty()) n = "file-" + System.currentTimeMillis();
        if (!n.contains(".")) {
            String ext = mime == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
            n += "." + (ext == null ? "bin" : ext);
        }
        return n;
    }

    /**
     * Uri.encode keeps spaces and similar characters from stopping extension detection. The
     * extension is lowercased before lookup, so "Report.PDF" gives application/pdf. A name with no
     * known extension gives application/octet-stream.
     */
    private static String guessMime(String name) {
        String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.encode(name));
        String m = (ext != null && !ext.isEmpty())
                ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase()) : null;
        return m == null ? "application/octet-stream" : m;
    }

    /**
     * Downloads block on the network, so each request is queued on the io pool instead of running
     * on the bridge thread.
     */
    private class FilesBridge {
        @JavascriptInterface public void postMessage(String json) {
            io.execute(() -> handleFile(json));
        }
    }

    private class HapticBridge {
        @JavascriptInterface public void postMessage(String type) {
            main.post(() -> vibrate(type == null ? "light" : type));
        }
    }

    private class ChromeBridge {
        @JavascriptInterface public void postMessage(String json) {
            main.post(() -> applyChrome(json));
        }
    }

    // الصفحة بتبعت إشارة جاهز → ارفع الغطاء وابعت التوكن.
    private class ReadyBridge {
        /**
         * The argument is unused. The two posts run in order on the main looper: the cover is
         * lifted first, then the token is injected, which does nothing if no token has arrived
         * yet.
         */
        @JavascriptInterface public void postMessage(String ignored) {
            main.post(() -> liftIntro());
            main.post(() -> injectToken());
        }
    }

    private class CameraBridge {
        @JavascriptInterface public void postMessage(String json) {
            // The launcher must be called on the main thread. The page's JSON is passed through
            // unchanged as the "json" extra, and the result returns through camLauncher.
            main.post(() -> camLauncher.launch(
                    new Intent(MainActivity.this, CoachCameraActivity.class).putExtra("json", json)));
        }
    }

    /**
     * "open" reopens an earlier result without any network. Every other action fetches url:
     * "download" saves to Downloads, while "install", "share" and anything else go to the cache
     * folder and are handed out through FileProvider. Every path ends with a done, opened or error
     * event.
     */
    private void handleFile(String json) {
        // Set before parsing, so malformed JSON still produces an error event, with an empty id.
        String id = "";
        try {
            JSONObject o = new JSONObject(json);
            id = o.optString("id", "");
            String action = o.optString("action", "download");

            if ("open".equals(action)) {
                openPath(id, o.optString("path", ""));
                return;
            }

            String base = web == null ? null : currentUrl();
            URL u = base == null ? new URL(o.optString("url", "")) : new URL(new URL(base), o.optString("url", ""));
            String token = o.optString("token", "");
            String rawName = o.optString("filename", "");

            HttpURLConnection c = (HttpURLConnection) u.openConnection();
            c.setConnectTimeout(20000);
            c.setReadTimeout(90000);
            c.setInstanceFollowRedirects(true);
            c.setRequestProperty("Accept", "*/*");
            String ua = userAgent();
            if (ua != null) c.setRequestProperty("User-Agent", ua);
            // The WebView's cookies go with the request so the server sees the page's session. The
            // Bearer header is added only for a non-empty token.
            String cookie = CookieManager.getInstance().getCookie(u.toString());
            if (cookie != null) c.setRequestProperty("Cookie", cookie);
            if (!token.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + token);

            int code = c.getResponseCode();
            // 401 and 403 get the session-expired message, and other failing statuses get a
            // message that includes the code.
            if (code >= 400) {
                c.disconnect();
                fail(id, code == 401 || code == 403
                        ? "الجلسة انتهت — افتح الملف تاني" : "الملف مش متاح (" + code + ")");
                return;
            }

            // Drops parameters, so "text/csv; charset=utf-8" becomes "text/csv". An absent, empty
            // or generic type is replaced by one guessed from the filename.
            String mime = c.getContentType();
            if (mime != null) {
                int semi = mime.indexOf(';');
                if (semi > 0) mime = mime.substring(0, semi).trim();
            }
            if (mime == null || mime.isEmpty() || mime.equals("application/octet-stream")) mime = guessMime(rawName);
            String fileName = safeName(rawName, mime);
            // -1 when the server gives no length, which turns off progress events in copy.
            long total = c.getContentLengthLong();

            try (InputStream in = c.getInputStream()) {
                if ("download".equals(action)) {
                    String savedPath = saveToDownloads(id, fileName, mime, in, total);
                    emit(id, "done", new JSONObject().put("name", fileName).put("path", savedPath));
                    return;
                }

                // Non-download results go to a fixed cache folder, so a file with the same name
                // replaces the earlier one.
                File dir = new File(getCacheDir(), "ramhub");
                if (!dir.exists() && !dir.mkdirs()) throw new IllegalStateException("cache");
                File dest = new File(dir, fileName);
                try (OutputStream out = new FileOutputStream(dest)) {
                    copy(id, in, out, total);
                }
                Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", dest);
                if ("install".equals(action)) {
                    install(id, uri, fileName);
                    return;
                }
                if ("share".equals(action)) {
                    // The read grant lets the chosen app open the content URI carried in
                    // EXTRA_STREAM.
                    startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                            .setType(mime)
                            .putExtra(Intent.EXTRA_STREAM, uri)
                            .putExtra(Intent.EXTRA_SUBJECT, fileName)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), fileName));
                } else {
                    view(uri, mime);
                }
                // Sent once the chooser or viewer has been launched, not when the user finishes
                // with it.
                emit(id, "opened", new JSONObject().put("name", fileName).put("path", uri.toString()));
            }
        } catch (UnknownHostException | SocketTimeoutException | ConnectException ex) {
            // Lookup, connect and timeout failures get the connectivity message.
            fail(id, "مفيش اتصال بالإنترنت — جرّب تاني");
        } catch (ActivityNotFoundException ex) {
            fail(id, "مفيش تطبيق على الجهاز يفتح الملف ده");
        } catch (Exception ex) {
            // All other failures append the exception message when there is one.
            fail(id, "تعذّر تحميل الملف" + (ex.getMessage() != null ? ": " + ex.getMessage() : ""));
        }
    }

    /**
     * From API 26, an app not yet allowed to install packages opens its own settings page and
     * reports an error asking the user to retry. Otherwise the installer opens with the APK MIME
     * type and a read grant.
     */
    private void install(String id, Uri uri, String fileName) throws JSONException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
            startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            fail(id, "فعّل «السماح من المصدر ده» وارجع دوس تحديث تاني");
            return;
        }
        startActivity(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION));
        emit(id, "opened", new JSONObject().put("name", fileName));
    }

    /**
     * Called from worker threads. It posts the read to the main thread, because the WebView is
     * read there, and waits at most 1500 ms. If the wait times out, it returns null.
     */
    private String currentUrl() {
        final String[] box = new String[1];
        final Object lock = new Object();
        // The lock is taken before posting. The main-thread block must acquire the same lock,
        // which wait releases, so its notify can't run before the wait starts.
        synchronized (lock) {
            main.post(() -> {
                synchronized (lock) {
                    box[0] = web == null ? null : web.getUrl();
                    lock.notifyAll();
                }
            });
            try { lock.wait(1500); } catch (InterruptedException ignored) {}
        }
        return box[0];
    }

    /**
     * Same handoff as currentUrl. A null result just leaves the User-Agent header unset.
     */
    private String userAgent() {
        final String[] box = new String[1];
        final Object lock = new Object();
        synchronized (lock) {
            main.post(() -> {
                synchronized (lock) {
                    box[0] = web == null ? null : web.getSettings().getUserAgentString();
                    lock.notifyAll();
                }
            });
            try { lock.wait(1500); } catch (InterruptedException ignored) {}
        }
        return box[0];
    }

    /**
     * Copies in 64 KiB chunks until read returns a non-positive count. Progress is capped at 99 so
     * that 100 is left for the done event, and an event is sent only when the percent changes and
     * more than 120 ms have passed. Because lastAt starts at 0, the first chunk always reports.
     * Example: 655,360 of 1,000,000 bytes gives 65.
     */
    private void copy(String id, InputStream in, OutputStream out, long total) throws IOException {
        byte[] buf = new byte[65536];
        long done = 0;
        int lastPct = -1;
        long lastAt = 0;
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
            done += n;
            long now = System.currentTimeMillis();
            if (total > 0) {
                int pct = (int) Math.min(99, done * 100 / total);
                if (pct != lastPct && now - lastAt > 120) {
                    lastPct = pct;
                    lastAt = now;
                    try { emit(id, "progress", new JSONObject().put("progress", pct)); } catch (Exception ignored) {}
                }
            }
        }
        out.flush();
    }

    /**
     * On API 29 and later, the file goes through MediaStore and the return value is a content URI,
     * which openPath later recognises by its "content:" prefix. On older versions the return value
     * is an absolute file path.
     */
    private String saveToDownloads(String id, String fileName, String mime, InputStream in, long total) throws Exception {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues v = new ContentValues();
            v.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
            v.put(MediaStore.Downloads.MIME_TYPE, mime);
            v.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            // The pending flag hides the entry from other apps until the copy finishes and the
            // flag is cleared.
            v.put(MediaStore.Downloads.IS_PENDING, 1);
            Uri uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
            if (uri == null) throw new IllegalStateException("downloads");
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                if (out == null) throw new IllegalStateException("downloads");
                copy(id, in, out, total);
            } catch (Exception e) {
                // A failed copy removes the half-written entry before rethrowing.
                getContentResolver().delete(uri, null, null);
                throw e;
            }
            v.clear();
            v.put(MediaStore.Downloads.IS_PENDING, 0);
            getContentResolver().update(uri, v, null, null);
            return uri.toString();
        }

        // Below API 29, public Downloads is used only with the write permission. Otherwise the
        // app's own external Downloads folder is used, and if that is null, internal files.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED || dir == null) {
            dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        }
        if (dir == null) dir = getFilesDir();
        if (!dir.exists() && !dir.mkdirs()) throw new IllegalStateException("downloads");
        File dest = new File(dir, fileName);
        // Avoids overwriting: "report.pdf" becomes "report (1).pdf", then "report (2).pdf". With
        // no dot, or a dot only at index 0, the suffix goes at the end, so ".env" becomes ".env
        // (1)".
        int i = 1;
        while (dest.exists()) {
            int dot = fileName.lastIndexOf('.');
            dest = new File(dir, dot > 0
                    ? fileName.substring(0, dot) + " (" + i + ")" + fileName.substring(dot)
                    : fileName + " (" + i + ")");
            i++;
        }
        try (OutputStream out = new FileOutputStream(dest)) {
            copy(id, in, out, total);
        }
        return dest.getAbsolutePath();
    }

    /**
     * content URIs take their type from the resolver. File paths must still exist and are wrapped
     * through FileProvider. If no type is found, one is guessed from the path.
     */
    private void openPath(String id, String path) {
        try {
            if (path == null || path.isEmpty()) { fail(id, "الملف مش موجود"); return; }
            Uri uri;
            String mime;
            if (path.startsWith("content:")) {
                uri = Uri.parse(path);
                mime = getContentResolver().getType(uri);
            } else {
                File file = new File(path);
                if (!file.exists()) { fail(id, "الملف اتمسح من الجهاز"); return; }
                uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
                mime = guessMime(file.getName());
            }
            if (mime == null) mime = guessMime(path);
            view(uri, mime);
            emit(id, "opened", new JSONObject().put("path", path));
        } catch (ActivityNotFoundException ex) {
            fail(id, "مفيش تطبيق على الجهاز يفتح الملف ده");
        } catch (Exception ex) {
            fail(id, "تعذّر فتح الملف");
        }
    }

    /**
     * The read grant lets the viewer open the content URI, and NEW_TASK starts it in its own task.
     */
    private void view(Uri uri, String mime) {
        startActivity(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, mime)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
