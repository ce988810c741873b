/*
 * Exercises the Pterminal plugin through Page: whether its package is installed, how pay starts
 * the terminal app, and which answer the page gets for each result the app returns. Tests that
 * need the app call Page.installPaymentApps before they build the Page.
 */
package com.obroto.cashbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PterminalPluginTest {

    private static void assertAnswer(String expected, String answer) {
        assertTrue(answer, answer.contains(expected));
    }

    /** The page's answer when the started app returns the given result extra. */
    private static String payAnswered(Page page, int resultCode, String result) throws Exception {
        page.call("Pterminal", "pay", "{\"jwt\":\"j\"}");
        // The answer goes to the intent that pay last started, with the given text under the
        // result extra.
        return page.result(resultCode, new Intent().putExtra("result", result));
    }

    @Test
    public void isAvailableTellsWhetherThePackageIsInstalled() throws Exception {
        Page.installPaymentApps();
        Page page = new Page();
        assertAnswer("{\"installed\":true}", page.call("Pterminal", "isAvailable", "{}"));
        assertAnswer("{\"installed\":false}", page.call("Pterminal", "isAvailable", "{\"packageName\":\"x.y\"}"));
    }

    @Test
    public void payHandsTheUrlEncodedJwtToThePinnedAppAndResolvesItsOperation() throws Exception {
        Page.installPaymentApps();
        Page page = new Page();
        // An empty packageName still pins the default package. The call returns null because it is
        // waiting for the app, and the JWT's +, / and = are percent-encoded in the token.
        assertNull(page.call("Pterminal", "pay", "{\"jwt\":\"a+b/c=\",\"packageName\":\"\"}"));
        Intent started = page.started();
        assertEquals("nfcterminal://executor?token=a%2Bb%2Fc%3D", started.getDataString());
        assertEquals(PterminalPlugin.DEFAULT_PACKAGE, started.getPackage());
        // The installed PterminalApp answers with an operation_id that begins with op-, and it
        // reaches the page as the rrn.
        assertAnswer("\"data\":{\"success\":true,\"rrn\":\"op-", page.runStartedApp());
    }

    @Test
    public void payRejectsAnEmptyJwtAndAnUninstalledApp() throws Exception {
        Page page = new Page();
        // No app is installed here, yet an empty JWT gets its own message, so the JWT is checked
        // before the install.
        assertAnswer("Немає JWT з сумою", page.call("Pterminal", "pay", "{\"jwt\":\"\"}"));
        assertAnswer("Додаток «Термінал» ПриватБанку не встановлено", page.call("Pterminal", "pay", "{\"jwt\":\"j\"}"));
    }

    @Test
    public void theResultJsonDecidesTheAnswer() throws Exception {
        Page.installPaymentApps();
        Page page = new Page();
        // A false result gives its error as the message. An operation_id is preferred over rrn,
        // and an rrn alone is used as it is. Text that is not JSON is passed through as the rrn.
        assertAnswer("\"message\":\"Declined\"", payAnswered(page, Activity.RESULT_OK, "{\"result\":false,\"error\":\"Declined\"}"));
        assertAnswer("\"rrn\":\"OP\"", payAnswered(page, Activity.RESULT_OK, "{\"rrn\":\"R\",\"operation_id\":\"OP\"}"));
        assertAnswer("\"rrn\":\"R\"", payAnswered(page, Activity.RESULT_OK, "{\"result\":true,\"rrn\":\"R\"}"));
        assertAnswer("\"rrn\":\"not json\"", payAnswered(page, Activity.RESULT_OK, "not json"));
        assertAnswer("Оплату карткою скасовано", payAnswered(page, Activity.RESULT_CANCELED, "{}"));
    }
}
