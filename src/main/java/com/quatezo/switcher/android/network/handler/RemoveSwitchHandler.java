/*
 * Asks the server to remove the active switch, and once the server confirms, drops that switch's
 * token from SwitchManager. The URL carries the app token and the active switch token. The reply
 * is parsed only as a BaseResponse.
 */
package com.quatezo.switcher.android.network.handler;

import android.content.Context;

import com.quatezo.switcher.android.R;
import com.quatezo.switcher.android.network.CwcHttpRequest;
import com.quatezo.switcher.android.network.CwcParserGson;
import com.quatezo.switcher.android.network.CwcRequestHandler;
import com.quatezo.switcher.android.network.response.BaseResponse;
import com.quatezo.switcher.android.service.SwitchManager;

public class RemoveSwitchHandler extends BaseSwitchOperationNetworkHandler<BaseResponse> {

	public RemoveSwitchHandler(Context context, NetworkHandlerListener networkHandlerListener) {
		super(context, networkHandlerListener);
	}

	@Override
	protected CwcRequestHandler<BaseResponse> createRequestHandler() {
		return new CwcRequestHandler<BaseResponse>(new CwcParserGson<BaseResponse>(BaseResponse.class), new CwcBaseRequestHandlerListener(){
			@Override
			public void doOnSuccessfulResponse(Object sender, BaseResponse model) {
				// getActiveSwitchToken is called again when the response arrives, not taken from
				// the request, so the token removed is whichever switch is active at that moment.
				SwitchManager.getInstance().removeActiveSwitchToken(getContext() , getActiveSwitchToken());
			}});
	}

	@Override
	protected void doRequest() {
		mCwcRequestHandler.doRequest(getFullUrl(R.string.server_api_remove_switch, getAppToken(), getActiveSwitchToken()), null, null, new CwcHttpRequest());
	}

}
