/*
 * Passes each CwcRequestHandler callback on to an inner listener that can be swapped or cleared at
 * any time. When the inner listener is null, each callback is silently dropped, so the handler can
 * keep this wrapper while the real receiver goes away.
 */
package com.quatezo.switcher.android.network;

/**
 * Wrapper for the listener of CwcRequestHandler.
 * This allows the wrapped listener to be replaced or removed.
 */
public class CwcRequestHandlerListenerWrapper<T> implements CwcRequestHandler.CwcRequestHandlerListener<T> {

    /*==========================================
	 =               FIELDS
	 =========================================*/
    CwcRequestHandler.CwcRequestHandlerListener<T> listener;

    /*------------------------------------------------------------------------*/

    public CwcRequestHandlerListenerWrapper(CwcRequestHandler.CwcRequestHandlerListener<T> listener) {
        // A null listener is accepted; it simply makes every callback a no-op until setListener
        // installs one.
        this.listener = listener;
    }

    /*------------------------------------------------------------------------*/

/* HOOKS */

    @Override
    public void onDataReady(Object tag, T parsedData) {
        // The null check lets a callback that arrives after the listener has been removed do
        // nothing.
        if (null != listener) {
            listener.onDataReady(tag, parsedData);
        }
    }

    /*------------------------------------------------------------------------*/

    @Override
    public void onParsingError(Object tag, CwcParser<T> parserForError, int errorCode) {
        if (null != listener) {
            listener.onParsingError(tag, parserForError, errorCode);
        }
    }

    /*------------------------------------------------------------------------*/

    @Override
    public void onRequestError(Object tag, int errorCode) {
        if (null != listener) {
            listener.onRequestError(tag, errorCode);
        }
    }

    /*------------------------------------------------------------------------*/

/* GETTER AND SETTERS*/

    public CwcRequestHandler.CwcRequestHandlerListener<T> getListener() {
        return listener;
    }

    /**
     * Passing null detaches the receiver; any later results from a request still in flight are
     * ignored.
     */
    public void setListener(CwcRequestHandler.CwcRequestHandlerListener<T> listener) {
        this.listener = listener;
    }

    /*------------------------------------------------------------------------*/

}
