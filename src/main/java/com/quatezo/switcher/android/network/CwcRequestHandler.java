/*
 * Runs HTTP requests one at a time on a private background thread with its own Looper, then parses
 * the reply and reports the outcome to a listener. doRequest makes sure that thread's Handler
 * exists, drops any queued request, records the tag, and posts a Runnable. The Runnable fetches
 * the URL through CwcHttpRequest and, by default, quits the looper once the fetch returns. It then
 * hands a 200 body to the parser or reports the status as a request error. Every listener callback
 * runs on that background thread, and syncObj guards handler, handlerStarting and requestRunnable.
 */
package com.quatezo.switcher.android.network;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.UnsupportedEncodingException;

/**
 * The base request handler is a class that handles request operations.
 * The class build of a runnable that initializes and performs a requests via
 * listener and a parser. In addition it manages the execution thread of the request.
 */
public class CwcRequestHandler<T> {
/*------------------------------------------------------------------------*/

	/*==========================================
	 =              INTERFACES
	 =========================================*/

    /*------------------------------------------------------------------------*/

    public interface CwcRequestHandlerListener<T>
	{
		// called when the parsed data is ready and passes the latest parsed object
		void onDataReady(Object tag, T parsedData);
		// called when ever a parsing error occurred
		void onParsingError(Object tag, CwcParser<T> parserForError, int errorCode);
		// called when ever a server error occurred - that has nothing to do with the parser
		void onRequestError(Object tag, int errorCode);
	}

    /*------------------------------------------------------------------------*/

    /*==========================================
	 =               CONSTS
	 =========================================*/
    final static int HTTP_200_OK = 200;

    /*------------------------------------------------------------------------*/

    /*==========================================
	 =               FIELDS
	 =========================================*/
    protected CwcParser<T> parser = null;
    
    /**
     * The latest Runnable built by createRequestRunnable, or null after cancelLastRequest; a
     * running request compares itself with this to learn whether a newer one was posted.
     */
    protected Runnable requestRunnable = null;
    
    /**
     * Volatile because ensureInit reads it in its loop while the handler thread writes it under
     * syncObj.
     */
    protected volatile Handler handler = null;

    /**
     * One tag shared by every callback; each doRequest overwrites it before posting, so it always
     * belongs to the most recent call.
     */
    protected Object tag;
    
    CwcRequestHandlerListener<T> listener;

	// used to wait for the handler thread to create its handler; handler changes and is used
	// under it
	final Object syncObj =new Object();

	// true from starting a handler thread until it has set handler
	boolean handlerStarting = false;

    /*------------------------------------------------------------------------*/

    public CwcRequestHandler(CwcParser<T> parser, CwcRequestHandlerListener<T> listener) {
		this.parser = parser;
		this.listener = listener;
		// The handler thread starts at construction, so the first doRequest usually finds the
		// Handler ready.
		initHandler();
	}

    /*------------------------------------------------------------------------*/

    void initHandler()
	{
		synchronized(syncObj) {
		if (null==handler && !handlerStarting)
		{
			// Stops a second caller from starting another thread while the first one has not yet
			// set handler.
			handlerStarting = true;
			Thread t=new Thread() {
				public void run() {
				// prepare must come before new Handler(), because the no-argument Handler binds to
				// the current thread's Looper and fails if there is none.
				Looper.prepare();
				synchronized(syncObj) {
					handler = new Handler();
					handlerStarting = false;
					// Wakes a caller blocked in ensureInit so it can see the new handler right
					// away.
					syncObj.notify();
				}
                // Blocks this thread processing posted runnables until close() quits the looper.
                Looper.loop();
				}
			};
			t.start();
		}
		}
	}

    /*------------------------------------------------------------------------*/

    void ensureInit() {
		// Callers such as doRequest already hold syncObj; wait() releases that monitor fully,
		// which lets the handler thread enter its own synchronized block and set handler.
		while (null==handler)
		{
			// Does nothing while a thread is still starting, and starts a new one if close() ran
			// in between.
			initHandler();
			synchronized(syncObj) {
				try {
					// The timed wait covers a notify that fired before this wait began; the loop
					// checks handler again every 50 ms.
					syncObj.wait(50);
				} catch (InterruptedException e) {
					// An interrupt is only printed and the loop keeps waiting.
					e.printStackTrace();
				}
			}
		}
	}

    /*------------------------------------------------------------------------*/

