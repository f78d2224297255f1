/*
 * Downloads an APK on a background thread into the app cache directory and reports progress to the
 * page in a WebView as 'kyh-apk-update' window events. When the download finishes, it opens the
 * system package installer through a FileProvider URI. download and install share one fixed file
 * name, so install opens whatever the last download wrote. A static AtomicBoolean lets only one
 * download run at a time. WebView, toast and install work is posted to the main looper because the
 * download runs off it. Each public method returns a short status string to its caller.
 */
package com.obravan.kyh;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * 后台下载安装包（带进度），下载完成后直接安装。
 */
public class KyhApkUpdate {
    /**
     * Fixed name under getCacheDir(): each download overwrites the previous file, and install
     * reads the same path.
     */
    private static final String APK_NAME = "kyh-update.apk";
    /**
     * Main-looper handler. emit, toast and the post-download install step run through it so UI and
     * WebView calls happen on the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Busy flag for downloads. download claims it with compareAndSet, and the worker's finally
     * block clears it.
     */
    private static final AtomicBoolean downloading = new AtomicBoolean(false);

    /**
     * 返回当前 APP 版本信息。
     */
    public static String appInfo(Activity activity) {
        // Builds {versionName, versionCode, packageName}. A null activity gives an empty
        // packageName.
        try {
            JSONObject o = new JSONObject();
            o.put("versionName", BuildConfig.VERSION_NAME);
            o.put("versionCode", BuildConfig.VERSION_CODE);
            o.put("packageName", activity == null ? "" : activity.getPackageName());
            return o.toString();
        } catch (Exception e) {
            // If building the JSONObject throws, this hand-built JSON without packageName is
            // returned instead.
            return "{\"versionName\":\"" + BuildConfig.VERSION_NAME + "\",\"versionCode\":"
                    + BuildConfig.VERSION_CODE + "}";
        }
    }

