/*
 * Lets the page in a WebView make native calls that each return a plain string, most often JSON,
 * read synchronously. The HTTP calls (request, httpGet, downloadAsDataUrl and the two upload entry
 * points) run HttpURLConnection on the WebView's bridge thread. They report {"statusCode","data"}
 * or {"statusCode":0,"error"}, while downloadAsDataUrl returns a data URL or an empty string. UI
 * work such as toasts, pickers, in-app pages and intents is posted to the main thread through one
 * Handler. Where the page needs an answer, the calling thread waits on a CountDownLatch for a few
 * seconds and returns a default if none comes. MQTT, speech, APK update and WeChat Pay go to
 * KyhMqtt, KyhTts, KyhApkUpdate and KyhWxPay, screen actions go to MainActivity, and the activity
 * and WebView are held only through weak references.
 */
package com.obravan.kyh;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * JavaScript bridge exposed to the WebView: native HTTP requests, uploads,
 * image picking, MQTT, TTS, APK updates and external page launching.
 *
 * <p>Calls are synchronous and return plain strings (mostly JSON), so the
 * page needs no callback round-trip.
 */
public class KyhNativeHttp {

    private static final String EID_MINI_APPID = "YOUR_EID_MINI_APPID";
    /**
     * Package name used both to check whether WeChat is installed and to aim the launch intent at
     * it in startView.
     */
    private static final String WECHAT_PACKAGE = "com.tencent.mm";

    /**
     * Held weakly so this bridge does not keep the activity alive; get() can return null, which
     * many methods turn into "no_activity", "fail" or an empty string.
     */
    private final WeakReference<Activity> activityRef;
    /**
     * Weak like the activity; handed on to KyhMqtt, KyhTts and KyhApkUpdate, which receive null
     * once the view has been collected.
     */
    private final WeakReference<WebView> webViewRef;
    /**
     * Bound to the main looper, so posted runnables run on the UI thread, while the bridge methods
     * themselves are called by the WebView on a background thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public KyhNativeHttp(Activity activity, WebView webView) {
        this.activityRef = new WeakReference<>(activity);
        this.webViewRef = new WeakReference<>(webView);
        // The MQTT and TTS helpers get the activity and WebView here; mqttConnect and speak attach
        // again later with whatever references are still alive at call time.
        KyhMqtt.get().attach(activity, webView);
        KyhTts.get().attach(activity, webView);
    }

    /**
     * @param url     absolute URL
     * @param method  HTTP method; upper-cased here, defaults to GET when empty
     * @param headers JSON object, e.g. {@code {"Authorization":"Bearer ..."}};
     *                pass {@code null} or {@code "{}"} for no headers.
     * @param body    request body string; pass {@code null} when no body.
     * @return JSON string of shape {@code {"statusCode":<int>,"data":<string>}}.
     *         On IO error: {@code {"statusCode":0,"error":"<msg>"}}
     */
    @JavascriptInterface
    public String request(String url, String method, String headers, String body) {
        return requestSync(url, method, headers, body);
    }

    @JavascriptInterface
    public String httpGet(String url) {
        // Passes "{}" as headers, which requestSync parses to no headers, and an empty body, which
        // is never written for GET anyway.
        return requestSync(url, "GET", "{}", "");
    }

    /** 以 multipart 上传 base64 或 data URL 内容。 */
    @JavascriptInterface
    public String uploadFile(
            String url, String headersJson, String fieldsJson,
            String partName, String fileName, String base64OrDataUrl) {
        // Null for null, empty or undecodable input, which uploadBytes reports as
        // {"statusCode":0,"error":"empty file"} without opening a connection.
        byte[] bytes = decodeDataUrlOrBase64(base64OrDataUrl);
        // Takes the type from a data URL prefix when present, else from the file extension; e.g.
        // raw base64 with fileName "photo.PNG" becomes image/png.
        String mime = guessMime(base64OrDataUrl, fileName);
        return uploadBytes(url, headersJson, fieldsJson, partName, fileName, mime, bytes);
    }

