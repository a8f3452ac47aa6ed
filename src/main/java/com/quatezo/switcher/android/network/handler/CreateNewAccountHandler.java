/*
 * Registers a new account on the server. doRequest builds a CreateNewAccountRequest from the given
 * pid and password, the device's ANDROID_ID and the app's versionCode, serializes it to JSON with
 * Gson, and sends it to the create-account URL. The request handler from createRequestHandler
 * parses the reply into CreateNewAccountResponse. On success it stores the account id, app id and
 * token in Preferences.
 */
package com.quatezo.switcher.android.network.handler;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.quatezo.switcher.android.R;
import com.quatezo.switcher.android.content.Preferences;
import com.quatezo.switcher.android.network.CwcHttpRequest;
import com.quatezo.switcher.android.network.CwcParserGson;
import com.quatezo.switcher.android.network.CwcRequestHandler;
import com.quatezo.switcher.android.network.request.CreateNewAccountRequest;
import com.quatezo.switcher.android.network.response.CreateNewAccountResponse;
import com.google.gson.Gson;

public class CreateNewAccountHandler extends BaseNetworkHandler<CreateNewAccountResponse>{

	private String mAccountPid;
	private String mPassword;

	public CreateNewAccountHandler(Context context, String accountPid, String password, 
								NetworkHandlerListener listener) {
		super(context, listener);
		
		mAccountPid = accountPid;
		mPassword = password;
	}

	@Override
	protected CwcRequestHandler<CreateNewAccountResponse> createRequestHandler() {
		return new CwcRequestHandler<CreateNewAccountResponse>(
				new CwcParserGson<CreateNewAccountResponse>(CreateNewAccountResponse.class), 
				new CwcBaseRequestHandlerListener() {
					
					@Override
					public void doOnSuccessfulResponse(Object extras, CreateNewAccountResponse response) {
						Preferences.setAccountId(getContext(), response.accountId);
						Preferences.setAppId(getContext(), response.appId);
						Preferences.setAppToken(getContext(), response.tokenId);
					}
			
				}	
			);
	}

	@Override
	protected void doRequest() {
		CreateNewAccountRequest request = 
				new CreateNewAccountRequest(mAccountPid, mPassword, getDuid(), getSoftwareVersion());
		
		Gson gson = new Gson();
		// The JSON text is the request body, and the third argument is null.
		mCwcRequestHandler.doRequest(getFullUrl(R.string.server_api_create_new_account), 
									gson.toJson(request), null, new CwcHttpRequest());
		
	}
	
	private String getSoftwareVersion(){
		// The versionCode is sent as a decimal string, for example 42 becomes "42". If the package
		// lookup fails, an empty string is sent.
		String SoftwareVersion = "";
		try {
			SoftwareVersion = Integer.toString(getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return SoftwareVersion;
	}
	
	private String getDuid(){
		String returnValue = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		// A missing ANDROID_ID is sent as an empty string rather than null.
		return returnValue == null ? "" : returnValue;
	}

}
