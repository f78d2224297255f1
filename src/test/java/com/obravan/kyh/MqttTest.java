/*
 * Exercises the app's MQTT bridge calls against an in-process Moquette broker on 127.0.0.1. A
 * second Paho client, other, plays the remote peer: it publishes to kyh/in and subscribes to
 * kyh/out. setUp starts the broker, connects other and then calls start(), and tearDown undoes
 * this in reverse after destroying any live service. Robolectric only records startService
 * requests, so runStartedServices drains them and drives KyhMqttKeepAliveService by hand. Each
 * test calls it after every bridge call or lifecycle step that may start or stop the service.
 */
package com.obravan.kyh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import io.moquette.broker.Server;
import io.moquette.broker.config.IConfig;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/** The MQTT jobs against a real broker on 127.0.0.1; the test plays Android in starting the service it is asked to. */
@RunWith(RobolectricTestRunner.class)
public class MqttTest extends AppTestBase {
    /**
     * JUnit builds a new test instance per test method, so each test gets its own broker object on
     * its own port.
     */
    private final Server broker = new Server();
    private int port;
    /**
     * Controller of the single live service instance, or null when none runs; it is reset to null
     * after every destroy so the next start request builds a fresh service.
     */
    private ServiceController<KyhMqttKeepAliveService> service;
    private MqttClient other;

    @Before
    public void setUp() throws Exception {
        port = freePort();
        Properties p = new Properties();
        p.setProperty(IConfig.HOST_PROPERTY_NAME, "127.0.0.1");
        p.setProperty(IConfig.PORT_PROPERTY_NAME, String.valueOf(port));
        p.setProperty(IConfig.ALLOW_ANONYMOUS_PROPERTY_NAME, "true");
        // With persistence off the broker keeps its state in memory only, so nothing carries over
        // between runs.
        p.setProperty(IConfig.PERSISTENCE_ENABLED_PROPERTY_NAME, "false");
        p.setProperty(IConfig.ENABLE_TELEMETRY_NAME, "false");
        broker.startServer(p);
        // MemoryPersistence keeps the peer client's in-flight message state in memory instead of
        // on disk.
        other = new MqttClient("tcp://127.0.0.1:" + port, "other", new MemoryPersistence());
        other.connect();
        start();
    }

    @After
    public void tearDown() throws Exception {
        // A test may already have destroyed the service and nulled the field, so a second destroy
        // is skipped.
        if (service != null) {
            service.destroy();
        }
        other.disconnect();
        broker.stopServer();
    }

    /**
     * Binding port 0 lets the OS choose a free port; the socket is closed again so the broker can
     * bind it, and the last test uses such a port with nothing listening.
     */
    private static int freePort() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    private String config(int brokerPort) {
        // Same JSON shape the page passes to mqttConnect: host, port, clientId and a topics array
        // holding just kyh/in.
        return "{\"host\":\"127.0.0.1\",\"port\":" + brokerPort + ",\"clientId\":\"app\",\"topics\":[\"kyh/in\"]}";
    }

