/*
 * Extends the request handler to repeat one request: doRequest stores its URL, post data, tag and
 * HTTP client, and after each parsed response the same request is issued again with the configured
 * delay. stop ends the cycle and startAgain resumes it from the stored fields. isCloseAfterRequest
 * returns false for this handler, while stop calls close explicitly.
 */
package com.quatezo.switcher.android.network;

public class CwcPollingRequestHandler<T> extends CwcRequestHandler<T> {
	String fullUrl = null;
	String postData = null;
	CwcHttpRequest httpRequest = null; 
	Object tag = null;
	/**
	 * The two-argument constructor sets 60*1000, that is 60,000 ms.
	 */
	long delayBetweenPollsMiilisec;
	boolean wasStopped = false;
	
	public CwcPollingRequestHandler(CwcParser<T> parser, CwcRequestHandlerListener<T> listener, long delayBetweenPollsMiilisec) {
		super(parser, listener);
		wasStopped = false;
		this.delayBetweenPollsMiilisec = delayBetweenPollsMiilisec;
	}

	public CwcPollingRequestHandler(CwcParser<T> parser, CwcRequestHandlerListener<T> listener) {
		this(parser, listener, 60*1000L);
	}
	
	@Override
	public void doRequest(String fullUrl, String postData, Object tag, CwcHttpRequest httpRequest) {
		this.fullUrl = fullUrl;
		this.postData = postData;
		this.tag = tag;
		this.httpRequest = httpRequest;
		super.doRequest(fullUrl, postData, tag, httpRequest);
	}
	
	@Override
	protected boolean isCloseAfterRequest() {
		return false;
	}
	
	// Schedules the next poll after each handled response unless stopped
	@Override
	protected void handleParsedObject(T object) {
		super.handleParsedObject(object);
		synchronized (syncObj) {
			if (!wasStopped) {
				super.doRequest(fullUrl, postData, tag, httpRequest, delayBetweenPollsMiilisec);
			}
		}
	}
	
	/**
	 * Takes effect at the next scheduled poll, because handleParsedObject reads the field when it
	 * schedules; setPostData and setFullUrl work the same way.
	 */
	public void setDelayBetweenPolls(long delayBetweenPollsMiilisec) {
		this.delayBetweenPollsMiilisec = delayBetweenPollsMiilisec;
	}
	
	public void setPostData(String postData) {
		this.postData = postData;
	}
	
	public void setFullUrl(String fullUrl) {
		this.fullUrl = fullUrl;
	}
	
	public void stop() {
		// The flag is set before cancelling, under the lock that handleParsedObject checks it
		// under, so a response handled meanwhile schedules no further poll.
		synchronized (syncObj) {
			wasStopped = true;
			super.cancelLastRequest();
			super.close();
		}
	}

	/**
	 * Reuses the fields from the last doRequest or setters, which are all null if doRequest was
	 * never called, and starts with the delay rather than at once.
	 */
	public void startAgain() {
		wasStopped = false;
		super.doRequest(fullUrl, postData, tag, httpRequest, delayBetweenPollsMiilisec);
	}
}
