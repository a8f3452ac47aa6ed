/*
 * Loads the event history of the active switch and stores the parsed events in SwitchManager. The
 * URL is built from the app token and active switch token. If a count was given to the
 * constructor, a second URL template that also carries the count is used.
 */
package com.quatezo.switcher.android.network.handler;

import android.content.Context;

import com.quatezo.switcher.android.R;
import com.quatezo.switcher.android.network.CwcHttpRequest;
import com.quatezo.switcher.android.network.CwcParserGson;
import com.quatezo.switcher.android.network.CwcRequestHandler;
import com.quatezo.switcher.android.network.response.GetHistoryResponse;
import com.quatezo.switcher.android.service.SwitchManager;

public class GetHistoryHandler extends BaseSwitchOperationNetworkHandler<GetHistoryResponse> {

	/**
	 * A null count means the plain history URL without a count. The int constructor sets a value,
	 * which switches to the template with the count.
	 */
	Integer mCount = null;

	public GetHistoryHandler(Context context, NetworkHandlerListener listener) {
		super(context, listener);
	}
	
	public GetHistoryHandler(Context context, NetworkHandlerListener listener, int count) {
		super(context, listener);
		mCount = Integer.valueOf(count);
	}

	@Override
	protected CwcRequestHandler<GetHistoryResponse> createRequestHandler() {
		return new CwcRequestHandler<GetHistoryResponse>(
				new CwcParserGson<GetHistoryResponse>(GetHistoryResponse.class), 
				new CwcBaseRequestHandlerListener() {
					
					@Override
					public void doOnSuccessfulResponse(Object extras, GetHistoryResponse response) {
						SwitchManager.getInstance().setHistory(response.events);
					}
			
				}	
			);
	}

	@Override
	protected void doRequest() {
		String url;
		// The choice is made on each request, so the constructor used decides which template
		// applies.
		if(mCount == null){
			url = getFullUrl(R.string.server_api_get_history, getAppToken(), getActiveSwitchToken());
		}else{
			url = getFullUrl(R.string.server_api_get_history_with_count, getAppToken(), getActiveSwitchToken(), mCount);
		}
		
		mCwcRequestHandler.doRequest(url, null, null, new CwcHttpRequest());
	}

}
