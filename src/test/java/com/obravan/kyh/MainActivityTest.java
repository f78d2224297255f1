/*
 * Robolectric tests that start MainActivity through AppTestBase and then act as the H5 page,
 * calling the bridge methods the page would use. The test also plays the system: it answers
 * pickers with receiveResult, answers permission dialogs, and grants permissions on the shadow
 * application. Each test checks what the page would see: the script last evaluated in the main
 * WebView, the URL it loaded, the intents started, or the overlay at layer 1 of the root view.
 * Calls that must run off the main thread go through onJsThread, and uploads are checked against a
 * loopback HTTP server.
 */
package com.obravan.kyh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

    @Before
    public void setUp() {
        // start builds a fresh activity for each test and clears FileProvider's cached roots, so
        // camera URIs point at this test's cache directory.
        start();
    }

    @Test
    public void startLoadsTheStartPageWithTheBridge() {
        System.out.println("page " + shadowOf(webView).getLastLoadedUrl() + ", bridge " + MainActivity.BRIDGE_NAME);
        assertEquals(activity.getString(R.string.start_url), shadowOf(webView).getLastLoadedUrl());
        assertNotNull(bridge);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
    }

    /** Answers the pick the app started with a red PNG written to the file, as the gallery or camera would. */
    private void answerPick(ShadowActivity.IntentForResult pick, File file, Intent data) throws Exception {
        // An 8 by 8 opaque red PNG is small, valid input; because it is PNG, the assertions can
        // prove that the activity re-encodes to JPEG.
        Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        image.eraseColor(0xffff0000);
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Delivers RESULT_OK for the started intent; idle then runs anything the result posted to
        // the main looper.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, data);
        idle();
    }

    /** Answers the app's last permission request, which must be for that permission, as the user would. */
    private void answerPermission(String permission, int result) {
        // Fails the test if the last request was for a different permission, then feeds the answer
        // straight into the activity's callback.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(permission, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
    }

    @Test
    public void galleryPickIsKeptAsJpegAndUploadedById() throws Exception {
        // pickImage only starts the picker; the image arrives later through the activity result.
        assertEquals("ok", bridge.pickImage());
        idle();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        File file = new File(activity.getCacheDir(), "gallery.png");
        answerPick(pick, file, new Intent().setData(Uri.fromFile(file)));

        String id = bridge.getLastPickedImageId();
        assertFalse(id.isEmpty());
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("kyh-image-picked"));
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains(id));
        // /9j/ is the base64 of the JPEG start bytes FF D8 FF, which shows the PNG was re-encoded.
        assertTrue(bridge.getPickedImageDataUrl().startsWith("data:image/jpeg;base64,/9j/"));

        String url = serve(reply(200, "application/json", "{\"url\":\"u\"}".getBytes(StandardCharsets.UTF_8)));
        JSONObject ret = new JSONObject(bridge.uploadFileById(url + "/up", "{}", "{\"k\":\"v\"}", "img", "a.jpg", id));
        assertEquals(200, ret.getInt("statusCode"));
        assertEquals("{\"url\":\"u\"}", ret.getString("data"));
        // ISO-8859-1 maps each byte to one char, so the JPEG's first bytes FF D8 appear as ÿØ
        // right after the file part's headers.
        String body = new String(lastBody, StandardCharsets.ISO_8859_1);
        assertTrue(body.contains("name=\"img\"; filename=\"a.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n\u00ff\u00d8"));
        // The JSON object {"k":"v"} passed as the third argument is expected as a plain form field
        // k with value v.
        assertTrue(body.contains("name=\"k\"\r\n\r\nv\r\n"));
    }

    @Test
    public void cameraAsksForItsPermissionThenKeepsThePhoto() throws Exception {
        bridge.pickCamera();
        idle();
        // Granting on the shadow application lets checkSelfPermission pass when the permission
        // callback retries pickCameraFromJs.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        answerPermission(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, pick.intent.getAction());
        Uri output = pick.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output is the FileProvider content URI of the fixed cache file kyh-camera.jpg.
        assertEquals("content://cn.com.tordarel.www.fileprovider/cache/kyh-camera.jpg", output.toString());
        // Camera results carry no data, so null is passed and the activity reads the file it
        // named.
        answerPick(pick, new File(activity.getCacheDir(), "kyh-camera.jpg"), null);

        // An empty id returns the latest pick, and 0xff is the first JPEG byte.
        byte[] jpeg = activity.getPickedImageBytes("");
        assertEquals((byte) 0xff, jpeg[0]);
        assertArrayEquals(jpeg, activity.getPickedImageBytes(bridge.getLastPickedImageId()));
    }

    @Test
    public void cancelledOrDeniedPicksKeepNothing() throws Exception {
        bridge.pickImage();
        idle();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        idle();
        // A cancelled picker yields status cancel.
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("cancel"));
        bridge.pickCamera();
        idle();
        // Denying the camera yields status denied, and no capture is started.
        answerPermission(Manifest.permission.CAMERA, PackageManager.PERMISSION_DENIED);
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("denied"));

        // Neither path stored an image, so the last id and the data URL both stay empty.
        assertEquals("", bridge.getLastPickedImageId());
        assertEquals("", bridge.getPickedImageDataUrl());
        assertNull(activity.getPickedImageBytes("no-such-id"));
        // An unknown id is expected to come back as an empty file error.
        assertEquals("empty file", new JSONObject(
                bridge.uploadFileById("http://127.0.0.1:9/up", "{}", "{}", "file", "a.jpg", "no-such-id")).getString("error"));
    }

    @Test
    public void locationIsAskedForUntilGranted() throws Exception {
        boolean[] allowed = new boolean[1];
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> allowed[0] = allow;

        // Runs off the main thread as the page would. Without permission it asks for fine and
        // coarse location and reports requested.
        assertEquals("requested", onJsThread(bridge::ensureLocationPermission));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The WebView's geolocation prompt is refused while the permission is missing.
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://h5", callback);
        assertFalse(allowed[0]);

        // After the grant, the same call reports granted and the prompt is allowed.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals("granted", onJsThread(bridge::ensureLocationPermission));
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://h5", callback);
        assertTrue(allowed[0]);
    }

    @Test
    public void payPageSendsAppLinksOutAndReturnsToTheMainPage() throws Exception {
        // An empty pay URL is rejected with empty before any page opens.
        assertEquals("empty", bridge.openPayUrl("", ""));
        assertEquals("ok", onJsThread(() -> bridge.openPayUrl("https://pay.test/order", "https://h5.test/paid")));
        WebView pay = page(1);
        assertEquals("https://pay.test/order", shadowOf(pay).getLastLoadedUrl());
        // The pay page sits at layer 1 and has no bridge.
        assertNull(shadowOf(pay).getJavascriptInterface(MainActivity.BRIDGE_NAME));

        // http and https links stay in the pay page (false); other schemes are handed to an app
        // through ACTION_VIEW (true).
        assertFalse(shadowOf(pay).getWebViewClient().shouldOverrideUrlLoading(pay, "https://pay.test/next"));
        assertTrue(shadowOf(pay).getWebViewClient().shouldOverrideUrlLoading(pay, "weixin://wap/pay?x=1"));
        Intent app = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, app.getAction());
        assertEquals("weixin://wap/pay?x=1", app.getDataString());

        // A URL starting with the return URL closes the pay page and is loaded in the main page
        // instead.
        assertTrue(shadowOf(pay).getWebViewClient().shouldOverrideUrlLoading(pay, "https://h5.test/paid?no=1"));
        assertNull(page(1));
        assertEquals("https://h5.test/paid?no=1", shadowOf(webView).getLastLoadedUrl());

        // openUrl likewise hands a non-web scheme to the system.
        assertEquals("ok", onJsThread(() -> bridge.openUrl("alipays://platformapi/startapp")));
        assertEquals("alipays://platformapi/startapp", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void facePageHasTheBridgeAndTheCameraAndClosesFromThePage() {
        assertEquals("empty", bridge.openFaceUrl(""));
        bridge.openFaceUrl("https://face.test/start");
        idle();
        WebView face = page(1);
        assertEquals("https://face.test/start", shadowOf(face).getLastLoadedUrl());
        // The face page has the bridge registered, so it can close itself.
        KyhNativeHttp faceBridge = (KyhNativeHttp) shadowOf(face).getJavascriptInterface(MainActivity.BRIDGE_NAME);

        // Slot 0 records a grant and slot 1 a denial.
        boolean[] granted = new boolean[2];
        PermissionRequest request = new PermissionRequest() {
            public Uri getOrigin() {
                return Uri.parse("https://face.test");
            }

            public String[] getResources() {
                return new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE};
            }

            public void grant(String[] resources) {
                granted[0] = true;
            }

            public void deny() {
                granted[1] = true;
            }
        };
        // Without CAMERA the shared chrome client denies the request; after the grant it grants
        // it.
        shadowOf(face).getWebChromeClient().onPermissionRequest(request);
        assertTrue(granted[1]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(face).getWebChromeClient().onPermissionRequest(request);
        assertTrue(granted[0]);

        // Called through the face page's bridge, this removes the overlay.
        faceBridge.hideFaceUrl();
        idle();
        assertNull(page(1));
    }

    @Test
    public void mapPickerHandsItsResultToTheMainPage() {
        bridge.openMapPicker("https://map.test/pick");
        idle();
        // Back closes the map overlay before anything else.
        activity.onBackPressed();
        assertNull(page(1));

        bridge.openMapPicker("https://map.test/pick");
        idle();
        KyhNativeHttp mapBridge = (KyhNativeHttp) shadowOf(page(1)).getJavascriptInterface(MainActivity.BRIDGE_NAME);
        // The picker's JSON result closes the overlay and reaches the main page as a
        // kyh-map-picked event carrying the object.
        mapBridge.mapPickerDone("{\"lat\":30.5,\"lng\":114.3}");
        idle();
        assertNull(page(1));
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(js.contains("kyh-map-picked"));
        assertTrue(js.contains("30.5"));
    }
}
