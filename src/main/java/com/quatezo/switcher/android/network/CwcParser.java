/*
 * Contract for turning a response string into a T, reporting the outcome of the most recent parse
 * as an error code, zero on success and negative otherwise, plus a description.
 */
package com.quatezo.switcher.android.network;

public interface CwcParser<T> {
	public static final int ERROR_CODE_NONE = 0;
	public static final int ERROR_CODE_FAIL = -1;
	public static final int ERROR_CODE_NOTHING_TO_PARSE = -2;
	public static final int ERROR_CODE_INVALID_SOURCE = -3;
	public static final int ERROR_CODE_USER = -100;
	
	T parse(String data);
	String getLastParserErrorDescription();
	int getLastParserErrorCode();
}
