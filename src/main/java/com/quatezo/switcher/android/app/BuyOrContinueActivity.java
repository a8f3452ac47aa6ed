package com.quatezo.switcher.android.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.quatezo.switcher.android.R;

/**
 * Shown by the main screen when the account has no switch: buy one in the shop, or continue to
 * the main screen.
 */
public class BuyOrContinueActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_or_continue);

        Button buyButton = (Button) findViewById(R.id.buyButton);
        Button continueButton = (Button) findViewById(R.id.continueButton);

        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.buy_switch_url))));
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
