/*
 * Turns the active switch on or off on the server and records the new state in SwitchManager after
 * success. The boolean is sent as the server's on or off string from SwitchState. The active
 * switch must pass the online check before the request goes out.
 */
package com.quatezo.switcher.android.network.handler;

import android.content.Context;

import com.quatezo.switcher.android.R;
import com.quatezo.switcher.android.network.CwcHttpRequest;
import com.quatezo.switcher.android.network.CwcParserGson;
import com.quatezo.switcher.android.network.CwcRequestHandler;
import com.quatezo.switcher.android.network.response.BaseResponse;
import com.quatezo.switcher.android.service.SwitchManager;

public class SetSwitchStateHandler extends BaseSwitchOperationNetworkHandler<BaseResponse> {

	private boolean mState;
	public SetSwitchStateHandler(Context context, NetworkHandlerListener networkHandlerListener , boolean state) {
		super(context, networkHandlerListener);
		
		mState = state;
		
	}

	@Override
	protected CwcRequestHandler<BaseResponse> createRequestHandler() {
		return new CwcRequestHandler<BaseResponse>(new CwcParserGson<BaseResponse>(BaseResponse.class), new CwcBaseRequestHandlerListener(){
			@Override
			public void doOnSuccessfulResponse(Object sender, BaseResponse model) {
				// The stored state is the requested one, not a value read back from the response,
				// which is parsed only as a BaseResponse.
				SwitchManager.getInstance().setSwitchState(mState);
			}});
	}

	@Override
	protected void doRequest() {
		mCwcRequestHandler.doRequest(getFullUrl(R.string.server_api_set_switch_state, getAppToken(), getActiveSwitchToken(), SwitchState.stateBool2String(getContext() , mState)), null, null, new CwcHttpRequest());
	}
	
	@Override
	protected boolean validateBeforePerform() {
		return super.validateBeforePerform() && validateActiveSwitchOnline();
	}

}
