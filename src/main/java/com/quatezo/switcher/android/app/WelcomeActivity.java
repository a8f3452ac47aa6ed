/*
 * Entry screen with two buttons: one opens LoginActivity through its startMe helper with false as
 * the second argument, and the other starts ConnectNewDeviceActivity with an explicit intent.
 */
package com.quatezo.switcher.android.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.quatezo.switcher.android.R;

public class WelcomeActivity extends BaseActivity {

    protected static final String TAG = "WelcomeActivity";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they find no buttons.
        setContentView(R.layout.activity_welcome);

        Button loginButton = (Button) findViewById(R.id.loginButton);
        Button connectNewDeviceButton = (Button) findViewById(R.id.connectNewDeviceButton);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Open the login screen
                LoginActivity.startMe(WelcomeActivity.this, false);
            }
        });

        connectNewDeviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An explicit intent naming the target class, so no intent resolution is involved.
                Intent intent = new Intent(WelcomeActivity.this, ConnectNewDeviceActivity.class);
                startActivity(intent);
            }
        });
    }

}
