/*
 * Fetches a single app setting, named by the constructor argument, for the stored app token. The
 * request has no body. A successful reply is parsed with Gson, and its maxDuration becomes the
 * automatic shutdown duration in SwitchManager.
 */
package com.quatezo.switcher.android.network.handler;

import android.content.Context;

import com.quatezo.switcher.android.R;
import com.quatezo.switcher.android.network.CwcHttpRequest;
import com.quatezo.switcher.android.network.CwcParserGson;
import com.quatezo.switcher.android.network.CwcRequestHandler;
import com.quatezo.switcher.android.network.response.GetAppSettingsResponse;
import com.quatezo.switcher.android.service.SwitchManager;

public class GetAppSettingsHandler extends BaseNetworkHandler<GetAppSettingsResponse> {

	private String mParamName;
	
	public GetAppSettingsHandler(Context context, NetworkHandlerListener listener, 
								String paramName) {
		super(context, listener);
		mParamName = paramName;
	}

	@Override
	protected CwcRequestHandler<GetAppSettingsResponse> createRequestHandler() {
		return new CwcRequestHandler<GetAppSettingsResponse>(
				new CwcParserGson<GetAppSettingsResponse>(GetAppSettingsResponse.class), 
				new CwcBaseRequestHandlerListener() {
					
					@Override
					public void doOnSuccessfulResponse(Object extras, GetAppSettingsResponse response) {
						// A reply without maxDuration sets the duration to 0.
						long maxDuration = (null == response.maxDuration ? 0L : response.maxDuration.longValue());
						SwitchManager.getInstance().setAutomaticShutdownDuration(maxDuration);
					}
			
				}	
			);
	}

	@Override
	protected void doRequest() {
		// The URL template is filled with the app token and then the parameter name, and no body
		// is sent.
		mCwcRequestHandler.doRequest(
				getFullUrl(R.string.server_api_get_app_settings, getAppToken(), mParamName), 
				null, null, new CwcHttpRequest());
	}

}
