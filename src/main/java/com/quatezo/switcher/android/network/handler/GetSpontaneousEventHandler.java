/*
 * Polls the server for the active switch's state, addressed by the app token and active switch
 * token, with no request body. The reply is parsed as GetSwitchStateResponse and converted with
 * SpontaneousEvent.createInstance. The result is stored in SwitchManager as its spontaneous event.
 */
package com.quatezo.switcher.android.network.handler;

import android.content.Context;

import com.quatezo.switcher.android.R;
import com.quatezo.switcher.android.network.CwcHttpRequest;
import com.quatezo.switcher.android.network.CwcParserGson;
import com.quatezo.switcher.android.network.CwcRequestHandler;
import com.quatezo.switcher.android.network.response.GetSwitchStateResponse;
import com.quatezo.switcher.android.service.SpontaneousEvent;
import com.quatezo.switcher.android.service.SwitchManager;

public class GetSpontaneousEventHandler extends BaseSwitchOperationNetworkHandler<GetSwitchStateResponse> {

	public GetSpontaneousEventHandler(Context context, NetworkHandlerListener listener) {
		super(context, listener);
	}

	@Override
	protected CwcRequestHandler<GetSwitchStateResponse> createRequestHandler() {
		return new CwcRequestHandler<GetSwitchStateResponse>(
				new CwcParserGson<GetSwitchStateResponse>(GetSwitchStateResponse.class), 
				new CwcBaseRequestHandlerListener() {
					
					@Override
					public void doOnSuccessfulResponse(Object extras, GetSwitchStateResponse response) {
						// The whole response is handed to createInstance, so this handler does not
						// pick fields itself.
						SwitchManager.getInstance().setSpontaneousEvent(SpontaneousEvent.createInstance(response));
					}
			
				}	
			);
	}

	@Override
	protected void doRequest() {
		mCwcRequestHandler.doRequest(
					getFullUrl(R.string.server_api_get_spontaneous_event, getAppToken(), getActiveSwitchToken()), 
					null, 
					null, 
					new CwcHttpRequest());
	}

}
