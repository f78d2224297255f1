/*
 * Checks three bridge features: speech through KyhTts, the pay call and its callback activity when
 * the messaging app is missing, and the eid launch with and without that app. Speech readiness
 * hangs on the engine's init callback, which the test fires by hand through the shadow of the
 * TextToSpeech held in the private tts field of KyhTts. Calls that start activities run through
 * onJsThread. The test installs the app by adding a PackageInfo to the shadow package manager.
 */
package com.obravan.kyh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.speech.tts.TextToSpeech;

import cn.com.tordarel.www.wxapi.WXPayEntryActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SpeechPayEidTest extends AppTestBase {

    @Before
    public void setUp() {
        start();
    }

    @Test
    public void speechWaitsForTheEngineThenSpeaksAndStops() throws Exception {
        // Blank text answers empty; before the engine reports init, speech answers not_ready and
        // ttsStatus shows ready false.
        assertEquals("empty", bridge.speak(" "));
        assertEquals("not_ready", bridge.speak("你好"));
        assertFalse(new JSONObject(bridge.ttsStatus()).getBoolean("ready"));

        // The engine is reached by its private field name tts, so renaming that field breaks this
        // test.
        ShadowTextToSpeech engine = shadowOf((TextToSpeech) ReflectionHelpers.getField(KyhTts.get(), "tts"));
        // Only a SUCCESS init marks the engine ready for speak.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("ok", bridge.speak("你好"));
        assertEquals("你好", engine.getLastSpokenText());
        assertTrue(new JSONObject(bridge.ttsStatus()).getBoolean("ready"));
        assertEquals("ok", bridge.stopSpeak());
        assertTrue(engine.isStopped());

        assertEquals("ok", bridge.openTtsSettings());
        assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void wxPayWithoutWeChatIsUnpaid() throws Exception {
        String pay = "{\"appid\":\"wx1\",\"partnerid\":\"p\",\"prepayid\":\"pp\",\"package\":\"Sign=WXPay\","
                + "\"noncestr\":\"n\",\"timestamp\":1700000000,\"sign\":\"s\"}";
        assertEquals("no_wechat", onJsThread(() -> bridge.wxPay(pay)));
        // Incomplete JSON gets bad_json even without the app installed, so the payload check wins
        // over the missing-app answer.
        assertEquals("bad_json", onJsThread(() -> bridge.wxPay("{\"appid\":\"wx1\"}")));
        assertEquals("bad_json", onJsThread(() -> bridge.wxPay("not json")));

        // Built with an empty intent, the pay callback activity stays open instead of finishing.
        WXPayEntryActivity callback = Robolectric.buildActivity(WXPayEntryActivity.class, new Intent()).setup().get();
        assertFalse(callback.isFinishing());
    }

    @Test
    public void eidOpensTheUrlWithoutWeChatAndTheMiniProgramWithIt() throws Exception {
        // Without the app and without a URL there is nowhere to go, so the call answers no_wechat.
        assertEquals("no_wechat", bridge.launchEid("wxeid", ""));
        assertEquals("ok", onJsThread(() -> bridge.launchEid("wxeid", "https://eid.test/h5")));
        // With a URL the page is loaded into the second WebView the test base returns as page(1).
        assertEquals("https://eid.test/h5", shadowOf(page(1)).getLastLoadedUrl());

        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(activity.getPackageManager()).installPackage(weChat);
        assertEquals("ok", bridge.launchEid("wxeid", ""));
        // The app launch is posted to the main looper, so idling is needed before the intent
        // exists.
        idle();
        Intent mini = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.tencent.mm", mini.getPackage());
        assertTrue(mini.getDataString().startsWith("weixin://dl/business/?appid="));
        // The path parameter of the deep link arrives URL-encoded.
        assertTrue(mini.getDataString().endsWith("&path=pages%2Fhuiyan%2Findex"));
    }
}
