package com.obravan.kyh;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Starts the app as Android does and acts as the H5 page through the bridge. */
abstract class AppTestBase {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView webView;
    KyhNativeHttp bridge;

    HttpServer server;
    /** What the loopback server last received: the request line, its headers, its body. */
    String lastRequest;
    byte[] lastBody;

    /** A loopback HTTP server; the handler answers, after the request is recorded. */
    String serve(HttpHandler handler) throws Exception {
        // Port 0 lets the system pick a free port; the returned URL includes it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Recorded before the handler runs, so the request is captured even if the handler
            // throws.
            lastRequest = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().entrySet();
            lastBody = readAll(exchange.getRequestBody());
            handler.handle(exchange);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    static HttpHandler reply(int status, String type, byte[] body) {
        return exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // For HttpServer, -1 means no response body.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
        };
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    @org.junit.After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    void start() {
        // FileProvider keeps the first cache dir it saw; each Robolectric test has its own.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = page(0);
        bridge = (KyhNativeHttp) shadowOf(webView).getJavascriptInterface(MainActivity.BRIDGE_NAME);
    }

    /** The WebView at that layer: 0 is the main page, 1 an in-app page over it. */
    WebView page(int layer) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        FrameLayout root = (FrameLayout) content.getChildAt(0);
        // Returns null when the layer is absent, so assertNull(page(1)) proves an overlay closed.
        return layer < root.getChildCount() ? (WebView) root.getChildAt(layer) : null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs a bridge call off the main thread, as the page's JavaScript thread does, idling the main looper meanwhile. */
    static <T> T onJsThread(Callable<T> call) throws Exception {
        // A bridge call that waits for the main thread would hang on the test thread, since only
        // the test thread idles the looper.
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        while (!task.isDone()) {
            idle();
            Thread.sleep(5);
        }
        return task.get();
    }

    /** Runs the main looper's tasks one by one and returns each script that they evaluate in the WebView. */
    static List<String> scriptsRun(WebView wv) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        List<String> scripts = new ArrayList<>();
        String last = shadowOf(wv).getLastEvaluatedJavascript();
        while (!looper.isIdle()) {
            looper.runOneTask();
            String js = shadowOf(wv).getLastEvaluatedJavascript();
            // Compared by reference, so two evaluations of equal text still count twice.
            if (js != last) {
                scripts.add(js);
                last = js;
            }
        }
        return scripts;
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            Thread.sleep(20);
        }
    }
}
