/*
 * Stand-in for the Tapxphone card-payment app, another program on the phone that is not rebuilt here.
 * The start installs it under by.iba.tapxphone, answering the by.iba.tapxphone.PAYMENT action. It
 * prints what it was asked and answers RESULT_OK with an rrn made from the amount and transactionId.
 */
package com.obroto.cashbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.TreeSet;

public class TapxphoneApp extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle asked = getIntent().getExtras();
        StringBuilder request = new StringBuilder("Tapxphone asked:");
        for (String key : new TreeSet<>(asked.keySet())) {
            request.append(' ').append(key).append('=').append(asked.get(key));
        }
        System.out.println(request);
        String rrn = String.format("%06d%s", asked.getLong("amount"), asked.getString("transactionId", ""));
        setResult(RESULT_OK, new Intent().putExtra("rrn", rrn));
        finish();
    }
}
