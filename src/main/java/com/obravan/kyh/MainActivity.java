/*
 * Hosts the H5 app in a WebView inside a FrameLayout. Pay, face and map pages open as WebViews
 * over it and are closed by the back key or by the page. One KyhNativeHttp bridge instance is
 * given to the main, face and map pages; it calls the package-private methods here to open pages,
 * ask for permissions and pick images. Results go back to the main page as window CustomEvents
 * through dispatch. Picked images are re-encoded as JPEG and kept in memory under random ids for
 * the bridge to fetch later.
 */
package com.obravan.kyh;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * 启动页：WebView 加载 H5，并注入 KyhNativeHttp 桥。
 */
public class MainActivity extends Activity {
    static final String BRIDGE_NAME = "KyhNativeHttp";

    private static final int REQ_PICK_IMAGE = 1001;
    private static final int REQ_CAMERA = 1002;
    private static final int REQ_PERM_CAMERA = 1003;
    private static final int REQ_PERM_LOCATION = 1004;
    private static final int REQ_PERM_NOTIFY = 1005;

    private FrameLayout root;
    private WebView webView;
    private WebView payWebView;
    private WebView faceWebView;
    private WebView mapWebView;
    private KyhNativeHttp bridge;
    /**
     * Guarded by its own monitor because onActivityResult writes on the main thread while the
     * bridge reads from the page's JavaScript thread.
     */
    private final Map<String, byte[]> pickedImages = new HashMap<>();
    /**
     * Empty until the first successful pick, so lookups by an empty id return null until then.
     */
    private String lastPickedImageId = "";

    /**
     * Shared by every WebView made here, so all pages get the same permission answers.
     */
    private final WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Answers with the app's current location permission and retain=false, so the page is
            // asked again next time instead of the answer being remembered.
            callback.invoke(origin, locationGranted(), false);
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            if (granted(Manifest.permission.CAMERA)) {
                // Grants every resource the page asked for once the app holds CAMERA; otherwise it
                // denies the whole request.
                request.grant(request.getResources());
            } else {
                request.deny();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = new FrameLayout(this);
        // The main page sits at index 0 of root; overlays are added after it and are drawn on top.
        webView = newWebView(new WebViewClient());
        root.addView(webView);
        setContentView(root);
        bridge = new KyhNativeHttp(this, webView);
        webView.addJavascriptInterface(bridge, BRIDGE_NAME);
        webView.loadUrl(getString(R.string.start_url));
        KyhMqtt.get().tryConnectFromPrefs(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        KyhMqtt.get().notifyAppForeground();
    }

    @Override
    protected void onStop() {
        KyhMqtt.get().notifyAppBackground();
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Back closes the topmost kind of overlay first, in the order map, face, pay, then walks
        // the main page's history, and only then leaves.
        if (mapWebView != null) {
            hideMapPickerWebView();
        } else if (faceWebView != null) {
            hideFaceWebView();
        } else if (payWebView != null) {
            payWebView = close(payWebView);
        } else if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    private WebView newWebView(WebViewClient client) {
        WebView wv = new WebView(this);
        WebSettings s = wv.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setGeolocationEnabled(true);
        wv.setWebViewClient(client);
        wv.setWebChromeClient(chromeClient);
        return wv;
    }

    /** 在主页面之上打开一个 WebView，替换同类的旧页面。 */
    private WebView overlay(WebView old, String url, WebViewClient client, boolean withBridge) {
        // The old view of the same kind is removed first, so at most one page of each kind is
        // open; the caller stores the returned view.
        close(old);
        WebView wv = newWebView(client);
        if (withBridge) {
            // Face and map pages get the bridge; the pay page does not.
            wv.addJavascriptInterface(bridge, BRIDGE_NAME);
        }
        root.addView(wv);
        wv.loadUrl(url);
        return wv;
    }

    private WebView close(WebView wv) {
        if (wv != null) {
            root.removeView(wv);
            wv.destroy();
        }
        // Returning null lets callers clear their field in the same statement.
        return null;
    }

    /** 向主页面派发 window 事件；detail 为 JSON 文本时按对象传递。 */
    private void dispatch(String event, String detail) {
        // quote turns detail into a JavaScript string literal. Example: {"lat":1} parses to an
        // object, while abc fails JSON.parse and is passed as the string abc.
        String q = JSONObject.quote(detail == null ? "" : detail);
        webView.evaluateJavascript("(function(){var d;try{d=JSON.parse(" + q + ");}catch(e){d=" + q
                + ";}window.dispatchEvent(new CustomEvent('" + event + "',{detail:d}));})();", null);
    }

    private boolean granted(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean locationGranted() {
        return granted(Manifest.permission.ACCESS_FINE_LOCATION) || granted(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    void openPayUrl(String url, String returnUrl) {
        final String back = returnUrl == null ? "" : returnUrl;
        payWebView = overlay(payWebView, url, new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String u) {
                if (!back.isEmpty() && u.startsWith(back)) {
                    payWebView = close(payWebView);
                    webView.loadUrl(u);
                    return true;
                }
                // Lower-casing is used only for the scheme test; http and https links stay inside
                // the pay page.
                String lower = u.toLowerCase();
                if (lower.startsWith("http://") || lower.startsWith("https://")) {
                    return false;
                }
                try {
                    // Any other scheme goes to whichever app handles it. With no such app it is
                    // only logged, and the pay page stays open.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u)));
                } catch (ActivityNotFoundException e) {
                    Log.w("MainActivity", "no app for " + u);
                }
                return true;
            }
        }, false);
    }

    void openFaceUrl(String url) {
        faceWebView = overlay(faceWebView, url, new WebViewClient(), true);
    }

    void hideFaceWebView() {
        faceWebView = close(faceWebView);
    }

    void openMapPicker(String url) {
        mapWebView = overlay(mapWebView, url, new WebViewClient(), true);
    }

    void hideMapPickerWebView() {
        mapWebView = close(mapWebView);
    }

    void onMapPickerDone(String json) {
        hideMapPickerWebView();
        dispatch("kyh-map-picked", json);
    }

    String ensureLocationPermission() {
        if (locationGranted()) {
            return "granted";
        }
        // Returns at once. This activity does not act on the location result, so the page learns
        // the outcome from a later call.
        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, REQ_PERM_LOCATION);
        return "requested";
    }

    void requestMqttNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !granted(Manifest.permission.POST_NOTIFICATIONS)) {
            // Only Android 13 and later needs this runtime permission. The request is posted to
            // the UI thread because the caller may be on the page's thread.
            runOnUiThread(() -> requestPermissions(
                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_PERM_NOTIFY));
        }
    }

