/*
 * Singleton bridge between the page in a WebView and KyhMqttKeepAliveService. Page commands become
 * intents to that service: START with a config JSON, STOP, and app background/foreground notices.
 * Publishing is passed to a static method of the service. Messages return to the page through emit
 * as 'kyh-mqtt' window events. attach must come first: connect, disconnect, lifecycle notices,
 * emit and toast read the activity or WebView it stores and do nothing when they are empty. Toasts
 * are handled so only the newest one is visible.
 */
package com.obravan.kyh;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * H5 ↔ 后台常驻 MQTT 桥接。
 */
final class KyhMqtt {
    /**
     * Eagerly created. get() always returns this one object.
     */
    private static final KyhMqtt INSTANCE = new KyhMqtt();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Empty references until attach, so get() returns null before then.
     */
    private WeakReference<Activity> activityRef = new WeakReference<>(null);
    private WeakReference<WebView> webViewRef = new WeakReference<>(null);
    /**
     * Read and written only inside runnables on mainHandler, so access stays on the main thread.
     */
    private Toast lastToast;

    static KyhMqtt get() {
        return INSTANCE;
    }

    /**
     * Replaces any earlier pair. Calling it again after the activity is recreated points events at
     * the new WebView.
     */
    void attach(Activity activity, WebView webView) {
        this.activityRef = new WeakReference<>(activity);
        this.webViewRef = new WeakReference<>(webView);
    }

    void connect(String configJson) {
        Activity activity = activityRef.get();
        // The application context comes from the attached activity. Without one the call is
        // dropped silently.
        Context appCtx = activity != null ? activity.getApplicationContext() : null;
        if (appCtx == null) {
            return;
        }
        Intent intent = new Intent(appCtx, KyhMqttKeepAliveService.class);
        intent.setAction("com.obravan.kyh.mqtt.START");
        // A null config is sent as '{}', so the START intent always carries the configJson extra.
        intent.putExtra("configJson", configJson == null ? "{}" : configJson);
        startKeepAlive(appCtx, intent);
    }

    /** 从本地配置自动拉起保活。 */
    void tryConnectFromPrefs(Context context) {
        if (context == null) {
            return;
        }
        Context appCtx = context.getApplicationContext();
        // Does nothing unless the service reports a usable config. No configJson extra is sent on
        // this path, and no attached activity is needed.
        if (!KyhMqttKeepAliveService.hasUsableConfig(appCtx)) {
            return;
        }
        Intent intent = new Intent(appCtx, KyhMqttKeepAliveService.class);
        intent.setAction("com.obravan.kyh.mqtt.START");
        startKeepAlive(appCtx, intent);
    }

    void disconnect() {
        Activity activity = activityRef.get();
        Context appCtx = activity != null ? activity.getApplicationContext() : null;
        if (appCtx == null) {
            return;
        }
        Intent intent = new Intent(appCtx, KyhMqttKeepAliveService.class);
        intent.setAction("com.obravan.kyh.mqtt.STOP");
        // STOP uses plain startService, and any exception it throws is ignored.
        try {
            appCtx.startService(intent);
        } catch (Exception ignored) {
        }
    }

    void publish(String topic, String payload, int qos) {
        // Goes straight to the service's static method without reading the activity.
        KyhMqttKeepAliveService.publishFromApp(topic, payload, qos);
    }

    void notifyAppBackground() {
        sendLifecycle("com.obravan.kyh.mqtt.APP_BACKGROUND");
    }

    void notifyAppForeground() {
        sendLifecycle("com.obravan.kyh.mqtt.APP_FOREGROUND");
    }

    private void sendLifecycle(String action) {
        // Notices are dropped while the service is not running, so backgrounding or foregrounding
        // the app never starts it.
        if (!KyhMqttKeepAliveService.isRunning()) {
            return;
        }
        Activity activity = activityRef.get();
        Context appCtx = activity != null ? activity.getApplicationContext() : null;
        if (appCtx == null) {
            return;
        }
        Intent intent = new Intent(appCtx, KyhMqttKeepAliveService.class);
        intent.setAction(action);
        startKeepAlive(appCtx, intent);
    }

    /**
     * On Android 8 and later, startForegroundService is used, and the service is then expected to
     * call startForeground promptly. Exceptions are only logged.
     */
    private void startKeepAlive(Context appCtx, Intent intent) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                appCtx.startForegroundService(intent);
            } else {
                appCtx.startService(intent);
            }
        } catch (Exception e) {
            Log.e("KyhMqtt", "start keep-alive failed", e);
        }
    }

    /**
     * Callable from any thread; the script itself runs through runOnUiThread. Null topic or
     * payload becomes ''.
     */
    void emit(final String type, final String topic, final String payload) {
        final WebView webView = webViewRef.get();
        Activity activity = activityRef.get();
        if (webView == null || activity == null) {
            return;
        }
        try {
            JSONObject detail = new JSONObject();
            detail.put("type", type);
            detail.put("topic", topic == null ? "" : topic);
            detail.put("payload", payload == null ? "" : payload);
            // The detail JSON is quoted into a JS string literal and parsed in the page, and the
            // whole script is wrapped in try/catch, so a malformed payload cannot throw in the
            // page. For example, type 'message' with topic 't' dispatches 'kyh-mqtt' with detail
            // {type:'message', topic:'t', payload:...}.
            final String js = "(function(){try{var d=JSON.parse("
                    + JSONObject.quote(detail.toString())
                    + ");window.dispatchEvent(new CustomEvent('kyh-mqtt',{detail:d}));}catch(e){}})();";
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.evaluateJavascript(js, null);
                }
            });
        } catch (Exception e) {
            Log.w("KyhMqtt", "emit failed", e);
        }
    }

    /**
     * A missing activity or a null or empty message is ignored.
     */
    void toast(final String message) {
        Activity activity = activityRef.get();
        if (activity == null || message == null || message.isEmpty()) {
            return;
        }
        final Context appCtx = activity.getApplicationContext();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Cancels the previous toast and its pending hide, so during a burst only the
                // newest message shows, each for at most 2 s.
                mainHandler.removeCallbacks(hideToast);
                if (lastToast != null) {
                    lastToast.cancel();
                    lastToast = null;
                }
                lastToast = Toast.makeText(appCtx, message, Toast.LENGTH_SHORT);
                lastToast.show();
                mainHandler.postDelayed(hideToast, 2000L);
            }
        });
    }

    /**
     * Kept as a single field so toast can cancel a pending run with removeCallbacks before
     * scheduling a new one.
     */
    private final Runnable hideToast = new Runnable() {
        @Override
        public void run() {
            if (lastToast != null) {
                lastToast.cancel();
                lastToast = null;
            }
        }
    };
}
