package com.obroto.cashbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

/**
 * Host side, shared by Start and the tests: launches MainActivity under Robolectric as Android does,
 * sends the page's plugin calls through Capacitor's androidBridge interface and reads what the page
 * got back, installs other apps, and returns a started app's result to MainActivity.
 */
final class Page {

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    private int callbackId;

    Page() {
        // Capacitor's bridge reads the WebView package's version, which Robolectric does not give.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    WebView webView() {
        return activity.getBridge().getWebView();
    }

    /** The last script that the page was given to run. */
    String script() {
        return shadowOf(webView()).getLastEvaluatedJavascript();
    }

    /** Runs the plugin thread and the main thread until both are idle. */
    void idle() {
        for (int round = 0; round < 3; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }

    /**
     * Sends a call as Capacitor's page runtime does, e.g. call("Tapxphone", "pay", "{\"amount\":1}"),
     * and returns the answer the page got, or null while the call waits for another app.
     */
    String call(String pluginId, String methodName, String options) throws Exception {
        String id = String.valueOf(++callbackId);
        JSONObject message = new JSONObject().put("type", "message").put("callbackId", id)
            .put("pluginId", pluginId).put("methodName", methodName).put("options", new JSONObject(options));
        ((MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        idle();
        String script = script();
        return script != null && script.contains("\"callbackId\":\"" + id + "\"") ? script : null;
    }

    /** The intent that a plugin last started for a result, or null. */
    Intent started() {
        ShadowActivity.IntentForResult started = shadowOf(activity).peekNextStartedActivityForResult();
        return started == null ? null : started.intent;
    }

    /** Android's return of the started app's result to MainActivity; gives the page's answer. */
    String result(int resultCode, Intent data) {
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, resultCode, data);
        idle();
        return script();
    }

    /** Runs the app that the plugin started, as Android would, and returns its result to MainActivity. */
    String runStartedApp() throws Exception {
        Intent intent = started();
        ActivityInfo info = activity.getPackageManager().resolveActivity(intent, 0).activityInfo;
        Class<? extends Activity> app = Class.forName(info.name).asSubclass(Activity.class);
        Activity run = Robolectric.buildActivity(app, new Intent(intent).setClassName(info.packageName, info.name)).setup().get();
        return result(shadowOf(run).getResultCode(), shadowOf(run).getResultIntent());
    }

    /** Installs the two payment apps' stand-ins (stubs/) under their default packages. */
    static void installPaymentApps() {
        IntentFilter payment = new IntentFilter("by.iba.tapxphone.PAYMENT");
        payment.addCategory(Intent.CATEGORY_DEFAULT);
        install(TapxphonePlugin.DEFAULT_PACKAGE, TapxphoneApp.class, payment);
        IntentFilter executor = new IntentFilter(Intent.ACTION_VIEW);
        executor.addCategory(Intent.CATEGORY_DEFAULT);
        executor.addDataScheme("nfcterminal");
        executor.addDataAuthority("executor", null);
        install(PterminalPlugin.DEFAULT_PACKAGE, PterminalApp.class, executor);
    }

    /** Installs a package whose activity answers the given filter; with no activity, just the package. */
    static void install(String packageName, Class<? extends Activity> activity, IntentFilter filter) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        pm.installPackage(info);
        if (activity != null) {
            ComponentName component = new ComponentName(packageName, activity.getName());
            pm.addActivityIfNotPresent(component);
            pm.addIntentFilterForActivity(component, filter);
        }
    }
}