    void pickImageFromJs() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startPick(intent, REQ_PICK_IMAGE);
    }

    void pickCameraFromJs() {
        // Without CAMERA this only asks. onRequestPermissionsResult calls back here on a grant, so
        // the capture continues without the page calling again.
        if (!granted(Manifest.permission.CAMERA)) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_PERM_CAMERA);
            return;
        }
        // The camera app writes to the fixed cache file through a FileProvider content URI with
        // read and write grants, and each capture overwrites the last one.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", cameraFile());
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startPick(intent, REQ_CAMERA);
    }

    private File cameraFile() {
        return new File(getCacheDir(), "kyh-camera.jpg");
    }

    private void startPick(Intent intent, int requestCode) {
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            // If no app handles the intent, the page is told the pick failed.
            dispatch("kyh-image-picked", "{\"status\":\"fail\"}");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the camera request is acted on; location and notification results are ignored here.
        if (requestCode != REQ_PERM_CAMERA) {
            return;
        }
        // Only the first result is read, since the camera request asks for one permission.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pickCameraFromJs();
        } else {
            dispatch("kyh-image-picked", "{\"status\":\"denied\"}");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQ_PICK_IMAGE && requestCode != REQ_CAMERA) {
            return;
        }
        if (resultCode != RESULT_OK) {
            dispatch("kyh-image-picked", "{\"status\":\"cancel\"}");
            return;
        }
        // A camera result carries no data Uri, so the photo is read back from the file the camera
        // was told to write; a gallery pick supplies its Uri in data.
        Uri src = requestCode == REQ_CAMERA ? Uri.fromFile(cameraFile()) : (data == null ? null : data.getData());
        byte[] jpeg = null;
        try (InputStream in = src == null ? null : getContentResolver().openInputStream(src)) {
            // Decoding and re-compressing at quality 90 stores every source format as JPEG. A null
            // Uri, stream or bitmap leaves jpeg null.
            Bitmap bitmap = in == null ? null : BitmapFactory.decodeStream(in);
            if (bitmap != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                jpeg = out.toByteArray();
            }
        } catch (Exception e) {
            Log.e("MainActivity", "read picked image failed", e);
        }
        // Any read or decode failure ends with status fail, and nothing is stored.
        if (jpeg == null || jpeg.length == 0) {
            dispatch("kyh-image-picked", "{\"status\":\"fail\"}");
            return;
        }
        // Each pick gets a fresh UUID, so earlier picks stay retrievable by their own ids.
        String id = UUID.randomUUID().toString();
        synchronized (pickedImages) {
            pickedImages.put(id, jpeg);
            lastPickedImageId = id;
        }
        dispatch("kyh-image-picked", "{\"status\":\"ok\",\"id\":\"" + id + "\"}");
    }

    /** @param id 选图 id；为空时取最近一次 */
    byte[] getPickedImageBytes(String id) {
        synchronized (pickedImages) {
            // A null or empty id means the latest pick; an unknown id gives null.
            return pickedImages.get(id == null || id.isEmpty() ? lastPickedImageId : id);
        }
    }

    String getLastPickedImageId() {
        synchronized (pickedImages) {
            return lastPickedImageId;
        }
    }

    String getLastPickedImageDataUrl() {
        byte[] jpeg = getPickedImageBytes("");
        // NO_WRAP keeps the base64 on one line, so the data URL has no line breaks; with no pick
        // the result is an empty string.
        return jpeg == null ? "" : "data:image/jpeg;base64," + Base64.encodeToString(jpeg, Base64.NO_WRAP);
    }
}
