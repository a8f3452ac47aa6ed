package com.quatezo.switcher.android.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.quatezo.switcher.android.R;
import com.quatezo.switcher.android.content.Preferences;
import com.quatezo.switcher.android.network.handler.BaseNetworkHandler;
import com.quatezo.switcher.android.network.response.BaseResponse;
import com.quatezo.switcher.android.service.SwitchManager;

/**
 * Base of the app's activities. It listens to its network handlers: their callbacks arrive on a
 * background thread, so success runs doOnSuccessfulResponse on the UI thread and an error shows
 * its dialog on the UI thread.
 */
public class BaseActivity extends Activity implements BaseNetworkHandler.NetworkHandlerListener {

    @Override
    public void onBeforeRequest(BaseNetworkHandler<?> sender) {
    }

    @Override
    public void onSuccessfulResponse(final BaseResponse response) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                doOnSuccessfulResponse(response);
            }
        });
    }

    /**
     * Runs on the UI thread. The response is null for handlers that report success without one.
     */
    protected void doOnSuccessfulResponse(BaseResponse response) {
    }

    @Override
    public void onError(final String title, final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showErrorDialog(title, msg);
            }
        });
    }

    @Override
    public void onCancelRequest() {
    }

    public void showErrorDialog(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * Forgets the stored account, app token and switch tokens and opens the welcome screen as a
     * new task, so Back does not return to the screens of the old account.
     */
    public void logout() {
        Preferences.setAccountPid(this, "");
        Preferences.setAccountPassword(this, "");
        Preferences.setAccountId(this, "");
        Preferences.setAppToken(this, "");
        SwitchManager.getInstance().setSwitchesTokens(this, new String[0]);

        Intent intent = new Intent(this, WelcomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