    /**
     * 后台下载安装包，进度通过 evaluateJavascript 推送给 H5。
     */
    public static String download(Activity activity, WebView webView, String url) {
        // Blank or null URLs are rejected before the busy flag is taken, so they never block a
        // later download.
        if (url == null || url.trim().isEmpty()) {
            return "empty";
        }
        // Atomically claims the flag. A second call while a download runs returns 'downloading'
        // and starts no thread.
        if (!downloading.compareAndSet(false, true)) {
            return "downloading";
        }
        // The worker holds only weak references, so either the activity or the WebView may be null
        // whenever it is read.
        final WeakReference<Activity> actRef = new WeakReference<>(activity);
        final WeakReference<WebView> wvRef = new WeakReference<>(webView);
        final String downloadUrl = url.trim();

        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                InputStream in = null;
                FileOutputStream fos = null;
                try {
                    // Without the activity there is no cache directory to write into, so the
                    // failure is reported as 'no_activity'.
                    Activity act = actRef.get();
                    if (act == null) {
                        emit(wvRef.get(), "fail", 0, "no_activity");
                        downloading.set(false);
                        return;
                    }
                    File target = apkFile(act);
                    // Clears the previous APK first. A failed delete is only logged, because
                    // FileOutputStream truncates an existing file when it opens it.
                    if (target.exists() && !target.delete()) {
                        Log.w("KyhApkUpdate", "old apk not deleted");
                    }

                    conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
                    // Timeouts are 20 s to connect and 120 s between reads.
                    conn.setConnectTimeout(20000);
                    conn.setReadTimeout(120000);
                    conn.setInstanceFollowRedirects(true);
                    conn.setRequestProperty("Accept", "*/*");

                    int code = conn.getResponseCode();
                    // Any non-2xx status is reported with message 'http_' plus the code; for
                    // example, 404 gives 'http_404'.
                    if (code < 200 || code >= 300) {
                        emit(wvRef.get(), "fail", 0, "http_" + code);
                        downloading.set(false);
                        return;
                    }

                    // getContentLength is -1 when the length is unknown. Then pct stays 0, and
                    // since 0 minus -1 is only 1 no progress event fires, so the page sees only
                    // 'done'.
                    int total = conn.getContentLength();
                    in = conn.getInputStream();
                    fos = new FileOutputStream(target);
                    byte[] buf = new byte[8192];
                    long readTotal = 0;
                    int n;
                    int lastPct = -1;
                    while ((n = in.read(buf)) != -1) {
                        fos.write(buf, 0, n);
                        readTotal += n;
                        // readTotal is a long multiplied by 100L before dividing, so the product
                        // does not overflow. For example, 3,000,000 of 10,000,000 bytes gives 30.
                        int pct = total > 0 ? (int) (readTotal * 100L / total) : 0;
                        // 进度至少变化 2% 或到达 100% 时才推送
                        if (pct != lastPct && (pct == 100 || pct - lastPct >= 2)) {
                            // With small steps from lastPct -1, events fire at 1 (1 minus -1 is
                            // 2), then 3, 5 and so on up to 99, then at 100. 100 is always sent
                            // even if it is only one step away.
                            lastPct = pct;
                            emit(wvRef.get(), "progress", pct, "");
                        }
                    }
                    fos.flush();

                    // 'done' carries the absolute file path as its message and is posted before
                    // the install step.
                    emit(wvRef.get(), "done", 100, target.getAbsolutePath());

                    // The activity is read again because it may have been collected during the
                    // download. install returns 'no_activity' if it is null.
                    final Activity installAct = actRef.get();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            install(installAct, wvRef.get());
                        }
                    });
                } catch (Exception e) {
                    // Any URL, connection or I/O error ends here and is reported as 'fail' with
                    // the exception message, or plain 'fail' when there is none.
                    Log.e("KyhApkUpdate", "download failed", e);
                    emit(wvRef.get(), "fail", 0, e.getMessage() == null ? "fail" : e.getMessage());
                } finally {
                    // Runs on every exit path, including the early returns, so the flag is always
                    // released and a later download can start.
                    downloading.set(false);
                    try {
                        if (in != null) {
                            in.close();
                        }
                    } catch (Exception ignored) {
                    }
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (Exception ignored) {
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }, "kyh-apk-download").start();
        return "ok";
    }

    /**
     * 触发安装。Android 8+ 需先授予「安装未知应用」。
     */
    public static String install(Activity activity, WebView webView) {
        // Can be called directly by the page or posted after a download finishes. The returned
        // status string goes to that caller.
        if (activity == null) {
            return "no_activity";
        }
        File file = apkFile(activity);
        // Files under 100 bytes count as missing, so an empty leftover is never offered to the
        // installer.
        if (!file.exists() || file.length() < 100) {
            toast(activity, "安装包不存在，请重新下载");
            return "missing";
        }

        // From Android 8 (API 26) the app must hold the per-app install permission. Otherwise the
        // user is sent to that settings screen and has to trigger install again, because nothing
        // here retries.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !activity.getPackageManager().canRequestPackageInstalls()) {
            try {
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                // The package: URI opens the settings page for this app specifically.
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                toast(activity, "请允许安装未知应用后再次点击更新");
            } catch (Exception e) {
                toast(activity, "请在系统设置中允许安装未知应用");
            }
            // The page learns that permission is needed through the same event channel that
            // carries download progress.
            emit(webView, "need_permission", 0, "");
            return "need_permission";
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The authority is the package name plus '.fileprovider'. getUriForFile throws if no
            // such provider covers this file, and that lands in the catch below.
            Uri uri = FileProvider.getUriForFile(
                    activity,
                    activity.getPackageName() + ".fileprovider",
                    file
            );
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Grants read access explicitly to each activity that can handle the intent, on top of
            // the flag set on the intent.
            for (ResolveInfo ri : activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
                activity.grantUriPermission(ri.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            activity.startActivity(intent);
            return "ok";
        } catch (Exception e) {
            Log.e("KyhApkUpdate", "install failed", e);
            toast(activity, "无法打开安装包");
            return "fail";
        }
    }

    /**
     * Opens the URL with whatever app handles ACTION_VIEW. A null activity or blank URL returns
     * 'empty'; a missing handler or other start failure shows a toast and returns 'fail'.
     */
    public static String openBrowser(Activity activity, String url) {
        if (activity == null || url == null || url.trim().isEmpty()) {
            return "empty";
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            return "ok";
        } catch (Exception e) {
            toast(activity, "无法打开下载页");
            return "fail";
        }
    }

    /**
     * Shared by download and install so both always refer to the same cached file.
     */
    private static File apkFile(Activity activity) {
        return new File(activity.getCacheDir(), APK_NAME);
    }

    /**
     * Posts to the main thread, where evaluateJavascript must run. The WebView is checked for null
     * only when the post runs, and JSON or script errors are swallowed. The page receives detail
     * {status, percent, message}, with a null message sent as ''.
     */
    private static void emit(final WebView webView, final String status, final int percent, final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (webView == null) {
                    return;
                }
                try {
                    JSONObject o = new JSONObject();
                    o.put("status", status);
                    o.put("percent", percent);
                    o.put("message", message == null ? "" : message);
                    String js = "window.dispatchEvent(new CustomEvent('kyh-apk-update',{detail:" + o.toString() + "}))";
                    webView.evaluateJavascript(js, null);
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Posted to the main thread because callers include the download worker.
     */
    private static void toast(final Activity activity, final String msg) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
