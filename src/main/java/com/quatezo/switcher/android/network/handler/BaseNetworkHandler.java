package com.quatezo.switcher.android.network.handler;

import android.content.Context;
import android.util.Log;

import com.quatezo.switcher.android.R;
import com.quatezo.switcher.android.content.Preferences;
import com.quatezo.switcher.android.network.CwcParser;
import com.quatezo.switcher.android.network.CwcRequestHandler;
import com.quatezo.switcher.android.network.response.BaseResponse;
import com.quatezo.switcher.android.service.SwitchManager;

/**
 * This class is a base class for network handlers.
 * It implements a callback interface for notifying on request's events.
 * It also takes a CwcRequestHandler object - that executes the given request, and returns a
 * response of type BaseResponse
 */
public abstract class BaseNetworkHandler<T extends BaseResponse> {

    /*==========================================
     =               CONST
     =========================================*/
    private static final String TAG = "BaseNetworkHandler";

    /*------------------------------------------------------------------------*/

/*==========================================
 =                  CLASS
 =========================================*/

    public interface NetworkHandlerListener {

        // invoked before a BaseNetworkHandler performing some actions
        void onBeforeRequest(BaseNetworkHandler<?> sender);

        // invoked in the failure of the request - with a given message
        void onError(String title, String msg);

        // invoked when the response from the network was parsed successfully
        void onSuccessfulResponse(BaseResponse response);

        // invoked when a request was canceled
        void onCancelRequest();
    }

    /*------------------------------------------------------------------------*/

/*==========================================
 =               FIELDS
 =========================================*/

    // the CwcRequestHandler that performs the request
    protected CwcRequestHandler<T> mCwcRequestHandler;

    // a generic listener of the operation's states
    private NetworkHandlerListener mListener;

    // the running context
    private Context mContext;

    /*------------------------------------------------------------------------*/

/*==========================================
 =                CTOR
 =========================================*/

    public BaseNetworkHandler(Context context, NetworkHandlerListener listener) {
        this.mContext = context.getApplicationContext();
        this.mListener = listener;
    }
    /*------------------------------------------------------------------------*/

/*==========================================
 =                METHODS
 =========================================*/

    // registers a new output listener
    public void registerListener(NetworkHandlerListener listener) {
        mListener = listener;
    }

    /*------------------------------------------------------------------------*/

    // unregister the newly registered output listener
    public void unregisterListener(NetworkHandlerListener listener) {
        mListener = null;
    }

    /*------------------------------------------------------------------------*/

    // return the running output listener
    protected NetworkHandlerListener getListener() {
        return mListener;
    }

    /*------------------------------------------------------------------------*/

    // internal method that encapsulate creating the request handler
    protected abstract CwcRequestHandler<T> createRequestHandler();

    /*------------------------------------------------------------------------*/

    // internal method definition for performing a request
    protected abstract void doRequest();

    /*------------------------------------------------------------------------*/

    // this method is invoked for cutomal validations
    // if the method return false the request execution will be canceled
    protected boolean validateBeforePerform() {
        return true;
    }

    /*------------------------------------------------------------------------*/

/*==========================================
 =                GETTERS
 =========================================*/

    /* return the complete path for a given address */
    protected String getFullUrl(String url) {
        return getServerRoot() + url;
    }

    /*------------------------------------------------------------------------*/

    /*
    * resolves the resource with the specified resId and attach the serverRoot
    * */
    protected String getFullUrl(int resId) {
        return getServerRoot() + mContext.getString(resId);
    }

    /*------------------------------------------------------------------------*/

    /* resolves the resource with the given id and formarts it accordingly */
    protected String getFullUrl(final int urlFormatResId, Object... formatArgs) {
        final String formatedAddress = mContext.getString(urlFormatResId, formatArgs);
        return getServerRoot() + formatedAddress;
    }

    /*------------------------------------------------------------------------*/

    /* return the full server domain name */
    public String getServerDomain() {
        return mContext.getString(R.string.server_domain);
    }

    public String getServerRoot() {
        return mContext.getString(R.string.server_root, getServerDomain());
    }

    /*------------------------------------------------------------------------*/

    /* getter method for the application's context */
    protected Context getContext() {
        return mContext;
    }

    /*------------------------------------------------------------------------*/

/*==========================================
 =              NOTIFIERS
 =========================================*/

    // notify the installed listener that the request is about to be sent
    protected void notifyBeforeRequest() {
        if (null != mListener) {
            mListener.onBeforeRequest(this);
        }
    }

    /*------------------------------------------------------------------------*/

    // notify the listener that an error had occurred - invoke the installed listener
    protected void notifyError(String title, String desc) {
        if (null != mListener) {
            mListener.onError(title, desc);
        }
    }

