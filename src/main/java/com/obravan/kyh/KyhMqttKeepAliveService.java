/*
 * Keeps one MQTT connection alive inside a foreground service. Start commands save the config JSON
 * to private preferences, and a single worker thread builds the Paho client from it, connects,
 * subscribes and reports each step through KyhMqtt.get().emit; incoming messages are forwarded the
 * same way. A one-shot wakeup alarm, re-armed on every START and ALARM_PING command, sends a
 * broadcast to KyhMqttPingReceiver every five minutes, and an ALARM_PING command reconnects only
 * if the link is down. The static running field lets publishFromApp reach the live client from any
 * thread. STOP clears the saved config, cancels the alarm and tears everything down.
 */
package com.obravan.kyh;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MQTT 前台保活服务：按本地保存的配置连接、订阅，消息经 KyhMqtt 推给 H5；
 * 心跳闹钟（KyhMqttPingReceiver）定时检查并重连。
 *
 * <p>配置 JSON：host、port（默认 1883）、clientId、username、password、topics（字符串数组）。
 */
public class KyhMqttKeepAliveService extends Service implements MqttCallback {
    static final String ACTION_START = "com.obravan.kyh.mqtt.START";
    static final String ACTION_STOP = "com.obravan.kyh.mqtt.STOP";
    static final String ACTION_APP_BACKGROUND = "com.obravan.kyh.mqtt.APP_BACKGROUND";
    static final String ACTION_APP_FOREGROUND = "com.obravan.kyh.mqtt.APP_FOREGROUND";
    static final String ACTION_ALARM_PING = "com.obravan.kyh.mqtt.ALARM_PING";

    private static final String PREFS = "kyh_mqtt";
    private static final String KEY_CONFIG = "configJson";
    private static final String CHANNEL_ID = "kyh_mqtt";
    private static final int NOTIFICATION_ID = 2190;
    /**
     * 5 * 60 * 1000 = 300000 ms, the delay of each one-shot ping alarm.
     */
    private static final long PING_INTERVAL_MS = 5 * 60 * 1000L;

    /**
     * Set in onCreate and cleared in onDestroy; volatile because publishFromApp and isRunning read
     * it from threads other than the main one.
     */
    private static volatile KyhMqttKeepAliveService running;

    /**
     * One thread runs every connect and closeClient in the order they were submitted, so a ping
     * reconnect never overlaps a fresh-config connect or a close.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Written only on the worker thread but read by publishFromApp from any thread; it is null
     * while no client is held.
     */
    private volatile MqttClient client;
    /**
     * Starts true and is flipped by the APP_BACKGROUND and APP_FOREGROUND commands; messageArrived
     * toasts payloads only while it is false.
     */
    private volatile boolean appForeground = true;

    /** 本地是否保存了可连接的配置。 */
    static boolean hasUsableConfig(Context context) {
        return config(context) != null;
    }

    static boolean isRunning() {
        return running != null;
    }

    /**
     * Publishes on the caller's thread with retain off, and a null payload is sent as zero bytes.
     * With no service, no client or a dropped link, it emits an error event for that topic instead
     * of throwing.
     */
    static void publishFromApp(String topic, String payload, int qos) {
        KyhMqttKeepAliveService svc = running;
        MqttClient c = svc == null ? null : svc.client;
        if (c == null || !c.isConnected()) {
            KyhMqtt.get().emit("error", topic, "not connected");
            return;
        }
        try {
            c.publish(topic, (payload == null ? "" : payload).getBytes(StandardCharsets.UTF_8), qos, false);
        } catch (Exception e) {
            Log.w("KyhMqttService", "publish failed", e);
            KyhMqtt.get().emit("error", topic, String.valueOf(e.getMessage()));
        }
    }

