/*
 * Reads the on/off state of the active switch from the server and stores it in SwitchManager. The
 * request URL carries the app token and the active switch token. The reply is parsed as a
 * GetSwitchStateResponse, and SwitchState turns its state string into a boolean.
 */
package com.quatezo.switcher.android.network.handler;

import android.content.Context;

import com.quatezo.switcher.android.R;
import com.quatezo.switcher.android.network.CwcHttpRequest;
import com.quatezo.switcher.android.network.CwcParserGson;
import com.quatezo.switcher.android.network.CwcRequestHandler;
import com.quatezo.switcher.android.network.response.GetSwitchStateResponse;
import com.quatezo.switcher.android.service.SwitchManager;

public class GetSwitchStateHandler extends BaseSwitchOperationNetworkHandler<GetSwitchStateResponse> {

	public GetSwitchStateHandler(Context context, NetworkHandlerListener networkHandlerListener) {
		super(context, networkHandlerListener);
	}

	@Override
	protected CwcRequestHandler<GetSwitchStateResponse> createRequestHandler() {
		return new CwcRequestHandler<GetSwitchStateResponse>(new CwcParserGson<GetSwitchStateResponse>(GetSwitchStateResponse.class), new CwcBaseRequestHandlerListener() {
			
			@Override
			public void doOnSuccessfulResponse(Object sender, GetSwitchStateResponse model) {
				// Only a string equal to the server's on value gives true; the off value or any
				// other string gives false. A null state would throw, because equals is called on
				// it.
				boolean state = SwitchState.stateString2Bool(getContext() , model.state);
				SwitchManager.getInstance().setSwitchState(state);
			}
		});
	}

	@Override
	protected void doRequest() {
		mCwcRequestHandler.doRequest(getFullUrl(R.string.server_api_get_switch_state, getAppToken(), getActiveSwitchToken()), null, null, new CwcHttpRequest());

	}

}
