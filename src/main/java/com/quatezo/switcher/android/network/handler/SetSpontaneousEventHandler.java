/*
 * Sends a spontaneous event for the active switch, given as a manual flag and a duration in
 * milliseconds, and stores the event in SwitchManager once the server accepts it. doRequest puts
 * the app token, switch token, manual flag and duration into the URL. validateBeforePerform adds
 * the active-switch-online check to the base checks.
 */
package com.quatezo.switcher.android.network.handler;

import android.content.Context;

import com.quatezo.switcher.android.R;
import com.quatezo.switcher.android.network.CwcHttpRequest;
import com.quatezo.switcher.android.network.CwcParserGson;
import com.quatezo.switcher.android.network.CwcRequestHandler;
import com.quatezo.switcher.android.network.response.BaseResponse;
import com.quatezo.switcher.android.service.SpontaneousEvent;
import com.quatezo.switcher.android.service.SwitchManager;

public class SetSpontaneousEventHandler extends BaseSwitchOperationNetworkHandler<BaseResponse> {

	/**
	 * Must be non-null, because doRequest calls isManual and getDurationMillis on it without a
	 * check.
	 */
	private SpontaneousEvent mEvent;
	public SetSpontaneousEventHandler(Context context, NetworkHandlerListener networkHandlerListener , SpontaneousEvent event) {
		super(context, networkHandlerListener);
		
		mEvent = event;
		
	}

	@Override
	protected CwcRequestHandler<BaseResponse> createRequestHandler() {
		return new CwcRequestHandler<BaseResponse>(new CwcParserGson<BaseResponse>(BaseResponse.class), new CwcBaseRequestHandlerListener(){
			@Override
			public void doOnSuccessfulResponse(Object sender, BaseResponse model) {
				SwitchManager.getInstance().setSpontaneousEvent(mEvent);
			}});
	}

	@Override
	protected void doRequest() {
		mCwcRequestHandler.doRequest(getFullUrl(R.string.server_api_set_spontaneous_event, getAppToken(), getActiveSwitchToken(), mEvent.isManual() , mEvent.getDurationMillis()), null, null, new CwcHttpRequest());
	}
	
	@Override
	protected boolean validateBeforePerform() {
		return super.validateBeforePerform() && validateActiveSwitchOnline();
	}

}