    /**
     * 从最近选图缓存读取 JPEG 后上传。
     *
     * @param pickedImageIdOrEmpty 选图 id
     */
    @JavascriptInterface
    public String uploadFileById(
            String url, String headersJson, String fieldsJson,
            String partName, String fileName, String pickedImageIdOrEmpty) {
        Activity activity = activityRef.get();
        // Only MainActivity holds picked image bytes; with any other activity or a collected one,
        // jpeg stays null and uploadBytes returns the "empty file" error without touching the
        // network.
        byte[] jpeg = activity instanceof MainActivity
                ? ((MainActivity) activity).getPickedImageBytes(pickedImageIdOrEmpty)
                : null;
        // The MIME type is fixed to image/jpeg here, whatever extension fileName carries.
        return uploadBytes(
                url, headersJson, fieldsJson, partName, fileName, "image/jpeg", jpeg);
    }

    @JavascriptInterface
    public String getLastPickedImageId() {
        Activity activity = activityRef.get();
        // Empty string, never null, when the activity is gone or is not MainActivity.
        if (activity instanceof MainActivity) {
            return ((MainActivity) activity).getLastPickedImageId();
        }
        return "";
    }

    /**
     * 在 Java 内完成下载并转为 base64 data URL。
     */
    @JavascriptInterface
    public String downloadAsDataUrl(String url, String headersJson) {
        // Every failure path returns "" rather than error JSON: empty url, non-2xx status, empty
        // body or any exception.
        if (url == null || url.isEmpty()) {
            return "";
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);
            // Asks the server to close the connection after the response; finally calls disconnect
            // whether the download succeeds or fails.
            conn.setRequestProperty("Connection", "close");
            conn.setRequestProperty("Accept", "*/*");
            // Headers whose value is empty are skipped; malformed headersJson throws
            // JSONException, caught below, so the whole call returns "".
            if (headersJson != null && !headersJson.isEmpty()) {
                JSONObject headers = new JSONObject(headersJson);
                Iterator<String> keys = headers.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = headers.optString(key);
                    if (value != null && !value.isEmpty()) {
                        conn.setRequestProperty(key, value);
                    }
                }
            }
            int code = conn.getResponseCode();
            // Only 2xx passes; e.g. 404 returns "" without reading any body, and 204 passes here
            // but then fails the empty-body check.
            if (code < 200 || code >= 300) {
                return "";
            }
            byte[] bytes = readAllBytes(conn.getInputStream());
            if (bytes == null || bytes.length == 0) {
                return "";
            }
            String contentType = conn.getContentType();
            String mime = "image/jpeg";
            if (contentType != null && contentType.toLowerCase().startsWith("image/")) {
                int semi = contentType.indexOf(';');
                mime = (semi > 0 ? contentType.substring(0, semi) : contentType).trim();
            }
            // NO_WRAP keeps the base64 on a single line, as a data URL needs.
            return "data:" + mime + ";base64,"
                    + Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e("KyhNativeHttp", "downloadAsDataUrl failed: " + url, e);
            return "";
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private String uploadBytes(
            String url, String headersJson, String fieldsJson,
            String partName, String fileName, String mime, byte[] fileBytes) {
        HttpURLConnection conn = null;
        try {
            // Checked before any connection is opened; both return statusCode 0 JSON, the same
            // shape a network failure produces.
            if (url == null || url.isEmpty()) {
                return errorJson("empty url");
            }
            if (fileBytes == null || fileBytes.length == 0) {
                return errorJson("empty file");
            }
            String field = (partName == null || partName.isEmpty()) ? "file" : partName;
            String name = (fileName == null || fileName.isEmpty()) ? "upload.jpg" : fileName;
            String ct = (mime == null || mime.isEmpty()) ? "image/jpeg" : mime;
            // image/jpg、image/pjpeg 统一改成 image/jpeg
            if ("image/jpg".equalsIgnoreCase(ct) || "image/pjpeg".equalsIgnoreCase(ct)) {
                ct = "image/jpeg";
            }
            // Built from the current time in milliseconds; the same string appears in the
            // Content-Type header, in each part delimiter and in the closing "--boundary--" line.
            String boundary = "----KyhBoundary" + System.currentTimeMillis();

            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setConnectTimeout(15000);
            // 60 s read timeout, twice the 30 s that requestSync and downloadAsDataUrl use.
            conn.setReadTimeout(60000);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("Connection", "close");
            conn.setRequestProperty("Accept", "*/*");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            if (headersJson != null && !headersJson.isEmpty()) {
                JSONObject headers = new JSONObject(headersJson);
                Iterator<String> keys = headers.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // A caller Content-Type is dropped, since replacing the header set above would
                    // lose the boundary the body is split by.
                    if ("Content-Type".equalsIgnoreCase(key)) {
                        continue;
                    }
                    String value = headers.optString(key);
                    if (value != null && !value.isEmpty()) {
                        conn.setRequestProperty(key, value);
                    }
                }
            }

            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // Text fields are written first, one part per key in the JSONObject's key order;
            // optString turns non-string values into their string form, and "{}" or empty skips
            // them all.
            if (fieldsJson != null && !fieldsJson.isEmpty() && !"{}".equals(fieldsJson)) {
                JSONObject fields = new JSONObject(fieldsJson);
                Iterator<String> keys = fields.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    writeMultipartText(body, boundary, key, fields.optString(key, ""));
                }
            }
            // The file part always comes last, followed by the delimiter with trailing "--" that
            // ends the multipart body.
            writeMultipartFile(body, boundary, field, name, ct, fileBytes);
            body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));

            // The whole body is built in memory so its exact length is known; fixed-length
            // streaming sends it with that Content-Length instead of chunks and has to be set
            // before getOutputStream.
            byte[] payload = body.toByteArray();
            conn.setFixedLengthStreamingMode(payload.length);
            OutputStream os = conn.getOutputStream();
            os.write(payload);
            os.flush();
            os.close();

            int statusCode = conn.getResponseCode();
            InputStream is = null;
            // Status 400 and above reads the error stream; if that is null it falls back to
            // getInputStream, which throws for an error status, leaving is null so data becomes ""
            // while statusCode still holds the real code.
            try {
                is = (statusCode >= 400) ? conn.getErrorStream() : conn.getInputStream();
                if (is == null) {
                    is = conn.getInputStream();
                }
            } catch (Exception ignored) {
            }
            String data = readAll(is);
            JSONObject ret = new JSONObject();
            ret.put("statusCode", statusCode);
            ret.put("data", data != null ? data : "");
            // Logs the response length only, not its content.
            Log.i("KyhNativeHttp",
                    "UPLOAD " + url + " -> " + statusCode + " len="
                            + (data != null ? data.length() : 0));
            return ret.toString();
        } catch (Exception e) {
            Log.e("KyhNativeHttp", "upload failed: " + url, e);
            return errorJson(e.getMessage() == null ? "network error" : e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Same shape that requestSync builds inline; statusCode 0 marks that no HTTP status was
     * obtained, and the literal fallback covers a JSONException from put.
     */
    private static String errorJson(String msg) {
        try {
            JSONObject ret = new JSONObject();
            ret.put("statusCode", 0);
            ret.put("error", msg == null ? "network error" : msg);
            return ret.toString();
        } catch (Exception ignored) {
            return "{\"statusCode\":0,\"error\":\"network error\"}";
        }
    }

    private static byte[] decodeDataUrlOrBase64(String base64OrDataUrl) {
        if (base64OrDataUrl == null || base64OrDataUrl.isEmpty()) {
            return null;
        }
        // Accepts bare base64 or a data URL: for "data:image/png;base64,..." only the text after
        // the first comma is decoded, while input without the data: prefix is decoded whole.
        String raw = base64OrDataUrl.trim();
        int comma = raw.indexOf(',');
        if (raw.regionMatches(true, 0, "data:", 0, 5) && comma > 0) {
            raw = raw.substring(comma + 1);
        }
        try {
            // Malformed base64 makes decode throw IllegalArgumentException, which is mapped to
            // null.
            return Base64.decode(raw, Base64.DEFAULT);
        } catch (Exception e) {
            return null;
        }
    }

    private static String guessMime(String base64OrDataUrl, String fileName) {
        // For "data:image/png;base64,..." colon is 4 and semi is 14, so substring(5, 14) gives
        // "image/png"; a data URL with no ';' after the colon falls through to the extension
        // check.
        if (base64OrDataUrl != null && base64OrDataUrl.regionMatches(true, 0, "data:", 0, 5)) {
            int semi = base64OrDataUrl.indexOf(';');
            int colon = base64OrDataUrl.indexOf(':');
            if (colon >= 0 && semi > colon) {
                return base64OrDataUrl.substring(colon + 1, semi);
            }
        }
        // Case-insensitive check that knows only .png and .gif; anything else, including a null
        // name, is image/jpeg.
        String lower = fileName == null ? "" : fileName.toLowerCase();
        if (lower.endsWith(".png")) {
            return "image/png";
        }
        if (lower.endsWith(".gif")) {
            return "image/gif";
        }
        return "image/jpeg";
    }

    private static void writeMultipartText(
            ByteArrayOutputStream out, String boundary, String name, String value) throws Exception {
        // One text part: delimiter, disposition with the field name, blank line, UTF-8 value, then
        // CRLF before the next delimiter.
        out.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
        out.write((value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
        out.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    private static void writeMultipartFile(
            ByteArrayOutputStream out, String boundary, String partName,
            String fileName, String mime, byte[] fileBytes) throws Exception {
        out.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
        // Same layout as a text part plus a filename and a Content-Type line; the trailing CRLF
        // separates the raw bytes from the next delimiter.
        out.write(("Content-Disposition: form-data; name=\"" + partName + "\"; filename=\""
                + fileName + "\"\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(("Content-Type: " + mime + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(fileBytes);
        out.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] readAllBytes(InputStream is) throws Exception {
        // A null stream gives an empty array, which downloadAsDataUrl treats as failure; otherwise
        // reads to end of stream in 8 KB chunks.
        if (is == null) {
            return new byte[0];
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = is.read(chunk)) >= 0) {
            buf.write(chunk, 0, n);
        }
        return buf.toByteArray();
    }

    private String requestSync(String url, String method, String headers, String body) {
        HttpURLConnection conn = null;
        try {
            // A null or malformed url throws inside the try and comes back as statusCode 0 JSON.
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Upper-casing lets "post" work; an unknown method makes setRequestMethod throw
            // ProtocolException, also reported as statusCode 0.
            String m = (method == null || method.isEmpty()) ? "GET" : method.toUpperCase();
            conn.setRequestMethod(m);
            conn.setDoInput(true);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);
            // Ask for the connection to be closed after each request.
            conn.setRequestProperty("Connection", "close");
            conn.setRequestProperty("Accept", "*/*");

            if (headers != null && !headers.isEmpty()) {
                JSONObject h = new JSONObject(headers);
                Iterator<String> keys = h.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    // Unlike the upload path, every header from the JSON is set as given,
                    // including Content-Type and empty values.
                    conn.setRequestProperty(k, h.optString(k));
                }
            }

            // A body is written for every method except GET and DELETE.
            if (body != null && !body.isEmpty() && !"GET".equals(m) && !"DELETE".equals(m)) {
                // 显式 UTF-8 编码
                byte[] payload = body.getBytes(StandardCharsets.UTF_8);
                // Needed before getOutputStream; non-GET requests with an empty body skip this
                // block and send no body.
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                os.write(payload);
                os.flush();
                os.close();
            }

            int statusCode = conn.getResponseCode();
            String respBody;
            InputStream is = null;
            try {
                is = (statusCode >= 400) ? conn.getErrorStream() : conn.getInputStream();
                // Same stream choice as uploadBytes: an error status with no error stream ends
                // with an empty data string.
                if (is == null) is = conn.getInputStream();
            } catch (Exception ignored) {
            }
            respBody = readAll(is);

            JSONObject ret = new JSONObject();
            ret.put("statusCode", statusCode);
            ret.put("data", respBody == null ? "" : respBody);
            // Logs method, url, status and body length, not the body.
            Log.i("KyhNativeHttp", m + " " + url + " -> " + statusCode +
                    " len=" + (respBody == null ? 0 : respBody.length()));
            return ret.toString();
        } catch (Exception e) {
            Log.e("KyhNativeHttp", "request failed: " + url, e);
            try {
                // Inline copy of the errorJson shape, with the same literal fallback if building
                // the JSON fails.
                JSONObject ret = new JSONObject();
                ret.put("statusCode", 0);
                ret.put("error", e.getMessage() == null ? "network error" : e.getMessage());
                return ret.toString();
            } catch (Exception ignored) {
                return "{\"statusCode\":0,\"error\":\"network error\"}";
            }
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** Native toast shown on the main thread. */
    @JavascriptInterface
    public String toast(String msg) {
        Activity act = activityRef.get();
        // Returned when the activity has been collected; nothing is queued.
        if (act == null) return "no_activity";
        final String m = msg == null ? "" : msg;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread; "ok" is returned as soon as the toast is queued, before
                // it shows.
                Toast.makeText(act, m, Toast.LENGTH_SHORT).show();
            }
        });
        return "ok";
    }

    @JavascriptInterface
    public String mqttConnect(String configJson) {
        Activity act = activityRef.get();
        // Re-attaches the current references, asks MainActivity for notification permission, then
        // connects with "{}" when no config is given; "ok" only means the call was handed on.
        KyhMqtt.get().attach(act, webViewRef.get());
        if (act instanceof MainActivity) {
            ((MainActivity) act).requestMqttNotificationPermission();
        }
        KyhMqtt.get().connect(configJson == null ? "{}" : configJson);
        return "ok";
    }

    @JavascriptInterface
    public String mqttDisconnect() {
        KyhMqtt.get().disconnect();
        return "ok";
    }

    @JavascriptInterface
    public String ensureLocationPermission() {
        Activity act = activityRef.get();
        // Any activity other than MainActivity is reported "denied" without asking.
        if (!(act instanceof MainActivity)) return "denied";
        final String[] result = {"denied"};
        final CountDownLatch latch = new CountDownLatch(1);
        // The check runs on the main thread while this thread waits up to 2 s; if the answer comes
        // late or the wait is interrupted, the initial "denied" is returned even though the check
        // may still finish.
        mainHandler.post(() -> {
            try {
                result[0] = ((MainActivity) act).ensureLocationPermission();
            } catch (Exception e) {
                result[0] = "denied";
            }
            latch.countDown();
        });
        try {
            latch.await(2, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag so code further up this thread still sees it.
            Thread.currentThread().interrupt();
        }
        return result[0];
    }

    @JavascriptInterface
    public String mqttPublish(String topic, String payload, int qos) {
        // Always returns "ok", whatever publish does with topic, payload or qos.
        KyhMqtt.get().publish(topic, payload, qos);
        return "ok";
    }

    @JavascriptInterface
    public String getAppInfo() {
        // Passes null to appInfo once the activity has been collected.
        return KyhApkUpdate.appInfo(activityRef.get());
    }

    @JavascriptInterface
    public String downloadApk(String url) {
        Activity act = activityRef.get();
        if (act == null) return "no_activity";
        // Called directly on the bridge thread, unlike installApk, and returns KyhApkUpdate's
        // string unchanged.
        return KyhApkUpdate.download(act, webViewRef.get(), url);
    }

    @JavascriptInterface
    public String installApk() {
        Activity act = activityRef.get();
        if (act == null) return "no_activity";
        final String[] result = {"fail"};
        final CountDownLatch latch = new CountDownLatch(1);
        // Install runs on the main thread with a 4 s wait; countDown sits in finally so an
        // exception in install still releases the waiting thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    result[0] = KyhApkUpdate.install(act, webViewRef.get());
                } finally {
                    latch.countDown();
                }
            }
        });
        try {
            latch.await(4, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        return result[0];
    }

    @JavascriptInterface
    public String openDownloadUrl(String url) {
        Activity act = activityRef.get();
        if (act == null) return "no_activity";
        final String[] result = {"fail"};
        final CountDownLatch latch = new CountDownLatch(1);
        // Same 4 s main-thread handoff as installApk; a timeout leaves "fail".
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    result[0] = KyhApkUpdate.openBrowser(act, url);
                } finally {
                    latch.countDown();
                }
            }
        });
        try {
            latch.await(4, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        return result[0];
    }

    @JavascriptInterface
    public String getPickedImageDataUrl() {
        Activity act = activityRef.get();
        if (act instanceof MainActivity) {
            String url = ((MainActivity) act).getLastPickedImageDataUrl();
            // Null from MainActivity becomes "", so the page always receives a string.
            return url == null ? "" : url;
        }
        return "";
    }

    @JavascriptInterface
    public String pickImage() {
        Activity act = activityRef.get();
        if (!(act instanceof MainActivity)) {
            return "no_activity";
        }
        // "ok" only means the picker request is queued; the chosen image is not part of this
        // return value.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ((MainActivity) act).pickImageFromJs();
            }
        });
        return "ok";
    }

    @JavascriptInterface
    public String pickCamera() {
        Activity act = activityRef.get();
        if (!(act instanceof MainActivity)) {
            return "no_activity";
        }
        // Same as pickImage but for the camera; the photo is not part of this return value.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ((MainActivity) act).pickCameraFromJs();
            }
        });
        return "ok";
    }

    @JavascriptInterface
    public String openUrl(String url) {
        // Empty returnUrl is what MainActivity.openPayUrl receives for http(s) links opened this
        // way.
        return openPayUrl(url, "");
    }

    @JavascriptInterface
    public String openPayUrl(String url, String returnUrl) {
        if (url == null || url.isEmpty()) {
            return "empty";
        }
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicBoolean ok = new AtomicBoolean(false);
        // startView runs on the main thread and this thread waits up to 4 s; only a true result
        // within that time gives "ok", so a late start reports "fail" even if the page opens
        // afterwards.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    ok.set(startView(url, false, returnUrl));
                } finally {
                    latch.countDown();
                }
            }
        });
        try {
            latch.await(4, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        return ok.get() ? "ok" : "fail";
    }

    /** 调起原生微信支付。 */
    @JavascriptInterface
    public String wxPay(final String payJson) {
        final Activity act = activityRef.get();
        if (act == null) return "fail";
        final CountDownLatch latch = new CountDownLatch(1);
        final String[] result = {"fail"};
        // Runs KyhWxPay.pay on the main thread; if it has not returned within 4 s, "fail" is
        // reported.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    result[0] = KyhWxPay.pay(act, payJson);
                } finally {
                    latch.countDown();
                }
            }
        });
        try {
            latch.await(4, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        return result[0];
    }

    /** 在 App 内打开人脸核身页，结束后由 JS 调用 hideFaceUrl。 */
    @JavascriptInterface
    public String openFaceUrl(final String url) {
        if (url == null || url.isEmpty()) {
            return "empty";
        }
        final Activity act = activityRef.get();
        if (!(act instanceof MainActivity)) {
            return "no_activity";
        }
        // Url and activity are checked on the calling thread before the open is posted;
        // hideFaceUrl is the matching call that removes the face page.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ((MainActivity) act).openFaceUrl(url);
            }
        });
        return "ok";
    }

    @JavascriptInterface
    public String hideFaceUrl() {
        final Activity act = activityRef.get();
        if (!(act instanceof MainActivity)) {
            return "no_activity";
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ((MainActivity) act).hideFaceWebView();
            }
        });
        return "ok";
    }

    @JavascriptInterface
    public String openMapPicker(final String url) {
        if (url == null || url.isEmpty()) {
            return "empty";
        }
        final Activity act = activityRef.get();
        if (!(act instanceof MainActivity)) {
            return "no_activity";
        }
        // Same checks as openFaceUrl; hideMapPicker and mapPickerDone are the calls that close it.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ((MainActivity) act).openMapPicker(url);
            }
        });
        return "ok";
    }

    @JavascriptInterface
    public String hideMapPicker() {
        final Activity act = activityRef.get();
        if (!(act instanceof MainActivity)) {
            return "no_activity";
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ((MainActivity) act).hideMapPickerWebView();
            }
        });
        return "ok";
    }

    @JavascriptInterface
    public String mapPickerDone(final String json) {
        final Activity act = activityRef.get();
        if (!(act instanceof MainActivity)) {
            return "no_activity";
        }
        // Passes the page's JSON unchanged to MainActivity on the main thread, null included.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ((MainActivity) act).onMapPickerDone(json);
            }
        });
        return "ok";
    }

    @JavascriptInterface
    public String speak(String text) {
        // Re-attaches before every speak so KyhTts uses the references alive at call time.
        KyhTts.get().attach(activityRef.get(), webViewRef.get());
        return KyhTts.get().speak(text);
    }

    @JavascriptInterface
    public String stopSpeak() {
        return KyhTts.get().stop();
    }

    @JavascriptInterface
    public String ttsStatus() {
        return KyhTts.get().status();
    }

    @JavascriptInterface
    public String openTtsSettings() {
        return KyhTts.get().openSettings();
    }

    @JavascriptInterface
    public String launchEid(String appId, String url) {
        Activity act = activityRef.get();
        // Without an activity the result is "unsupported".
        if (act == null) {
            return "unsupported";
        }
        // Without WeChat, a given url is opened through openUrl, which blocks up to 4 s, and "ok"
        // is returned whether or not it opened; with no url the result is "no_wechat".
        if (!isWeChatInstalled(act)) {
            if (url != null && !url.isEmpty()) {
                openUrl(url);
                return "ok";
            }
            return "no_wechat";
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Only a url starting with "weixin" is sent to the WeChat package; other urls take
                // the normal startView routing, so http(s) opens in the app.
                if (url != null && !url.isEmpty()) {
                    startView(url, url.toLowerCase().startsWith("weixin"), "");
                    return;
                }
                try {
                    String path = "pages/huiyan/index";
                    // The path is URL-encoded into the deep link, turning each '/' into %2F; if
                    // encoding throws, the link is sent without a path.
                    String businessUrl = "weixin://dl/business/?appid=" + EID_MINI_APPID
                            + "&path=" + URLEncoder.encode(path, "UTF-8");
                    startView(businessUrl, true, "");
                } catch (Exception ignored) {
                    startView("weixin://dl/business/?appid=" + EID_MINI_APPID, true, "");
                }
            }
        });
        return "ok";
    }

    private boolean startView(String url, boolean preferWeChat, String returnUrl) {
        Activity act = activityRef.get();
        if (act == null) {
            return false;
        }
        String lower = url.toLowerCase();
        if (!preferWeChat && (lower.startsWith("http://") || lower.startsWith("https://"))
                && act instanceof MainActivity) {
            ((MainActivity) act).openPayUrl(url, returnUrl);
            return true;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Lets the target activity open in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With WeChat preferred and installed, the intent is pinned to its package; if WeChat
        // cannot handle it, the package is cleared and the general attempt below runs.
        if (preferWeChat && isWeChatInstalled(act)) {
            intent.setPackage(WECHAT_PACKAGE);
            try {
                act.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException ignored) {
                intent.setPackage(null);
            }
        }
        try {
            act.startActivity(intent);
            return true;
        } catch (Exception e) {
            // Failures are logged and a toast is shown; every caller runs startView on the main
            // thread, which that toast requires.
            Log.e("KyhNativeHttp", "open url failed: " + url, e);
            Toast.makeText(act, "无法打开页面", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    private static boolean isWeChatInstalled(Activity act) {
        try {
            // Throws NameNotFoundException when the package is not found, which maps to false.
            act.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static String readAll(InputStream is) throws Exception {
        // A null stream gives ""; otherwise the whole body is decoded as UTF-8 regardless of the
        // response charset, and the stream is closed.
        if (is == null) return "";
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = is.read(buf)) != -1) bos.write(buf, 0, n);
        is.close();
        return bos.toString("UTF-8");
    }
}
