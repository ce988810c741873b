/*
 * A Capacitor plugin that lets the web page check for and launch another card-payment app, by
 * default the package in DEFAULT_PACKAGE. pay turns the decimal amount into whole minor units and
 * builds a custom PAYMENT action intent pinned to that package, with each value under both a
 * camelCase and an upper-case key. If nothing handles that action, it falls back to the package's
 * launcher intent. The result comes back to onPayResult with the same PluginCall, which picks a
 * reference number from the returned extras and resolves only on RESULT_OK.
 */
package com.obroto.cashbox;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Нативний bridge до пакету by.iba.tapxphone для Android.
 */
@CapacitorPlugin(name = "Tapxphone")
public class TapxphonePlugin extends Plugin {

    static final String DEFAULT_PACKAGE = "by.iba.tapxphone";

    @PluginMethod
    public void isAvailable(PluginCall call) {
        String packageName = call.getString("packageName", DEFAULT_PACKAGE);
        JSObject out = new JSObject();
        out.put("installed", isInstalled(packageName));
        call.resolve(out);
    }

    @PluginMethod
    public void pay(PluginCall call) {
        Double amount = call.getDouble("amount");
        // A missing, zero or negative amount is rejected before any package lookup.
        if (amount == null || amount <= 0) {
            call.reject("Немає суми для оплати карткою");
            return;
        }

        String packageName = call.getString("packageName", DEFAULT_PACKAGE);
        if (packageName == null || packageName.isEmpty()) {
            packageName = DEFAULT_PACKAGE;
        }

        if (!isInstalled(packageName)) {
            call.reject("Додаток Tapxphone не встановлено");
            return;
        }

        // Rounding avoids floating-point truncation: 1.15 * 100 is 114.99999999999999 as a double,
        // which rounds to 115, where a cast would give 114.
        long kopiyky = Math.round(amount * 100);
        // An absent transactionId is still sent, as an empty string.
        String txnId = call.getString("transactionId", "");

        // Платіжний Intent Tapxphone, результат через startActivityForResult.
        Intent intent = new Intent("by.iba.tapxphone.PAYMENT");
        intent.setPackage(packageName);
        // Every value goes in under two spellings, so the receiver finds it whichever key it
        // reads; both carry the same long.
        intent.putExtra("amount", kopiyky);
        intent.putExtra("AMOUNT", kopiyky);
        intent.putExtra("currency", "UAH");
        intent.putExtra("CURRENCY", "UAH");
        intent.putExtra("transactionId", txnId);
        String merchantId = call.getString("merchantId", "");
        String terminalId = call.getString("terminalId", "");
        // The merchant and terminal ids are added only when non-empty, so the receiver gets no key
        // rather than a blank one.
        if (merchantId != null && !merchantId.isEmpty()) {
            intent.putExtra("merchantId", merchantId);
            intent.putExtra("MERCHANT_ID", merchantId);
        }
        if (terminalId != null && !terminalId.isEmpty()) {
            intent.putExtra("terminalId", terminalId);
            intent.putExtra("TERMINAL_ID", terminalId);
        }

        // resolveActivity returns null when no activity in the package answers the custom action.
        if (intent.resolveActivity(getContext().getPackageManager()) == null) {
            // Fallback: launch-intent пакета, якщо платіжну дію не знайдено.
            intent = getContext().getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent == null) {
                call.reject("Не вдалося відкрити Tapxphone");
                return;
            }
            // Started for result, a new task would answer RESULT_CANCELED at once.
            intent.removeFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The launcher intent replaces the first one, so only amount and currency are added
            // again; transactionId, the merchant and terminal ids and CURRENCY are not sent on
            // this path.
            intent.putExtra("amount", kopiyky);
            intent.putExtra("AMOUNT", kopiyky);
            intent.putExtra("currency", "UAH");
        }

        // Результат прийде у callback нижче.
        startActivityForResult(call, intent, "onPayResult");
    }

    @ActivityCallback
    private void onPayResult(PluginCall call, ActivityResult result) {
        if (call == null) return;

        JSObject out = new JSObject();
        // Although this mirrors the result code, out is only delivered when it is true, because a
        // non-OK code is rejected below.
        out.put("success", result.getResultCode() == Activity.RESULT_OK);

        Intent data = result.getData();
        if (data != null) {
            // The reference is looked up as rrn, then RRN, then transactionId; the first non-null
            // value wins, and if all are missing there is no rrn key.
            String rrn = data.getStringExtra("rrn");
            if (rrn == null) rrn = data.getStringExtra("RRN");
            if (rrn == null) rrn = data.getStringExtra("transactionId");
            if (rrn != null) {
                out.put("rrn", rrn);
            }
        }

        // The rrn collected above is dropped on this path, since the rejection carries only the
        // message.
        if (result.getResultCode() != Activity.RESULT_OK) {
            call.reject("Оплату карткою скасовано");
            return;
        }
        call.resolve(out);
    }

    private boolean isInstalled(String packageName) {
        try {
            getContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
