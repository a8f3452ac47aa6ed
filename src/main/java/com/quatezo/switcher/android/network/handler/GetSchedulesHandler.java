/*
 * Fetches the schedules of the active switch, addressed by the app token and active switch token,
 * with no request body. A successful reply is parsed with Gson into GetSchedulesResponse, and its
 * events list replaces the schedules held by SwitchManager.
 */
package com.quatezo.switcher.android.network.handler;

import android.content.Context;

import com.quatezo.switcher.android.R;
import com.quatezo.switcher.android.network.CwcHttpRequest;
import com.quatezo.switcher.android.network.CwcParserGson;
import com.quatezo.switcher.android.network.CwcRequestHandler;
import com.quatezo.switcher.android.network.response.GetSchedulesResponse;
import com.quatezo.switcher.android.service.SwitchManager;

public class GetSchedulesHandler extends BaseSwitchOperationNetworkHandler<GetSchedulesResponse> {

	public GetSchedulesHandler(Context context, NetworkHandlerListener listener) {
		super(context, listener);
	}

	@Override
	protected CwcRequestHandler<GetSchedulesResponse> createRequestHandler() {
		return new CwcRequestHandler<GetSchedulesResponse>(new CwcParserGson<GetSchedulesResponse>(
				GetSchedulesResponse.class), new CwcBaseRequestHandlerListener() {

			@Override
			public void doOnSuccessfulResponse(Object extras, GetSchedulesResponse response) {
				SwitchManager.getInstance().setSchedules(response.events);
			}
		});
	}

	@Override
	protected void doRequest() {
		mCwcRequestHandler.doRequest(
				getFullUrl(R.string.server_api_get_schedules, 
						getAppToken(), 
						getActiveSwitchToken()), 
				null, 
				null,
				new CwcHttpRequest());
	}

}