    // notify the listener that we encountered such error with title and description
    protected void notifyError(BaseResponse response) {
        if (response != null && !response.isSuccess()) {
            notifyError(
                    mContext.getString(R.string.generalErrorTitle),
                    mContext.getString(R.string.generalServerResponseErrorMessage,
                            response.errorCode));
        }
    }

    /*------------------------------------------------------------------------*/

    // notifies listener we have a successful response from the request
    public void notifySuccessfullResponse(BaseResponse response) {
        if (null != mListener) {
            mListener.onSuccessfulResponse(response);
        }
    }

    /*------------------------------------------------------------------------*/

    // notifies output listener that the request was canceled
    public void notifyCancelRequest() {
        if (null != mListener) {
            mListener.onCancelRequest();
        }
    }

    /*------------------------------------------------------------------------*/

/*==========================================
 =            CUSTOM PREFERENCES
 =========================================*/

    // get the active user's app token
    protected String getAppToken() {
        return Preferences.getAppToken(getContext());
    }

    /*------------------------------------------------------------------------*/

/*==========================================
 =        REQUEST EXECUTION STRATEGY
 =========================================*/

    // perform the request
    public void performRequest() {

        // invoke the interface implementation
        notifyBeforeRequest();

        if (validateBeforePerform()) {
            // create a request handler according to the inner template of sub class
            mCwcRequestHandler = createRequestHandler();

            // perform the request - implemented by inner template of subclass
            doRequest();
        }
    }

    /*------------------------------------------------------------------------*/

/*==========================================
 =            VALIDATORS
 =========================================*/
    // verifies the validity of the active switch id, if it is invalid:
    // will show an error title and message to the user and return false
    protected boolean validateActiveSwitchExists() {
        String activeSwitchToken = getActiveSwitchToken();
        if (null == activeSwitchToken) {
            Log.d(TAG, "Performing operation that requires switch id, "
                    + "but no active switch is defined");
            notifyError(getContext().getString(R.string.generalErrorTitle),
                    getContext().getString(R.string.noDefinedSwitchErrorMessage));
            return false;
        }

        return true;
    }

    /*------------------------------------------------------------------------*/

    // verifies that the current active switch is online,
    // if it is not - informs the user and returns false
    protected boolean validateActiveSwitchOnline() {

        if (false == SwitchManager.getInstance().isSwitchOnline()) {
            Log.d(TAG, "Performing operation that requires switch to be online, but it is off line");
            notifyError(getContext().getString(R.string.generalErrorTitle),
                    getContext().getString(R.string.switchOfflineErrorMessage));
            return false;
        }

        return true;
    }
    /*------------------------------------------------------------------------*/

    public void cancel() {

        // stop request execution
        if (null != mCwcRequestHandler) {
            mCwcRequestHandler.cancelLastRequest();
        }

        // notify the listener
        notifyCancelRequest();
    }

    /*------------------------------------------------------------------------*/

/*==========================================
 =              SWTCH META DATA
 =========================================*/

    public String getActiveSwitchToken() {
        return SwitchManager.getInstance().getActiveSwitchToken(getContext());
    }

/*------------------------------------------------------------------------*/

/*==========================================
 =                  HINTS
 =========================================*/


    protected abstract class CwcBaseRequestHandlerListener implements CwcRequestHandler.CwcRequestHandlerListener<T> {
        @Override
        public void onParsingError(Object tag, CwcParser<T> parserForError, int errorCode) {
            Log.d(TAG, "Parse error=" + errorCode);

            // inform the user that an error has occurred
            notifyError(
                    mContext.getString(R.string.generalErrorTitle),
                    mContext.getString(R.string.generalErrorMessage)
            );
        }

        @Override
        public void onRequestError(Object tag, int errorCode) {
            Log.d(TAG, "Request error=" + errorCode);

            // inform the user that an error has occurred
            notifyError(
                    getContext().getString(R.string.generalErrorTitle),
                    getContext().getString(R.string.generalErrorMessage)
            );
        }

        @Override
        public void onDataReady(Object tag, T response) {
            Log.d(TAG, response.toString());

            // in case we got successful response: inform listener
            if (response.isSuccess()) {
                // hook error free response
                doOnSuccessfulResponse(tag, response);
                notifySuccessfullResponse(response);
            } else {
                // hook error response
                doOnErrorResponse(tag, response);
                notifyError(response);
            }
        }

        // hook for responses that indicate an error
        protected void doOnErrorResponse(Object tag, T response) {
        }

        // invoked when the response was returned with no errors
        protected abstract void doOnSuccessfulResponse(Object tag, T response);
    }
}
