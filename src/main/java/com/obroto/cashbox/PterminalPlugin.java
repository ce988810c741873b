package com.obroto.cashbox;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Нативний bridge до nfcterminal://executor для Android.
 */
@CapacitorPlugin(name = "Pterminal")
public class PterminalPlugin extends Plugin {

    static final String DEFAULT_PACKAGE = "ua.privatbank.pterminal";

    @PluginMethod
    public void isAvailable(PluginCall call) {
        String packageName = call.getString("packageName", DEFAULT_PACKAGE);
        JSObject out = new JSObject();
        out.put("installed", isInstalled(packageName));
        call.resolve(out);
    }

    @PluginMethod
    public void pay(PluginCall call) {
        String jwt = call.getString("jwt", "");
        // Both null and empty reject before any package lookup is made.
        if (jwt == null || jwt.isEmpty()) {
            call.reject("Немає JWT з сумою. Перевірте clid/secret у POS → Інтеграції.");
            return;
        }

        String packageName = call.getString("packageName", DEFAULT_PACKAGE);
        // An empty packageName from the caller also falls back to the default package.
        if (packageName == null || packageName.isEmpty()) {
            packageName = DEFAULT_PACKAGE;
        }

        if (!isInstalled(packageName)) {
            call.reject("Додаток «Термінал» ПриватБанку не встановлено");
            return;
        }

        try {
            // Encoding keeps characters such as '+', '/' or '=' in the token from breaking the
            // query string.
            String token = URLEncoder.encode(jwt, "utf-8");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("nfcterminal://executor?token=" + token));
            // Pinning the package means only that app can receive the token, even if other apps
            // handle the same scheme.
            intent.setPackage(packageName);
            startActivityForResult(call, intent, "onPayResult");
        } catch (Exception e) {
            // Any exception thrown while encoding or launching rejects the call instead of
            // escaping.
            call.reject("Не вдалося відкрити Термінал ПриватБанку");
        }
    }

    @ActivityCallback
    private void onPayResult(PluginCall call, ActivityResult result) {
        if (call == null) return;

        if (result.getResultCode() != Activity.RESULT_OK) {
            call.reject("Оплату карткою скасовано");
            return;
        }

        JSObject out = new JSObject();
        out.put("success", true);

        Intent data = result.getData();
        if (data != null) {
            String raw = data.getStringExtra("result");
            if (raw != null && !raw.isEmpty()) {
                try {
                    JSONObject json = new JSONObject(raw);
                    // Only a result field that reads as false rejects; if it is absent or not
                    // readable as a boolean, the payment counts as successful.
                    if (json.has("result") && !json.optBoolean("result", true)) {
                        call.reject(json.optString("error", "Оплату карткою скасовано"));
                        return;
                    }
                    // operation_id takes precedence over rrn, and either one is reported to JS
                    // under the same key rrn.
                    String rrn = json.optString("operation_id", "");
                    if (rrn.isEmpty()) {
                        rrn = json.optString("rrn", "");
                    }
                    if (!rrn.isEmpty()) {
                        out.put("rrn", rrn);
                    }
                } catch (Exception ignored) {
                    // If the extra is not valid JSON, the raw text itself is returned as rrn.
                    out.put("rrn", raw);
                }
            }
        }
        call.resolve(out);
    }

    private boolean isInstalled(String packageName) {
        try {
            // An unknown package throws NameNotFoundException, which becomes false.
            getContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
