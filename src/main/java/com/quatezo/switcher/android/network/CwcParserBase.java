/*
 * Default parser whose parse returns null and which reports ERROR_CODE_FAIL with an empty
 * description until a subclass updates the protected fields.
 */
package com.quatezo.switcher.android.network;

public class CwcParserBase<T> implements CwcParser<T> {
	protected int lastError = CwcParser.ERROR_CODE_FAIL;
	protected String lastErrorDescription = "";

	@Override
	public T parse(String data) {
		return null;
	}

	@Override
	public String getLastParserErrorDescription() {
		return lastErrorDescription;
	}

	@Override
	public int getLastParserErrorCode() {
		return lastError;
	}
}
