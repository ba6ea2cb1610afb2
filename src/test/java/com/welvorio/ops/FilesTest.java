/*
 * Tests the RamHubFiles bridge against a local HttpServer on a free port. The server records each
 * request's headers and answers with a small PDF body, or, for a path starting with "/4", with
 * that status and no body. Each job is posted as JSON, and the test waits until the page's last
 * script is a ramhub:file event that is not a progress update, then returns its detail. The tests
 * cover download into Downloads, view and share from the cache, install with and without the
 * unknown-sources permission, and opening a saved file.
 */
package com.welvorio.ops;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.CookieManager;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.CookieHandler;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The files bridge, against a file server on 127.0.0.1. */
public class FilesTest extends AppTest {

    private static final byte[] BODY = "%PDF-1.4 test".getBytes();
    private HttpServer server;
    /**
     * Written on the server's thread and read on the test thread, hence volatile.
     */
    private volatile Headers seen;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port; url() reads the real one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            seen = ex.getRequestHeaders();
            String p = ex.getRequestURI().getPath();
            // "/401" answers 401 and "/404" answers 404; every other path, including "/report.pdf"
            // and "/x", answers 200.
            int code = p.startsWith("/4") ? Integer.parseInt(p.substring(1)) : 200;
            ex.getResponseHeaders().set("Content-Type", p.endsWith(".apk")
                    ? "application/vnd.android.package-archive" : "application/pdf; charset=binary");
            // A length of -1 tells HttpServer no body follows.
            ex.sendResponseHeaders(code, code == 200 ? BODY.length : -1);
            if (code == 200) ex.getResponseBody().write(BODY);
            ex.close();
        });
        server.start();
        start();
        // Drops intents started during start(), so started() returns only those the bridge
        // launches.
        shadowOf(activity).clearNextStartedActivities();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** What the page sends; the answer is the event that ends the job. */
    private JSONObject file(String action, String url, String filename) throws Exception {
        // Every job here carries the same id "f1" and token "t0k"; the token comes back as the
        // bearer header.
        return send(new JSONObject().put("id", "f1").put("action", action).put("url", url)
                .put("filename", filename).put("token", "t0k"));
    }

    private JSONObject send(JSONObject message) throws Exception {
        // Resetting the last script to "" keeps the wait below from matching an earlier job's
        // event.
        web.evaluateJavascript("", null);
        post("RamHubFiles", message.toString());
        // The bridge works on its own threads, so the main looper is idled until the final done or
        // error event lands.
        await(() -> js().contains("ramhub:file") && !js().contains("\"progress\""));
        return detail();
    }

    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void downloadSavesIntoDownloadsWithTheSession_elseSaysWhy() throws Exception {
        CookieManager.getInstance().setCookie(url("/"), "sid=abc");
        CookieHandler.setDefault(null); // Capacitor's own handler would add the cookie a second time
        // The test expects the bridge's first Downloads insert to get id 1; registering a stream
        // for that uri captures the saved bytes.
        Uri saved = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(saved, out);

        JSONObject done = file("download", url("/report.pdf"), "report.pdf");
        assertEquals("done", done.getString("state"));
        assertEquals("report.pdf", done.getString("name"));
        assertEquals(saved.toString(), done.getString("path"));
        assertArrayEquals(BODY, out.toByteArray());
        // A download carries the job's token as a bearer header, the WebView's cookie for the url,
        // and the WebView's user agent.
        assertEquals("Bearer t0k", seen.getFirst("Authorization"));
        assertEquals("sid=abc", seen.getFirst("Cookie"));
        assertEquals(web.getSettings().getUserAgentString(), seen.getFirst("User-Agent"));

        // Slash and colon become underscores, and ".pdf" is added; here it can only come from the
        // application/pdf response, since neither the url nor the name has it.
        assertEquals("a_b_c.pdf", file("download", url("/x"), "a/b:c").getString("name"));
        // A 401 gets a message telling the user to open the file again, while other failures name
        // their status, as the 404 case shows.
        assertEquals("الجلسة انتهت — افتح الملف تاني", file("download", url("/401"), "r.pdf").getString("message"));
        assertEquals("الملف مش متاح (404)", file("download", url("/404"), "r.pdf").getString("message"));
        int closed;
        // The socket is closed before use, so nothing listens on that port and the download fails
        // to connect.
        try (ServerSocket s = new ServerSocket(0)) { closed = s.getLocalPort(); }
        assertEquals("مفيش اتصال بالإنترنت — جرّب تاني",
                file("download", "http://127.0.0.1:" + closed + "/r.pdf", "r.pdf").getString("message"));
    }

    @Test
    public void viewAndShareHandTheCachedFileToOtherApps() throws Exception {
        // View fetches into cacheDir/ramhub and hands it out under FileProvider's "ramhub" root.
        assertEquals("opened", file("view", url("/report.pdf"), "report.pdf").getString("state"));
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://com.welvorio.ops.fileprovider/ramhub/report.pdf", view.getDataString());
        // The type is the response's Content-Type with its "; charset=binary" part dropped.
        assertEquals("application/pdf", view.getType());
        assertArrayEquals(BODY, Files.readAllBytes(new File(activity.getCacheDir(), "ramhub/report.pdf").toPath()));

        assertEquals("opened", file("share", url("/report.pdf"), "report.pdf").getString("state"));
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Share wraps ACTION_SEND in a chooser and streams the same cached uri that view used.
        assertEquals(view.getData(), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void installAsksForThePermission_elseHandsTheApkToTheInstaller() throws Exception {
        // Without the install permission the job ends in error and the settings screen for this
        // app's unknown sources opens instead.
        assertEquals("error", file("install", url("/app.apk"), "app.apk").getString("state"));
        Intent settings = started();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.welvorio.ops", settings.getDataString());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Once installs are allowed, the apk goes out through ACTION_VIEW with the package-archive
        // type.
        assertEquals("opened", file("install", url("/app.apk"), "app.apk").getString("state"));
        Intent install = started();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void openShowsASavedFile_elseSaysItIsGone() throws Exception {
        File saved = new File(activity.getFilesDir(), "saved.pdf");
        Files.write(saved.toPath(), BODY);
        JSONObject open = new JSONObject().put("id", "o1").put("action", "open");
        // Open takes a local path rather than a url; a file in filesDir is shared under the
        // "files" root.
        assertEquals("opened", send(open.put("path", saved.getPath())).getString("state"));
        Intent view = started();
        assertEquals("content://com.welvorio.ops.fileprovider/files/saved.pdf", view.getDataString());
        assertEquals("application/pdf", view.getType());

        // The same message object is reused and put replaces "path"; an empty path and a deleted
        // file get different messages.
        assertEquals("الملف مش موجود", send(open.put("path", "")).getString("message"));
        saved.delete();
        assertEquals("الملف اتمسح من الجهاز", send(open.put("path", saved.getPath())).getString("message"));
    }
}
