/*
 * Checks MainActivity's start-up and how it hands system-bar insets to the page, driving it
 * through a shared Page under Robolectric. Each test reads the last script the WebView evaluated,
 * so the expected CSS values come from dividing pixel insets by the screen density.
 */
package com.obroto.cashbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.Window;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The xxhdpi qualifier sets the density to 3, and every CSS pixel value below depends on it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
public class MainActivityTest {

    /**
     * JUnit makes a new test object for each test, so each test launches its own activity.
     */
    private final Page page = new Page();

    /** Gives the decor view system-bar insets in pixels and returns the script the page then got. */
    private String insets(int bottom, boolean navigationBarVisible) {
        // The left 30, top 72 and right 15 pixel insets are fixed; only the bottom and the
        // navigation bar's visibility change between tests.
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(30, 72, 15, bottom))
            .setVisible(WindowInsetsCompat.Type.navigationBars(), navigationBarVisible).build();
        ViewCompat.dispatchApplyWindowInsets(page.activity.getWindow().getDecorView(), insets);
        // Runs queued looper work so that the page's script has been evaluated before it is read.
        page.idle();
        return page.script();
    }

    @Test
    public void startRegistersBothPluginsLoadsThePageUnderWhiteBarsWithDarkIcons() {
        assertNotNull(page.activity.getBridge().getPlugin("Tapxphone"));
        assertNotNull(page.activity.getBridge().getPlugin("Pterminal"));
        assertEquals("https://localhost", shadowOf(page.webView()).getLastLoadedUrl());
        Window window = page.activity.getWindow();
        assertEquals(Color.WHITE, window.getStatusBarColor());
        assertEquals(Color.WHITE, window.getNavigationBarColor());
        WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(window, window.getDecorView());
        assertTrue(bars.isAppearanceLightStatusBars() && bars.isAppearanceLightNavigationBars());
    }

    @Test
    public void insetsReachThePageInCssPixelsWithTheWebViewPaddingCleared() {
        page.webView().setPadding(5, 5, 5, 5);
        String script = insets(150, true);
        // At density 3, top 72 becomes 24px, right 15 becomes 5px, bottom 150 becomes 50px and
        // left 30 becomes 10px.
        assertTrue(script, script.contains("'--sys-safe-top','24px'") && script.contains("'--sys-safe-right','5px'")
            && script.contains("'--sys-safe-bottom','50px'") && script.contains("'--sys-safe-left','10px'"));
        assertEquals(0, page.webView().getPaddingTop() + page.webView().getPaddingLeft());
    }

    @Test
    public void aTooSmallBottomIsRaisedOnlyUnderAVisibleNavigationBar() {
        int height = page.activity.getResources().getDimensionPixelSize(
            page.activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android"));
        // A bottom of 30 pixels, which is 10px in CSS, is expected to become the navigation bar
        // height divided by 3 and rounded when the bar is visible, and to stay 10px when it is
        // hidden.
        assertTrue(insets(30, true).contains("'--sys-safe-bottom','" + Math.round(height / 3f) + "px'"));
        assertTrue(insets(30, false).contains("'--sys-safe-bottom','10px'"));
    }

    @Test
    public void insetsArePublishedAgainOnResume() {
        // Overwrites the last evaluated script, so the check below can pass only if the resume
        // published the insets again.
        page.webView().evaluateJavascript("", null);
        page.controller.pause().resume();
        page.idle();
        assertTrue(page.script().contains("--sys-safe-bottom"));
    }
}