    /** Starts each service that the app asked Android for, and ends it once it stops itself. */
    private void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
            // Only the first request builds the service; later start requests go to the same
            // instance, as Android delivers repeated starts to one running service.
            if (service == null) {
                service = Robolectric.buildService(KyhMqttKeepAliveService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, 1);
            // A service that called stopSelf during the command, as after mqttDisconnect, is
            // destroyed here and forgotten.
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
        }
    }

    private void waitForPage(String text) throws Exception {
        waitFor(() -> {
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            // Requiring the kyh-mqtt marker as well keeps unrelated scripts that happen to contain
            // the text from ending the wait.
            return js != null && js.contains("kyh-mqtt") && js.contains(text);
        });
    }

    @Test
    public void connectReceivePublishAndDisconnect() throws Exception {
        assertEquals("ok", bridge.mqttConnect(config(port)));
        runStartedServices();
        assertTrue(KyhMqttKeepAliveService.isRunning());
        waitForPage("connected");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // The keep-alive alarm's PendingIntent must target KyhMqttPingReceiver.
        assertEquals(KyhMqttPingReceiver.class.getName(),
                shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());

        // QoS 1, not retained; the non-ASCII payload checks UTF-8 decoding on the way to the page.
        other.publish("kyh/in", "订单 1".getBytes(StandardCharsets.UTF_8), 1, false);
        waitForPage("订单 1");
        // The event JSON is embedded as a string literal in the script, so its quotes appear
        // backslash-escaped.
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("\\\"type\\\":\\\"message\\\""));

        // A capacity-one queue hands the payload from Paho's callback thread to the test thread;
        // poll returns null after 10 seconds, failing the assertion.
        BlockingQueue<String> received = new ArrayBlockingQueue<>(1);
        other.subscribe("kyh/out", 1, (topic, message) -> received.add(new String(message.getPayload(), StandardCharsets.UTF_8)));
        assertEquals("ok", bridge.mqttPublish("kyh/out", "已到达", 1));
        assertEquals("已到达", received.poll(10, TimeUnit.SECONDS));

        assertEquals("ok", bridge.mqttDisconnect());
        runStartedServices();
        assertFalse(KyhMqttKeepAliveService.isRunning());
        // A disconnect clears the saved config as well, so a later app start has nothing to
        // resume.
        assertFalse(KyhMqttKeepAliveService.hasUsableConfig(activity));
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void inTheBackgroundMessagesAreAlsoToasted() throws Exception {
        bridge.mqttConnect(config(port));
        runStartedServices();
        waitForPage("connected");
        // Moving the activity to the background may itself request a service start, hence the
        // drain right after.
        controller.pause().stop();
        runStartedServices();
        other.publish("kyh/in", "后台消息".getBytes(StandardCharsets.UTF_8), 1, false);
        waitFor(() -> "后台消息".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void appStartResumesTheSavedConfigAndTheAlarmReconnects() throws Exception {
        bridge.mqttConnect(config(port));
        runStartedServices();
        waitForPage("connected");
        // Destroying the service stands in for the system killing it; the following start() plays
        // an app launch that must resume from the saved config.
        service.destroy();
        service = null;

        start();
        runStartedServices();
        assertTrue(KyhMqttKeepAliveService.isRunning());
        waitForPage("connected");

        service.destroy();
        service = null;
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // Firing the alarm runs the ping receiver, which requests a start with the ALARM_PING
        // action; peekNextStartedService leaves that request for runStartedServices to handle.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle();
        Intent ping = shadowOf(activity.getApplication()).peekNextStartedService();
        assertEquals("com.obravan.kyh.mqtt.ALARM_PING", ping.getAction());
        runStartedServices();
        assertTrue(KyhMqttKeepAliveService.isRunning());
        waitFor(() -> {
            // The publish is repeated on each poll because the reconnected client may not have
            // resubscribed when the first message goes out.
            other.publish("kyh/in", "again".getBytes(StandardCharsets.UTF_8), 0, false);
            return shadowOf(webView).getLastEvaluatedJavascript().contains("again");
        });
    }

    @Test
    public void unusableConfigAndBrokerDownAreReported() throws Exception {
        // With no saved config, no service start is requested at all.
        KyhMqtt.get().tryConnectFromPrefs(activity);
        assertNull(shadowOf(activity.getApplication()).peekNextStartedService());

        // A config without a host is rejected before any service starts.
        bridge.mqttConnect("{\"port\":1883}");
        runStartedServices();
        waitForPage("no usable config");
        assertFalse(KyhMqttKeepAliveService.isRunning());

        bridge.mqttPublish("kyh/out", "x", 0);
        waitForPage("not connected");

        // A port with nothing listening yields an error event, yet the service stays running.
        bridge.mqttConnect(config(freePort()));
        runStartedServices();
        waitForPage("\\\"type\\\":\\\"error\\\"");
        assertTrue(KyhMqttKeepAliveService.isRunning());
    }
}
