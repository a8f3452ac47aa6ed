/*
 * Sends an integer position for the active switch to the server. The constructor keeps the
 * position, and doRequest places it in the URL together with the app token and the active switch
 * token.
 */
package com.quatezo.switcher.android.network.handler;

import android.content.Context;

import com.quatezo.switcher.android.R;
import com.quatezo.switcher.android.network.CwcHttpRequest;
import com.quatezo.switcher.android.network.CwcParserGson;
import com.quatezo.switcher.android.network.CwcRequestHandler;
import com.quatezo.switcher.android.network.response.BaseResponse;

public class SetDevicePositionHandler extends BaseSwitchOperationNetworkHandler<BaseResponse> {

	private int mPosition;
	public SetDevicePositionHandler(Context context, NetworkHandlerListener networkHandlerListener, int position) {
		super(context, networkHandlerListener);
		
		mPosition = position;
		
	}

	@Override
	protected CwcRequestHandler<BaseResponse> createRequestHandler() {
		return new CwcRequestHandler<BaseResponse>(new CwcParserGson<BaseResponse>(BaseResponse.class), new CwcBaseRequestHandlerListener(){
			// Nothing is stored locally after a successful reply, unlike the other setters in this
			// package.
			@Override
			public void doOnSuccessfulResponse(Object sender, BaseResponse model) {
			}});
	}

	@Override
	protected void doRequest() {
		// Argument order matters: the URL resource receives the app token, then the position, then
		// the switch token.
		mCwcRequestHandler.doRequest(getFullUrl(R.string.server_api_set_device_position, getAppToken(), mPosition, getActiveSwitchToken()), null, null, new CwcHttpRequest());
	}


}
