/*
 * Parses JSON into an instance of the class given at construction using Gson, recording success or
 * an invalid-source error with the exception's message after every call.
 */
package com.quatezo.switcher.android.network;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

public class CwcParserGson<T> extends CwcParserBase<T> {
	Class<T> mClassOfT;
	Gson mGson = new Gson();
	
	public CwcParserGson(Class<T> classOfT) {
		mClassOfT = classOfT;
	}
	
	@Override
	public T parse(String data) {
		// Null or empty input counts as success with a null result, so a null return together with
		// ERROR_CODE_NONE means there was nothing to parse.
		if ( TextUtils.isEmpty(data) ) {
			lastError = CwcParser.ERROR_CODE_NONE;
			lastErrorDescription = "";
			return null;
		}
		
		try {
			T object = mGson.fromJson(data, mClassOfT);
			lastError = CwcParser.ERROR_CODE_NONE;
			lastErrorDescription = "";
			return object;
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
			lastError = CwcParser.ERROR_CODE_INVALID_SOURCE;
			lastErrorDescription = e.getMessage();
			return null;
		} catch (JsonParseException e) {
			e.printStackTrace();
			lastError = CwcParser.ERROR_CODE_INVALID_SOURCE;
			lastErrorDescription = e.getMessage();
			return null;
		}

	}
}
