/*
 * Only one connect try is kept, in mConnectDeviceHandler: each Connect press cancels and drops the
 * previous handler before starting a new one, and onDestroy cancels whatever is still running. The
 * handler's status callbacks arrive off the UI thread and are posted to the status text. Success
 * reaches doOnSuccessfulResponse on the UI thread through BaseActivity, which clears the handler
 * and opens the position step. Errors show BaseActivity's dialog.
 */
package com.quatezo.switcher.android.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quatezo.switcher.android.R;
import com.quatezo.switcher.android.network.handler.ConnectDeviceHandler;
import com.quatezo.switcher.android.network.response.BaseResponse;
import com.quatezo.switcher.android.util.CwcWifiManager;

/**
 * Third wizard step. It shows the phone's Wi-Fi network, takes its password and hands both to the
 * switch through ConnectDeviceHandler, a new one per try. Once the switch has registered, its id is
 * the active switch token and the position step opens.
 */
public class ConnectDeviceActivity extends BaseActivity implements ConnectDeviceHandler.ConnectDeviceHandlerListener {

    protected static final String TAG = "ConnectDeviceActivity";

    private ConnectDeviceHandler mConnectDeviceHandler;
    private TextView mStatusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_device);

        TextView wizardPosition3Text = (TextView) findViewById(R.id.wizardPosition3);
        // Highlights the third circle of the wizard position row, as each wizard step does for its
        // own.
        wizardPosition3Text.setTextColor(getResources().getColor(android.R.color.white));
        wizardPosition3Text.setBackgroundResource(R.drawable.elipse_on);

        TextView ssidText = (TextView) findViewById(R.id.ssidText);
        // Shows nothing useful when the phone has no Wi-Fi connection, since getCurrentSSID then
        // returns null.
        ssidText.setText(new CwcWifiManager(this).getCurrentSSID());
        mStatusText = (TextView) findViewById(R.id.statusText);

        final EditText wifiPasswordEditText = (EditText) findViewById(R.id.wifiPasswordEditText);
        Button connectButton = (Button) findViewById(R.id.connectButton);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The password is read from the field at the moment Connect is pressed.
                connect(wifiPasswordEditText.getText().toString());
            }
        });
    }

    protected void connect(String wifiPassword) {
        // Cancels any earlier try first, so a second press cannot leave two handlers reporting to
        // this screen.
        cancelConnect();
        mConnectDeviceHandler = new ConnectDeviceHandler(this, wifiPassword, this);
        mConnectDeviceHandler.performRequest();
    }

    private void cancelConnect() {
        if (mConnectDeviceHandler != null) {
            // Unregistered first: closing its socket ends the cancelled try with an error of its own.
            mConnectDeviceHandler.unregisterListener(this);
            mConnectDeviceHandler.cancel();
            mConnectDeviceHandler = null;
        }
    }

    @Override
    protected void onDestroy() {
        cancelConnect();
        super.onDestroy();
    }

    @Override
    public void onSwitchFound(ConnectDeviceHandler connectDeviceHandler) {
        showStatus(R.string.connect_device_switch_found);
    }

    @Override
    public void onSwitchRegistering(ConnectDeviceHandler connectDeviceHandler) {
        showStatus(R.string.connect_device_switch_registering);
    }

    /**
     * resId is final so the posted runnable can read it.
     */
    private void showStatus(final int resId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Posted to the UI thread because the handler calls onSwitchFound and
                // onSwitchRegistering from its own thread.
                mStatusText.setText(resId);
            }
        });
    }

    @Override
    protected void doOnSuccessfulResponse(BaseResponse response) {
        super.doOnSuccessfulResponse(response);
        // The finished handler is only dropped, not cancelled, so a later onDestroy finds nothing
        // to cancel.
        mConnectDeviceHandler = null;
        startActivity(new Intent(this, SetDevicePositionActivity.class));
    }
}
