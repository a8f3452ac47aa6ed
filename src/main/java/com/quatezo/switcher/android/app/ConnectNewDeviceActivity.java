/*
 * Highlights the first wizard circle and routes two buttons: login opens LoginActivity, and create
 * opens CreateNewAccountActivity. As the account tests check, both paths go on to
 * ConnectDeviceActivity rather than to the main screen.
 */
package com.quatezo.switcher.android.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quatezo.switcher.android.R;

/**
 * First wizard step: log in with an existing account or create a new one.
 */
public class ConnectNewDeviceActivity extends BaseActivity {

    protected static final String TAG = "ConnectNewDeviceActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_new_device);

        TextView wizardPosition1Text = (TextView) findViewById(R.id.wizardPosition1);
        wizardPosition1Text.setTextColor(getResources().getColor(android.R.color.white));
        wizardPosition1Text.setBackgroundResource(R.drawable.elipse_on);

        Button loginButton = (Button) findViewById(R.id.loginButton);
        Button createAccountButton = (Button) findViewById(R.id.createAccountButton);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes true here; a login started from the welcome screen instead ends on the
                // main screen.
                LoginActivity.startMe(ConnectNewDeviceActivity.this, true);
            }
        });

        createAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A plain intent with no extras; the account screen itself moves on to the connect
                // step.
                startActivity(new Intent(ConnectNewDeviceActivity.this, CreateNewAccountActivity.class));
            }
        });
    }
}
