/*
 * Broadcast receiver for the keep-alive alarm. An intent with action ALARM_PING is forwarded under
 * the same action to KyhMqttKeepAliveService, using startForegroundService on Android 8 and later.
 * All other intents are ignored.
 */
package com.obravan.kyh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/** 心跳闹钟广播：收到后拉起保活服务。 */
public class KyhMqttPingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or any other action is ignored.
        if (intent == null || !"com.obravan.kyh.mqtt.ALARM_PING".equals(intent.getAction())) {
            return;
        }
        Log.i("KyhMqttPing", "alarm → start service");
        Intent svc = new Intent(context, KyhMqttKeepAliveService.class);
        svc.setAction("com.obravan.kyh.mqtt.ALARM_PING");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(svc);
            } else {
                context.startService(svc);
            }
        } catch (Exception e) {
            // A failed start is only logged, and nothing is retried here.
            Log.e("KyhMqttPing", "startForegroundService failed", e);
        }
    }
}
