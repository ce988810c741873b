/*
 * Exercises the Tapxphone plugin through Page: package detection, the intent that pay builds, the
 * fallback to the app's launcher when no activity answers the payment action, the error answers,
 * and which result extra becomes the rrn. A pending pay call is answered either by running the
 * installed TapxphoneApp or by handing Page.result a prepared intent.
 */
package com.obroto.cashbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TapxphonePluginTest {

    private static final String APP = TapxphonePlugin.DEFAULT_PACKAGE;

    private static void assertAnswer(String expected, String answer) {
        assertTrue(answer, answer.contains(expected));
    }

    @Test
    public void isAvailableTellsWhetherThePackageIsInstalled() throws Exception {
        Page.installPaymentApps();
        Page page = new Page();
        assertAnswer("{\"installed\":true}", page.call("Tapxphone", "isAvailable", "{}"));
        assertAnswer("{\"installed\":false}", page.call("Tapxphone", "isAvailable", "{\"packageName\":\"x.y\"}"));
    }

    @Test
    public void payStartsTheAppWithTheAmountInKopiykyAndResolvesItsRrn() throws Exception {
        Page.installPaymentApps();
        Page page = new Page();
        // An amount of 1.15 is sent as 115 kopiyky under both amount and AMOUNT, and merchantId is
        // sent as MERCHANT_ID. The empty terminalId adds no terminal extra.
        assertNull(page.call("Tapxphone", "pay", "{\"amount\":1.15,\"merchantId\":\"M-1\",\"terminalId\":\"\"}"));
        Intent started = page.started();
        assertEquals("by.iba.tapxphone.PAYMENT", started.getAction());
        assertEquals(APP, started.getPackage());
        assertEquals(115, started.getLongExtra("amount", 0));
        assertEquals(115, started.getLongExtra("AMOUNT", 0));
        assertEquals("M-1", started.getStringExtra("MERCHANT_ID"));
        assertFalse(started.hasExtra("terminalId") || started.hasExtra("TERMINAL_ID"));
        // TapxphoneApp builds the rrn from the amount padded to six digits, followed by
        // transactionId, which is absent here, so 115 gives 000115.
        assertAnswer("\"data\":{\"success\":true,\"rrn\":\"000115\"}", page.runStartedApp());
    }

    @Test
    public void payRejectsAMissingAmountAnUninstalledAppAndAnAppThatCannotBeOpened() throws Exception {
        // No app is installed, so the first two calls show that a missing or zero amount is
        // rejected before the install check.
        Page page = new Page();
        assertAnswer("Немає суми для оплати карткою", page.call("Tapxphone", "pay", "{}"));
        assertAnswer("Немає суми для оплати карткою", page.call("Tapxphone", "pay", "{\"amount\":0}"));
        assertAnswer("Додаток Tapxphone не встановлено", page.call("Tapxphone", "pay", "{\"amount\":1}"));
        // A package with no activity counts as installed but has nothing to start, which gives the
        // cannot-open answer.
        Page.install(APP, null, null);
        assertAnswer("Не вдалося відкрити Tapxphone", page.call("Tapxphone", "pay", "{\"amount\":1}"));
    }

    @Test
    public void withoutThePaymentActionPayFallsBackToTheLauncherWithAmountAndCurrencyOnly() throws Exception {
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        Page.install(APP, TapxphoneApp.class, launcher);
        Page page = new Page();
        page.call("Tapxphone", "pay", "{\"amount\":2,\"transactionId\":\"T-1\",\"merchantId\":\"M-1\"}");
        Intent started = page.started();
        assertEquals(Intent.ACTION_MAIN, started.getAction());
        // The started intent carries no FLAG_ACTIVITY_NEW_TASK, because with that flag Android
        // returns a cancelled result at once instead of waiting for the app.
        assertEquals(0, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // An amount of 2 becomes 200 kopiyky. Only the lowercase currency extra is added, and
        // transactionId and merchantId are dropped.
        assertEquals(200, started.getLongExtra("AMOUNT", 0));
        assertEquals("UAH", started.getStringExtra("currency"));
        assertFalse(started.hasExtra("CURRENCY") || started.hasExtra("transactionId") || started.hasExtra("merchantId"));
    }

    @Test
    public void theResultGivesTheRrnFirstThenRRNThenTransactionIdAndRejectsAnythingButOk() throws Exception {
        Page.installPaymentApps();
        Page page = new Page();
        // One intent is reused: each round removes the extra that won before, so the next one in
        // the order rrn, RRN, transactionId is read.
        Intent data = new Intent().putExtra("transactionId", "T").putExtra("RRN", "R2").putExtra("rrn", "R1");
        page.call("Tapxphone", "pay", "{\"amount\":1}");
        assertAnswer("\"rrn\":\"R1\"", page.result(Activity.RESULT_OK, data));
        page.call("Tapxphone", "pay", "{\"amount\":1}");
        data.removeExtra("rrn");
        assertAnswer("\"rrn\":\"R2\"", page.result(Activity.RESULT_OK, data));
        page.call("Tapxphone", "pay", "{\"amount\":1}");
        data.removeExtra("RRN");
        assertAnswer("\"rrn\":\"T\"", page.result(Activity.RESULT_OK, data));
        page.call("Tapxphone", "pay", "{\"amount\":1}");
        // A cancelled result gives the cancellation message even though transactionId is still
        // present.
        assertAnswer("Оплату карткою скасовано", page.result(Activity.RESULT_CANCELED, data));
    }
}
