/*
 * Fetches the account's list of switch ids from the server and passes them to SwitchManager.
 * createRequestHandler builds a handler that parses the reply with Gson as a
 * GetSwitchListResponse. doRequest sends a request to the URL built from the list resource and the
 * app token, with no body.
 */
package com.quatezo.switcher.android.network.handler;

import android.content.Context;

import com.quatezo.switcher.android.R;
import com.quatezo.switcher.android.network.CwcHttpRequest;
import com.quatezo.switcher.android.network.CwcParserGson;
import com.quatezo.switcher.android.network.CwcRequestHandler;
import com.quatezo.switcher.android.network.response.GetSwitchListResponse;
import com.quatezo.switcher.android.service.SwitchManager;

public class GetSwitchListHandler extends BaseNetworkHandler<GetSwitchListResponse> {

	public GetSwitchListHandler(Context context, NetworkHandlerListener networkHandlerListener) {
		super(context, networkHandlerListener);
	}

	@Override
	protected CwcRequestHandler<GetSwitchListResponse> createRequestHandler() {
		return new CwcRequestHandler< GetSwitchListResponse> (
				new CwcParserGson< GetSwitchListResponse> (GetSwitchListResponse.class) , 
				new CwcBaseRequestHandlerListener() {
					
					@Override
					public void doOnSuccessfulResponse(Object sender,
							GetSwitchListResponse model) {
						
						// Runs only on a response counted as successful, and hands the parsed
						// switches to SwitchManager together with the context.
						SwitchManager.getInstance().setSwitchesTokens(getContext() , model.switches);
						
					}
				}
		);
	}

	@Override
	protected void doRequest() {
		mCwcRequestHandler.doRequest(getFullUrl(R.string.server_api_get_switch_id_list, getAppToken()), null, null, new CwcHttpRequest());

	}

}
