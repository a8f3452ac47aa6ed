/*
 * Sends a maximum duration to the server and, once it is accepted, stores the same value in
 * SwitchManager as the automatic shutdown duration. The value goes in the URL with the app token
 * only. validateBeforePerform adds the active-switch-online check to the base checks.
 */
package com.quatezo.switcher.android.network.handler;

import android.content.Context;

import com.quatezo.switcher.android.R;
import com.quatezo.switcher.android.network.CwcHttpRequest;
import com.quatezo.switcher.android.network.CwcParserGson;
import com.quatezo.switcher.android.network.CwcRequestHandler;
import com.quatezo.switcher.android.network.response.BaseResponse;
import com.quatezo.switcher.android.service.SwitchManager;

public class SetMaxDurationHandler extends BaseNetworkHandler<BaseResponse> {

	private long mMaxDuration;
	public SetMaxDurationHandler(Context context, NetworkHandlerListener networkHandlerListener, long maxDuration) {
		super(context, networkHandlerListener);
		
		mMaxDuration = maxDuration;
		
	}

	@Override
	protected CwcRequestHandler<BaseResponse> createRequestHandler() {
		return new CwcRequestHandler<BaseResponse>(new CwcParserGson<BaseResponse>(BaseResponse.class), new CwcBaseRequestHandlerListener(){
			@Override
			public void doOnSuccessfulResponse(Object sender, BaseResponse model) {
				// The local value is set only after the server accepts it, and it comes from the
				// same field that was sent.
				SwitchManager.getInstance().setAutomaticShutdownDuration(mMaxDuration);
			}});
	}

	@Override
	protected void doRequest() {
		mCwcRequestHandler.doRequest(getFullUrl(R.string.server_api_set_max_duration, getAppToken(), mMaxDuration), null, null, new CwcHttpRequest());
	}
	
	@Override
	protected boolean validateBeforePerform() {
		// The && short-circuits, so the online check runs only after the base checks pass.
		return super.validateBeforePerform() && validateActiveSwitchOnline();
	}

}
