/*
 * Wraps one shared TextToSpeech engine for the page. attach creates the engine once and weakly
 * remembers the current activity; the engine's onInit callback sets ready; speak, stop and status
 * answer the bridge with short result strings.
 */
package com.obravan.kyh;

import android.app.Activity;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * H5 语音播报：系统 TextToSpeech 的单例封装。
 */
final class KyhTts implements TextToSpeech.OnInitListener {
    private static final KyhTts INSTANCE = new KyhTts();

    /**
     * Weak, so the singleton does not keep a finished activity alive; it is used only to launch
     * settings.
     */
    private WeakReference<Activity> activityRef = new WeakReference<>(null);
    private TextToSpeech tts;
    /**
     * Set asynchronously by onInit, hence volatile; it stays false if initialisation failed.
     */
    private volatile boolean ready;

    static KyhTts get() {
        return INSTANCE;
    }

    /** 绑定当前页面，首次调用时创建引擎。 */
    synchronized void attach(Activity activity, WebView webView) {
        if (activity == null) {
            return;
        }
        activityRef = new WeakReference<>(activity);
        if (tts == null) {
            // The application context keeps the engine independent of the activity that created
            // it, and later attaches reuse the same engine.
            tts = new TextToSpeech(activity.getApplicationContext(), this);
        }
    }

    @Override
    public void onInit(int status) {
        ready = status == TextToSpeech.SUCCESS;
        Log.i("KyhTts", "init status=" + status);
    }

    synchronized String speak(String text) {
        // Blank text returns empty before the engine is touched. not_ready covers both no attach
        // yet and an init that has not finished or has failed.
        if (text == null || text.trim().isEmpty()) {
            return "empty";
        }
        if (tts == null || !ready) {
            return "not_ready";
        }
        // QUEUE_FLUSH drops whatever is speaking or queued, so the newest text always wins.
        return tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "kyh") == TextToSpeech.SUCCESS ? "ok" : "fail";
    }

    synchronized String stop() {
        if (tts != null) {
            tts.stop();
        }
        return "ok";
    }

    synchronized String status() {
        try {
            JSONObject o = new JSONObject();
            o.put("ready", ready);
            o.put("speaking", tts != null && ready && tts.isSpeaking());
            return o.toString();
        } catch (Exception e) {
            return "{\"ready\":false,\"speaking\":false}";
        }
    }

    /** 打开系统的文字转语音设置。 */
    String openSettings() {
        Activity activity = activityRef.get();
        if (activity == null) {
            return "no_activity";
        }
        try {
            // Any failure, including no activity that handles this action, is reported as fail.
            Intent intent = new Intent("com.android.settings.TTS_SETTINGS");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            return "ok";
        } catch (Exception e) {
            return "fail";
        }
    }
}
