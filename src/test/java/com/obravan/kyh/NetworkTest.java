/*
 * Drives the bridge's HTTP request, multipart upload, data-URL download, toast and APK-update
 * calls against a local HTTP server supplied by the test base. Each test hands serve a handler,
 * usually built by reply(status, contentType, bytes), and uses the base URL it returns. What the
 * server last received is read back through lastRequest and lastBody. Bridge results are JSON
 * strings with statusCode plus data or error, or short status words. Background progress shows up
 * as scripts run in the WebView, and intents as activities started on the shadowed activity.
 */
package com.obravan.kyh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest extends AppTestBase {
    /**
     * Fixed bytes used both as an upload payload and as a download body, so byte-exact round trips
     * can be compared.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

    @Before
    public void setUp() {
        start();
    }

    @Test
    public void requestSendsHeadersAndUtf8BodyAndReturnsTheResponse() throws Exception {
        String url = serve(reply(200, "text/plain", "pong".getBytes(StandardCharsets.UTF_8)));
        // An empty method string is sent as GET, as the next assertion on the request line shows.
        JSONObject get = new JSONObject(bridge.request(url + "/a?q=1", "", "{\"X-Token\":\"t1\"}", null));
        assertEquals(200, get.getInt("statusCode"));
        assertEquals("pong", get.getString("data"));
        assertTrue(lastRequest.startsWith("GET /a?q=1 "));
        // The JDK server's Headers map normalizes the key to X-token and prints values in
        // brackets, which is the form matched here.
        assertTrue(lastRequest.contains("X-token=[t1]"));

        // The lowercase method name is sent as POST; the body goes out as UTF-8, so the non-ASCII
        // JSON arrives byte for byte.
        bridge.request(url + "/b", "post", "{\"Content-Type\":\"application/json\"}", "{\"名\":\"值\"}");
        assertTrue(lastRequest.startsWith("POST /b "));
        assertEquals("{\"名\":\"值\"}", new String(lastBody, StandardCharsets.UTF_8));

        assertEquals("pong", new JSONObject(bridge.httpGet(url + "/c")).getString("data"));
        assertTrue(lastRequest.startsWith("GET /c "));
    }

    @Test
    public void requestKeepsAnErrorBodyAndAnswersAnUnreachableServer() throws Exception {
        String url = serve(reply(404, "text/plain", "no such page".getBytes(StandardCharsets.UTF_8)));
        // An error status still returns the response body in data rather than as an error.
        JSONObject missing = new JSONObject(bridge.request(url + "/x", "GET", "{}", null));
        assertEquals(404, missing.getInt("statusCode"));
        assertEquals("no such page", missing.getString("data"));
        // stop(0) closes the server at once, so the next call to the same URL reaches nothing.
        server.stop(0);

        JSONObject down = new JSONObject(bridge.httpGet(url + "/x"));
        // A transport failure is reported as statusCode 0 with a non-empty error message.
        assertEquals(0, down.getInt("statusCode"));
        assertFalse(down.getString("error").isEmpty());
    }

    @Test
    public void uploadSendsOneFilePartWithTheTextFields() throws Exception {
        String url = serve(reply(201, "text/plain", "stored".getBytes(StandardCharsets.UTF_8)));
        String dataUrl = "data:image/png;base64," + Base64.encodeToString(PNG, Base64.NO_WRAP);
        // The caller's Content-Type header does not survive: the request carries
        // multipart/form-data with a boundary instead.
        JSONObject ret = new JSONObject(bridge.uploadFile(url + "/up", "{\"Content-Type\":\"text/plain\"}",
                "{\"uid\":\"7\"}", "avatar", "me.png", dataUrl));
        assertEquals(201, ret.getInt("statusCode"));
        assertEquals("stored", ret.getString("data"));
        assertTrue(lastRequest.contains("multipart/form-data; boundary="));
        // ISO-8859-1 maps every byte to one char, so binary content survives and string offsets
        // equal byte offsets.
        String body = new String(lastBody, StandardCharsets.ISO_8859_1);
        assertTrue(body.contains("name=\"uid\"\r\n\r\n7\r\n"));
        String part = "name=\"avatar\"; filename=\"me.png\"\r\nContent-Type: image/png\r\n\r\n";
        // The file bytes start right after the part header's blank line, and the next PNG.length
        // bytes must equal the decoded upload.
        int at = body.indexOf(part) + part.length();
        assertArrayEquals(PNG, body.substring(at, at + PNG.length).getBytes(StandardCharsets.ISO_8859_1));
        // Splitting on filename= gives one more piece than there are matches, so this proves
        // exactly one file part.
        assertEquals(1, body.split("filename=").length - 1);

        // With null headers, fields and part name plus bare base64 without the data: prefix, the
        // part is named file and its type image/gif comes from the .gif file name.
        bridge.uploadFile(url + "/up", null, null, null, "b.gif", Base64.encodeToString(PNG, Base64.NO_WRAP));
        assertTrue(new String(lastBody, StandardCharsets.ISO_8859_1)
                .contains("name=\"file\"; filename=\"b.gif\"\r\nContent-Type: image/gif\r\n"));

        // An empty file string or an empty URL is rejected with an error and no request.
        assertEquals("empty file", new JSONObject(bridge.uploadFile(url, "{}", "{}", "f", "a.png", "")).getString("error"));
        assertEquals("empty url", new JSONObject(bridge.uploadFile("", "{}", "{}", "f", "a.png", dataUrl)).getString("error"));
    }

    @Test
    public void downloadAsDataUrlKeepsTheImageType() throws Exception {
        // Only /a.png answers 200; the charset parameter on the content type must not reach the
        // data URL, which keeps just image/png.
        String url = serve(exchange -> reply(exchange.getRequestURI().getPath().equals("/a.png") ? 200 : 404,
                "image/png; charset=binary", PNG).handle(exchange));
        assertEquals("data:image/png;base64," + Base64.encodeToString(PNG, Base64.NO_WRAP),
                bridge.downloadAsDataUrl(url + "/a.png", "{\"Referer\":\"h5\"}"));
        assertTrue(lastRequest.contains("Referer=[h5]"));
        // A 404 and an empty URL both give an empty string instead of a data URL.
        assertEquals("", bridge.downloadAsDataUrl(url + "/gone.png", null));
        assertEquals("", bridge.downloadAsDataUrl("", null));
    }

    @Test
    public void toastShowsTheText() {
        assertEquals("ok", bridge.toast("已保存"));
        // The toast is shown through the main looper, so it only exists after idling.
        idle();
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
    }

    /** Runs the main looper until an update event with that status reaches the page; returns all events seen. */
    private List<String> updateEventsUntil(String status) throws Exception {
        // Events are gathered across every poll, so early ones such as progress are still returned
        // when the wanted status finally arrives.
        List<String> events = new ArrayList<>();
        waitFor(() -> {
            events.addAll(scriptsRun(webView));
            return events.stream().anyMatch(e -> e.contains("\"status\":\"" + status + "\""));
        });
        return events;
    }

    @Test
    public void apkIsDownloadedWithProgressThenInstalledThroughTheFileProvider() throws Exception {
        JSONObject info = new JSONObject(bridge.getAppInfo());
        assertEquals("2.1.9", info.getString("versionName"));
        assertEquals(219, info.getInt("versionCode"));
        assertEquals("cn.com.tordarel.www", info.getString("packageName"));

        // The latch blocks the server handler, so the first download is still pending when the
        // second call must answer downloading instead of starting another.
        CountDownLatch release = new CountDownLatch(1);
        byte[] apk = new byte[100_000];
        String url = serve(exchange -> {
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
            reply(200, "application/vnd.android.package-archive", apk).handle(exchange);
        });
        assertEquals("ok", bridge.downloadApk(url + "/app.apk"));
        assertEquals("downloading", bridge.downloadApk(url + "/app.apk"));
        release.countDown();
        // With package installs not yet allowed, the run ends in need_permission after done and
        // opens the unknown-sources settings screen.
        List<String> events = updateEventsUntil("need_permission");
        assertTrue(events.get(0).contains("kyh-apk-update") && events.get(0).contains("\"status\":\"progress\""));
        assertTrue(events.stream().anyMatch(e -> e.contains("\"status\":\"done\"")));
        assertEquals(apk.length, new File(activity.getCacheDir(), "kyh-update.apk").length());
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());

        // Once installs are allowed, installApk opens the cached file through a content URI from
        // the FileProvider instead of a file path.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals("ok", onJsThread(bridge::installApk));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://cn.com.tordarel.www.fileprovider/cache/kyh-update.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());

        assertTrue(new File(activity.getCacheDir(), "kyh-update.apk").delete());
        // Without the cached file, installApk answers missing.
        assertEquals("missing", onJsThread(bridge::installApk));
    }

    @Test
    public void apkDownloadErrorsAndTheDownloadPage() throws Exception {
        // A whitespace-only URL counts as empty.
        assertEquals("empty", bridge.downloadApk(" "));
        String url = serve(exchange -> {
            if (exchange.getRequestURI().getPath().equals("/moved.apk")) {
                exchange.getResponseHeaders().set("Location", "https://127.0.0.1:1/app.apk");
                // The 302 points to https on port 1 and carries a 500-byte page that must not be
                // saved as the package.
                reply(302, "text/html", new byte[500]).handle(exchange);
            } else {
                reply(500, "text/plain", new byte[0]).handle(exchange);
            }
        });
        assertEquals("ok", bridge.downloadApk(url + "/app.apk"));
        assertTrue(updateEventsUntil("fail").stream().anyMatch(e -> e.contains("http_500")));
        // A redirect to another protocol is not followed: its page is no package.
        waitFor(() -> "ok".equals(bridge.downloadApk(url + "/moved.apk")));
        List<String> moved = updateEventsUntil("fail");
        assertTrue(moved.stream().anyMatch(e -> e.contains("http_302")));
        assertTrue(moved.stream().noneMatch(e -> e.contains("\"status\":\"done\"")));

        // openDownloadUrl hands the URL to an ACTION_VIEW intent and answers empty for an empty
        // URL.
        assertEquals("ok", onJsThread(() -> bridge.openDownloadUrl("https://dl.test/app.apk")));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://dl.test/app.apk", browser.getDataString());
        assertEquals("empty", onJsThread(() -> bridge.openDownloadUrl("")));
    }
}
