/*
 * Stand-in for the PrivatBank "Terminal" card-payment app, another program on the phone that is not
 * rebuilt here. The start installs it under ua.privatbank.pterminal, answering nfcterminal://executor.
 * It prints the token it was given and answers RESULT_OK with a result JSON whose operation_id is made
 * from that token.
 */
package com.obroto.cashbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class PterminalApp extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String token = getIntent().getData().getQueryParameter("token");
        System.out.println("Pterminal asked: token=" + token);
        try {
            JSONObject result = new JSONObject().put("result", true)
                .put("operation_id", "op-" + Integer.toHexString(token.hashCode()));
            setResult(RESULT_OK, new Intent().putExtra("result", result.toString()));
        } catch (JSONException e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
