/*
 * Collects an account id and password, sends a login request and, on success, either opens the
 * device-connect wizard or fetches the switch list and then opens the main screen. Which path runs
 * depends on a boolean intent extra that startMe sets, and it defaults to true when absent. Both
 * network handlers get this activity as their listener, so in the non-wizard path
 * doOnSuccessfulResponse runs twice: first with the login response, then with the switch-list
 * response.
 */
package com.quatezo.switcher.android.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quatezo.switcher.android.R;
import com.quatezo.switcher.android.network.handler.GetSwitchListHandler;
import com.quatezo.switcher.android.network.handler.LoginHandler;
import com.quatezo.switcher.android.network.response.BaseResponse;
import com.quatezo.switcher.android.network.response.LoginResponse;

public class LoginActivity extends BaseActivity {
	
	protected static final String TAG = "LoginActivity";
	/**
	 * Intent extra key read by shouldConnectNewDevice and written by startMe.
	 */
	private static final String ARG_IS_CONNECT_NEW_DEVICE = "com.quatezo.switcher.IS_CONNECT_NEW_DEVICE";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		// Highlights the second marker of the wizard step indicator by switching it to white text
		// on the filled ellipse.
		TextView wizardPosition2Text = (TextView) findViewById(R.id.wizardPosition2);
		wizardPosition2Text.setTextColor(getResources().getColor(android.R.color.white));
		wizardPosition2Text.setBackgroundResource(R.drawable.elipse_on);
		
		final EditText accountIdEditText = (EditText) findViewById(R.id.accountIdEditText);
		final EditText passwordEditText = (EditText) findViewById(R.id.passwordEditText);
		
		// The step indicator is hidden unless this screen runs as part of the connect-device
		// wizard.
		setWizardPositionVisibility();
		
		Button loginButton = (Button) findViewById(R.id.loginButton);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Field text is read when the button is clicked, not when the screen is created,
				// and is passed on as typed, including empty strings.
				login(accountIdEditText.getText().toString(), passwordEditText.getText().toString());
			}
		});
	}

	private void setWizardPositionVisibility() {
		View wizardPositionParent = findViewById(R.id.wizardPosition);
		wizardPositionParent.setVisibility(shouldConnectNewDevice() ? View.VISIBLE : View.GONE);
	}

	protected void login(String accountId, String password) {
		new LoginHandler(this, accountId, password, this).performRequest();
	}

	private void getSwitchIdListFromServer() {
		new GetSwitchListHandler(this, this).performRequest();
	}

	@Override
	protected void doOnSuccessfulResponse(BaseResponse response) {
		// In wizard mode the switch list is not fetched here; a successful login goes straight to
		// ConnectDeviceActivity.
		if (shouldConnectNewDevice()) {
			Intent startConnectWizardIntent = new Intent(LoginActivity.this, ConnectDeviceActivity.class);
			startActivity(startConnectWizardIntent);
		} else {
			// Only the instanceof check tells the two responses apart, so any successful response
			// that is not a LoginResponse is taken to be the switch list.
			if (response instanceof LoginResponse) {
				// The user just logged-in, start request for switch id
				getSwitchIdListFromServer();
			} else {
				// The switch list fetched successfully. Navigate to the main activity
				Intent mainActivityIntent = new Intent(LoginActivity.this, MainActivity.class);
				// Clearing the task removes this login screen from the back stack, so Back from
				// the main screen does not return here.
				mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(mainActivityIntent);
			}
		}
	}

	private boolean shouldConnectNewDevice() {
		// Defaults to true, so an intent without the extra takes the wizard path.
		return getIntent().getBooleanExtra(ARG_IS_CONNECT_NEW_DEVICE, true);
	}

	/**
	 * Callers use this to open the screen with the wizard flag; passing false gives the
	 * login-then-switch-list path.
	 */
	public static void startMe(Context context, boolean isConnectToNewDevice) {
		Intent startMeIntent = new Intent(context, LoginActivity.class);
		startMeIntent.putExtra(ARG_IS_CONNECT_NEW_DEVICE, isConnectToNewDevice);
		context.startActivity(startMeIntent);
	}
}