    /**
     * Returns the saved config only when it parses as a JSON object with a non-empty host. A
     * missing entry, broken JSON or an empty host each give null, which hasUsableConfig and
     * connect treat as unusable.
     */
    private static JSONObject config(Context context) {
        String json = prefs(context).getString(KEY_CONFIG, null);
        try {
            JSONObject c = json == null ? null : new JSONObject(json);
            return c != null && !c.optString("host").isEmpty() ? c : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a sticky restart, counts as START, so the service reconnects from
        // the saved config.
        String action = intent == null || intent.getAction() == null ? ACTION_START : intent.getAction();
        if (ACTION_STOP.equals(action)) {
            // Removing the config keeps a later sticky restart from reconnecting with it.
            prefs(this).edit().remove(KEY_CONFIG).apply();
            alarmManager().cancel(pingIntent());
            // The close is queued on the worker, so it runs after any connect already in flight.
            worker.execute(this::closeClient);
            KyhMqtt.get().emit("disconnected", "", "stopped");
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        // Posted for every command except STOP, and before the no-config branch may stop the
        // service again.
        startForeground(NOTIFICATION_ID, notification());
        if (ACTION_START.equals(action)) {
            // Only a configJson extra counts as new config. It is saved before the usability
            // check, so an unusable one replaces the old config and the service stops.
            final boolean newConfig = intent != null && intent.hasExtra(KEY_CONFIG);
            if (newConfig) {
                prefs(this).edit().putString(KEY_CONFIG, intent.getStringExtra(KEY_CONFIG)).apply();
            }
            if (!hasUsableConfig(this)) {
                KyhMqtt.get().emit("error", "", "no usable config");
                stopForeground(true);
                stopSelf();
                return START_NOT_STICKY;
            }
            // fresh=true forces a reconnect even while connected, so a changed host or topic list
            // takes effect.
            worker.execute(() -> connect(newConfig));
            // setAndAllowWhileIdle fires once, so each START and each ping re-arms the alarm for
            // another five minutes.
            schedulePing();
        } else if (ACTION_ALARM_PING.equals(action)) {
            // Reconnects only if the current client is missing or disconnected.
            worker.execute(() -> connect(false));
            schedulePing();
        } else if (ACTION_APP_BACKGROUND.equals(action)) {
            appForeground = false;
        } else if (ACTION_APP_FOREGROUND.equals(action)) {
            appForeground = true;
        }
        // START_STICKY lets the system restart the service with a null intent after killing it.
        return START_STICKY;
    }

    /** 在 worker 线程连接；fresh 为 true（页面下发了新配置）时重连，否则仅在断开时重连。 */
    private void connect(boolean fresh) {
        if (!fresh && client != null && client.isConnected()) {
            return;
        }
        // The old client is discarded before a new one is built, so this service holds at most one
        // client at a time.
        closeClient();
        JSONObject c = config(this);
        if (c == null) {
            KyhMqtt.get().emit("error", "", "no usable config");
            return;
        }
        try {
            String clientId = c.optString("clientId");
            MqttClient mqtt = new MqttClient("tcp://" + c.getString("host") + ":" + c.optInt("port", 1883),
                    clientId.isEmpty() ? "kyh-" + UUID.randomUUID() : clientId, new MemoryPersistence());
            MqttConnectOptions options = new MqttConnectOptions();
            // With clean sessions and in-memory persistence, neither the broker nor the device
            // keeps state, so topics are subscribed again on every connect.
            options.setCleanSession(true);
            // Paho counts this timeout in seconds.
            options.setConnectionTimeout(15);
            // Credentials are set only when a username is given; a missing password then becomes
            // an empty one.
            if (!c.optString("username").isEmpty()) {
                options.setUserName(c.optString("username"));
                options.setPassword(c.optString("password").toCharArray());
            }
            mqtt.setCallback(this);
            mqtt.connect(options);
            // Assigned only after connect succeeds, so publishFromApp never sees a client that
            // failed to connect.
            client = mqtt;
            JSONArray topics = c.optJSONArray("topics");
            for (int i = 0; topics != null && i < topics.length(); i++) {
                // Every topic uses QoS 1. A failing subscribe skips the remaining topics and is
                // reported as an error by the catch.
                mqtt.subscribe(topics.getString(i), 1);
            }
            KyhMqtt.get().emit("connected", "", "");
        } catch (Exception e) {
            Log.w("KyhMqttService", "connect failed", e);
            KyhMqtt.get().emit("error", "", String.valueOf(e.getMessage()));
        }
    }

    private void closeClient() {
        MqttClient c = client;
        // Cleared before disconnecting, so publishers stop using this client at once.
        client = null;
        if (c == null) {
            return;
        }
        try {
            // Disconnects first, then closes; any failure is only logged, and the field is already
            // null either way.
            if (c.isConnected()) {
                c.disconnect();
            }
            c.close();
        } catch (Exception e) {
            Log.w("KyhMqttService", "close failed", e);
        }
    }

    @Override
    public void connectionLost(Throwable cause) {
        // A null cause gives an empty reason. Nothing reconnects here; the next ping's
        // connect(false) sees the client disconnected and rebuilds it.
        KyhMqtt.get().emit("disconnected", "", cause == null ? "" : String.valueOf(cause.getMessage()));
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        // Runs on the client's callback thread. The payload bytes are read as UTF-8 and sent to
        // the page, and they are also toasted while the app is in the background.
        String payload = new String(message.getPayload(), StandardCharsets.UTF_8);
        KyhMqtt.get().emit("message", topic, payload);
        if (!appForeground) {
            KyhMqtt.get().toast(payload);
        }
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }

    private AlarmManager alarmManager() {
        return (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    }

    private PendingIntent pingIntent() {
        // The component, action and request code 0 are the same on every call, so cancel matches
        // the alarm set by schedulePing and re-arming replaces it.
        Intent intent = new Intent(this, KyhMqttPingReceiver.class).setAction(ACTION_ALARM_PING);
        return PendingIntent.getBroadcast(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void schedulePing() {
        // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the device;
        // allow-while-idle lets the alarm fire in Doze.
        alarmManager().setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + PING_INTERVAL_MS, pingIntent());
    }

    private Notification notification() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from Android 8 on; re-creating one with the same id does not add
            // a second channel.
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "消息服务", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder.setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("消息服务运行中")
                .setOngoing(true)
                .build();
    }

    @Override
    public void onDestroy() {
        // Cleared first, so publishFromApp stops handing work to this instance.
        running = null;
        worker.execute(this::closeClient);
        // shutdown still lets the queued closeClient run before the thread ends.
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
