package com.obroto.cashbox;

import static org.robolectric.Shadows.shadowOf;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, not a test (README): launches MainActivity under Robolectric with the payment apps'
 * stand-ins installed and prints what the page got; then reads the page's calls from standard input,
 * one a line as `Plugin.method {options}`, and prints the answer the page gets for each.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Page.installPaymentApps();
        Page page = new Page();
        System.out.println("Loaded: " + shadowOf(page.webView()).getLastLoadedUrl());
        for (String plugin : new String[] {"Tapxphone", "Pterminal"}) {
            System.out.println(plugin + " registered: " + (page.activity.getBridge().getPlugin(plugin) != null));
        }
        System.out.println("Insets: " + page.script());

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] parts = line.trim().split("[. ]", 3);
            if (parts.length < 2) continue;
            String answer = page.call(parts[0], parts[1], parts.length > 2 ? parts[2] : "{}");
            if (answer == null && page.started() != null) answer = page.runStartedApp();
            System.out.println("> " + line.trim() + "\n< " + answer);
        }
    }
}
