package com.quatezo.switcher.android.app;

import android.app.Fragment;

import com.quatezo.switcher.android.network.handler.BaseNetworkHandler;
import com.quatezo.switcher.android.network.response.BaseResponse;
import com.quatezo.switcher.android.service.SwitchManager;

/**
 * Base of the main screen's pages. The pager adapter tells a page when it is selected and
 * deselected. Network callbacks are handled as in BaseActivity: success runs
 * doOnSuccessfulResponse on the UI thread, and an error goes to the activity, which shows its
 * dialog on the UI thread.
 */
public class BaseFragment extends Fragment implements BaseNetworkHandler.NetworkHandlerListener {

    public void onPageSelected() {
    }

    public void onPageDeselected() {
    }

    @Override
    public void onBeforeRequest(BaseNetworkHandler<?> sender) {
    }

    @Override
    public void onSuccessfulResponse(final BaseResponse response) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                doOnSuccessfulResponse(response);
            }
        });
    }

    /**
     * Runs on the UI thread.
     */
    protected void doOnSuccessfulResponse(BaseResponse response) {
    }

    @Override
    public void onError(String title, String msg) {
        getBaseActivity().onError(title, msg);
    }

    @Override
    public void onCancelRequest() {
    }

    protected void showErrorDialog(String title, String message) {
        getBaseActivity().showErrorDialog(title, message);
    }

    protected String getActiveSwitchToken() {
        return SwitchManager.getInstance().getActiveSwitchToken(getActivity());
    }

    protected BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }
}
