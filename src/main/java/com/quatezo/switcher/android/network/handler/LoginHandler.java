/*
 * Logs an account in with an id and password, and on success stores the returned identifiers and
 * app token in Preferences. doRequest serialises a LoginRequest to JSON and posts it; the request
 * holds the account id, the password, the stored app id, the app version code and the SDK level.
 * The response listener then either saves the values and notifies the listener, or reports one of
 * two kinds of error.
 */
package com.quatezo.switcher.android.network.handler;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.quatezo.switcher.android.R;
import com.quatezo.switcher.android.content.Preferences;
import com.quatezo.switcher.android.network.CwcHttpRequest;
import com.quatezo.switcher.android.network.CwcParserGson;
import com.quatezo.switcher.android.network.CwcRequestHandler;
import com.quatezo.switcher.android.network.request.LoginRequest;
import com.quatezo.switcher.android.network.response.LoginResponse;
import com.google.gson.Gson;

public class LoginHandler extends BaseNetworkHandler<LoginResponse> {
	
	/**
	 * Kept from the constructor so they can be sent in doRequest and then saved to Preferences
	 * only after the server accepts them.
	 */
	private String mAccountId;
	private String mPassword;
	
	private static final String TAG = "LoginHandler";
	
	public LoginHandler(Context context, String accountId , String password,  NetworkHandlerListener networkHandlerListener) {
		super(context, networkHandlerListener);
		mAccountId = accountId;
		mPassword = password;
	}

	@Override
	protected CwcRequestHandler<LoginResponse> createRequestHandler() {
		return new CwcRequestHandler<LoginResponse> (
				new CwcParserGson<LoginResponse>(LoginResponse.class) , 
				new CwcBaseRequestHandlerListener() {

					@Override
					public void onDataReady(Object sender , LoginResponse model) {
						Log.d(TAG , model.toString());
						// On success the entered id and password and the server's account id are
						// saved before doOnSuccessfulResponse runs, so everything is stored before
						// the listener is notified.
						if(model.isSuccess())
						{
							
							Preferences.setAccountPid(getContext() , mAccountId);
							Preferences.setAccountPassword(getContext() , mPassword);
							Preferences.setAccountId(getContext() , model.accountId);
							doOnSuccessfulResponse(sender , model);
						}
						else if(model.isUserNotAuthenticated())
						{
							// An unauthenticated user gets a fixed login-failed title and message
							// from resources; every other failure is passed to notifyError with
							// the model itself.
							notifyError(getContext().getString(R.string.loginFailedErrorTitle) , getContext().getString(R.string.loginFailedUserNotAuthenticatedError));
						}
						else
						{
							notifyError(model);
						}
					}
					
					@Override
					protected void doOnSuccessfulResponse(Object sender,
							LoginResponse model) {
						Preferences.setAppId(getContext(), model.appId);
						Preferences.setAppToken( getContext(), model.tokenId);
						notifySuccessfullResponse(model);
					}
				}
		);
	}
	
	@Override
	protected void doRequest() {
		LoginRequest request = new LoginRequest(mAccountId, mPassword, getAppId(), getSoftwareVersion(), Integer.toString(Build.VERSION.SDK_INT));
		Gson gson = new Gson();
		
		mCwcRequestHandler.doRequest(getFullUrl(R.string.server_api_login), gson.toJson(request), null, new CwcHttpRequest());
	}

	private String getSoftwareVersion() {
		String result = "";
		try {
			// The version code is sent as text, so 12 becomes "12"; if the package lookup fails,
			// the empty string is sent instead.
			result = Integer.toString(getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return result;
	}

	private String getAppId() {
		return Preferences.getAppId(getContext());
	}

}