    protected Runnable createRequestRunnable(final String fullUrl, final String postData, final Object reqTag, final CwcHttpRequest httpRequest) {
        // Stored in the field as well as returned, so the running request can tell whether it is
        // still the latest.
        requestRunnable = new Runnable() {
            // A per-request copy, so that replacing a null request below does not affect the
            // captured parameter.
            CwcHttpRequest localHttpRequest = httpRequest;

            @Override
            public void run() {
                if (null == localHttpRequest) {
                    // if no request was passed we create a basic one
                    localHttpRequest = new CwcHttpRequest();
                }
                String responseStr = "";
                try {
                    // Non-null postData is sent as UTF-8 bytes; null postData passes a null body.
                    responseStr = postData != null ?
                            localHttpRequest.getStringFromURL(fullUrl, postData.getBytes("UTF8")) :
                            localHttpRequest.getStringFromURL(fullUrl, null);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    // Reached only if the UTF-8 charset name is rejected; the body is then encoded
                    // with the platform default charset.
                    responseStr = localHttpRequest.getStringFromURL(fullUrl, postData.getBytes());
                }
                // Held because doRequest and cancelLastRequest change requestRunnable and handler
                // from other threads.
                synchronized (syncObj) {
                    // A request posted meanwhile runs on this thread next, so it stays open.
                    if (isCloseAfterRequest() && (requestRunnable == this || requestRunnable == null)) {
                        // Quitting drops anything still queued and nulls handler, but this run
                        // still finishes and delivers its result; the next doRequest starts a
                        // fresh thread.
                        close();
                    }
                }

                // Only exactly 200 counts as success; for example, 204 reaches onRequestError with
                // code 204.
                if (localHttpRequest.getLastHttpResponse() == HTTP_200_OK) {
                    handleResponse(responseStr);
                } else {
                    onRequestError(localHttpRequest.getLastHttpResponse());
                }
            }
        };

        return requestRunnable;
    }

    /*------------------------------------------------------------------------*/

    @Override
	protected void finalize() {
		close();
	}

    /*------------------------------------------------------------------------*/

    protected void setTag(Object reqTag, String url) {
		// With a null reqTag, the request URL string itself becomes the tag passed to the
		// listener.
		tag = (reqTag!=null? reqTag:url);
	}

    /*------------------------------------------------------------------------*/

    public void close() {
		synchronized(syncObj) {
		// Calling close a second time does nothing, because handler is already null.
		if (null!=handler) {
			// Looper.quit ends loop() without running the remaining queued messages, so pending
			// requests are discarded.
			handler.getLooper().quit();
			handler = null;
		}
		}
	}

    /*------------------------------------------------------------------------*/

    public void doRequest(final String fullUrl, final String postData, final Object reqTag, final CwcHttpRequest httpRequest) {
		// The lock is held from ensureInit through post, so close() cannot null handler between
		// the check and the post.
		synchronized(syncObj) {
		ensureInit();
		// Only one queued request is kept: earlier ones not yet started are removed, while one
		// already running still completes.
		cancelLastRequest();
		setTag(reqTag, fullUrl);

        handler.post(createRequestRunnable(fullUrl, postData, reqTag, httpRequest));
		}
	}

    /*------------------------------------------------------------------------*/

    public void doRequest(final String fullUrl, final String postData, final Object reqTag, final CwcHttpRequest httpRequest, long delayMillis) {
		synchronized(syncObj) {
		ensureInit();
		cancelLastRequest();
		setTag(reqTag, fullUrl);
		// Same sequence as the other overload, except the request waits delayMillis on the handler
		// thread before it runs.
		handler.postDelayed(createRequestRunnable(fullUrl, postData, reqTag, httpRequest), delayMillis);
		}
	}

    /*------------------------------------------------------------------------*/

    public void cancelLastRequest()
	{
		synchronized(syncObj) {
		// Cancelling also starts a handler thread if none exists, so handler is non-null on the
		// next line.
		ensureInit();
		// A null token removes every pending callback and message on this Handler; a request
		// already running is not interrupted.
		handler.removeCallbacksAndMessages(null);
		requestRunnable = null;
		}
	}

    /*------------------------------------------------------------------------*/

    protected void handleParsedObject(T parsedObject) {
		// With no listener, the parsed result is dropped.
		if (listener != null) 
		{
			listener.onDataReady(tag, parsedObject);
		}
	}

    /*------------------------------------------------------------------------*/

    public T handleResponse(String response) {
		T parsedObject = parser.parse(response);
		
		// A parser error code of 0 is treated as success; any other value goes to the error path.
		if (parser.getLastParserErrorCode() == 0) 
		{
			handleParsedObject(parsedObject);
		} 
		else 
		{
			onParsingError(parser.getLastParserErrorCode(), parser.getLastParserErrorDescription());
		}
		// The parsed object is returned even when the parser reported an error.
		return parsedObject;
	}

    /*------------------------------------------------------------------------*/

    protected void onParsingError(int lastError, String errorDescription)
	{ 
		// Logged under the runtime class name, so subclasses log under their own names.
		Log.e(getClass().getName(), "Parsing error: " + errorDescription);
		if (listener!=null) 
		{
			listener.onParsingError(tag, parser, lastError);
		}
	}

	/*------------------------------------------------------------------------*/

    protected void onRequestError(int errorCode) {
		Log.e(getClass().getName(), "Request error code: " + errorCode);
		if (listener!=null) 
		{
			listener.onRequestError(tag, errorCode);
		}
	}

    /*------------------------------------------------------------------------*/

/* GETTER AND SETTERS */

    public CwcParser<T> getParser() {
		return parser;
	}

    /*------------------------------------------------------------------------*/

    protected boolean isCloseAfterRequest() {
		// Overriding this to return false keeps the handler thread alive between requests, because
		// close() is then skipped.
		return true;
	}

    /*------------------------------------------------------------------------*/

}
