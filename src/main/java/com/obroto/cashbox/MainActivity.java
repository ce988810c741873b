/*
 * Registers two payment plugins, draws the WebView edge-to-edge under white system bars with dark
 * icons, and hands the system-bar and camera-cutout insets to the web page as CSS variables.
 * publishNavigationInset installs an insets listener on the decor view and then asks for a fresh
 * inset pass. It runs after super.onCreate, so the bridge's WebView can already exist, and again
 * on every resume, so the page gets current values after returning from another app. The listener
 * turns pixels into CSS pixels, raises a too-small bottom inset, clears the WebView's native
 * padding and injects the values with JavaScript.
 */
package com.obroto.cashbox;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

/**
 * WebView малюється між системних барів (edge-to-edge).
 * Активність читає реальні системні інсети і публікує їх у CSS-змінні
 * --sys-safe-*, щоб UI не ховався під смугами.
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration has to come before super.onCreate, where BridgeActivity builds the bridge
        // from the plugins registered so far.
        registerPlugin(TapxphonePlugin.class);
        registerPlugin(PterminalPlugin.class);
        super.onCreate(savedInstanceState);

        // Edge-to-edge: дозволяємо контенту заїжджати під бари.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // Системні бари білі, іконки на них темні.
        getWindow().setStatusBarColor(Color.WHITE);
        getWindow().setNavigationBarColor(Color.WHITE);
        WindowInsetsControllerCompat wc = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (wc != null) {
            wc.setAppearanceLightStatusBars(true);
            wc.setAppearanceLightNavigationBars(true);
        }

        publishNavigationInset();
    }

    @Override
    public void onResume() {
        super.onResume();
        publishNavigationInset();
    }

    private void publishNavigationInset() {
        final View decor = getWindow().getDecorView();
        ViewCompat.setOnApplyWindowInsetsListener(decor, (view, insets) -> {
            // dp-щільність для переведення пікселів у CSS-пікселі.
            float density = view.getResources().getDisplayMetrics().density;
            // Guards the divisions below against a zero or negative density; with 1 the pixel
            // values pass through unchanged.
            if (density <= 0) density = 1f;

            // Справжні системні інсети (бари + виріз камери).
            int mask = WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout();
            Insets sys = insets.getInsets(mask);
            // Example: a 63 px status bar at density 2.625 gives 63 / 2.625 = 24 CSS px.
            int top = Math.round(sys.top / density);
            int right = Math.round(sys.right / density);
            int bottom = Math.round(sys.bottom / density);
            int left = Math.round(sys.left / density);

            // Знизу: якщо панель навігації видима, але інсет замалий,
            // беремо системну висоту navigation_bar_height.
            if (insets.isVisible(WindowInsetsCompat.Type.navigationBars()) && bottom < 24) {
                // The dimen is looked up by name at runtime; an id of 0 means the platform has
                // none, and the computed bottom is kept.
                int resId = view.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
                if (resId > 0) {
                    int h = view.getResources().getDimensionPixelSize(resId);
                    // max never shrinks a real inset; e.g. bottom 10 with h = 126 px at density
                    // 2.625 becomes 48.
                    bottom = Math.max(bottom, Math.round(h / density));
                }
            }

            // If insets arrive before the bridge or WebView exists, nothing is published, and the
            // pass on the next resume tries again.
            WebView webView = getBridge() != null ? getBridge().getWebView() : null;
            if (webView != null) {
                // Знімаємо нативні відступи — відступами керують CSS-змінні у WebView.
                webView.setPadding(0, 0, 0, 0);

                // Публікуємо відступи у CSS-змінні --sys-safe-*.
                final String js =
                    "document.documentElement.style.setProperty('--sys-safe-top','" + top + "px');" +
                    "document.documentElement.style.setProperty('--sys-safe-right','" + right + "px');" +
                    "document.documentElement.style.setProperty('--sys-safe-bottom','" + bottom + "px');" +
                    "document.documentElement.style.setProperty('--sys-safe-left','" + left + "px');";
                // The script is queued on the WebView's thread, and the null callback discards its
                // result.
                webView.post(() -> webView.evaluateJavascript(js, null));
            }
            // Споживаємо інсети, щоб вони не застосовувались повторно.
            return WindowInsetsCompat.CONSUMED;
        });
        // Forces the listener to run now even if the insets did not change; each call replaces the
        // earlier listener on the decor view rather than adding another.
        ViewCompat.requestApplyInsets(decor);
    }
}
