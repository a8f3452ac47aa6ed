/*
 * Lets the user pick one of four device positions by tapping an image, sends the chosen position's
 * integer to the server and, on success, opens the main screen as a fresh task. Each image maps to
 * an integer resource, so the value actually sent comes from resources, not from this code. This
 * activity is the click listener for all four images.
 */
package com.quatezo.switcher.android.app;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatezo.switcher.android.R;
import com.quatezo.switcher.android.network.handler.SetDevicePositionHandler;
import com.quatezo.switcher.android.network.response.BaseResponse;

public class SetDevicePositionActivity extends BaseActivity implements View.OnClickListener {

	protected static final String TAG = "SetDevicePositionActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_device_position);
		
		// Highlights the fourth marker of the wizard step indicator.
		TextView wizardPosition4Text = (TextView) findViewById(R.id.wizardPosition4);
		wizardPosition4Text.setTextColor(getResources().getColor(android.R.color.white));
		wizardPosition4Text.setBackgroundResource(R.drawable.elipse_on);

		ImageView horizontal1Image = (ImageView) findViewById(R.id.horizontal1);
		ImageView vertical1Image = (ImageView) findViewById(R.id.vertical1);
		ImageView horizontal2Image = (ImageView) findViewById(R.id.horizontal2);
		ImageView vertical2Image = (ImageView) findViewById(R.id.vertical2);

		// All four images share this activity's onClick, which tells them apart by view id.
		horizontal1Image.setOnClickListener(this);
		vertical1Image.setOnClickListener(this);
		horizontal2Image.setOnClickListener(this);
		vertical2Image.setOnClickListener(this);
	}

	protected void setDevicePosition(int position) {
		new SetDevicePositionHandler(this, this, position).performRequest();
	}

	@Override
	protected void doOnSuccessfulResponse(BaseResponse response) {
		super.doOnSuccessfulResponse(response);
		Intent mainActivityIntent = new Intent(this, MainActivity.class);
		// Clearing the task ends the setup flow, so Back from the main screen does not return to
		// these screens.
		mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(mainActivityIntent);
	}

	@Override
	public void onClick(View v) {
		int positionResId;
		// Each image id maps to the resource that holds its server value; the switch only chooses
		// the resource, and the integer is read at the end of onClick.
		switch(v.getId()) {
		case R.id.horizontal1:
			positionResId = R.integer.server_api_device_position_left;
			break;
		case R.id.vertical1:
			positionResId = R.integer.server_api_device_position_down;
			break;
		case R.id.horizontal2:
			positionResId = R.integer.server_api_device_position_right;
			break;
		case R.id.vertical2:
			positionResId = R.integer.server_api_device_position_up;
			break;
		default:
			// A click from any other view is logged and sends no request.
			Log.w(TAG, "Unknown view in onClick: " + v.toString());
			return;
		}
		
		setDevicePosition(getResources().getInteger(positionResId));
	}
}
