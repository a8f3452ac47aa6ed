/*
 * Forwards all four handler callbacks unchanged to a wrapped listener. This includes
 * onBeforeRequest, which NetworkHandlerListenerQuietWrapper drops.
 */
package com.quatezo.switcher.android.network.handler;

import com.quatezo.switcher.android.network.response.BaseResponse;

public class NetworkHandlerListenerWrapper implements BaseNetworkHandler.NetworkHandlerListener {

	
	/**
	 * May be null; every method checks it before forwarding, so all callbacks are then ignored. It
	 * is package-private, so other classes in this package can read or replace the target after
	 * construction.
	 */
	BaseNetworkHandler.NetworkHandlerListener mListener;
	public NetworkHandlerListenerWrapper(BaseNetworkHandler.NetworkHandlerListener listener) {
		mListener = listener;
	}

	@Override
	public void onBeforeRequest(BaseNetworkHandler<?> baseNetworkHandler) {
		if(mListener != null)
			mListener.onBeforeRequest(baseNetworkHandler);
	}

	@Override
	public void onSuccessfulResponse(BaseResponse model) {
		if(mListener != null)
			mListener.onSuccessfulResponse(model);
	}

	@Override
	public void onError(String title, String message) {
		if(mListener != null)
			mListener.onError(title, message);
	}

	@Override
	public void onCancelRequest() {
		if(mListener != null)
			mListener.onCancelRequest();
	}

}
