package com.quatezo.switcher.android.network.handler;

import android.content.Context;

import com.quatezo.switcher.android.network.response.BaseResponse;

/**
 * Base network handler for operations that require an active switch.
 */
public abstract class BaseSwitchOperationNetworkHandler<T extends BaseResponse>
        extends BaseNetworkHandler<T> {

/*==========================================
 =                 CONST
 =========================================*/
    static final String TAG = "BaseSwitchOperationNetworkHandler";

/*------------------------------------------------------------------------*/

/*==========================================
 =                  CTOR
 =========================================*/

    public BaseSwitchOperationNetworkHandler(Context context, NetworkHandlerListener listener) {
        super(context, listener);
    }

/*------------------------------------------------------------------------*/

/*==========================================
 =                VALIDATION
 =========================================*/
    // we override the default implementation to also validate that we have a switch attached
    @Override
    protected boolean validateBeforePerform() {
        return super.validateBeforePerform() && validateActiveSwitchExists();
    }
}
