package com.quatezo.switcher.android.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.quatezo.switcher.android.content.Preferences;

/**
 * Base of the screens that need a logged-in account: with no app token stored, it opens the
 * welcome screen and finishes.
 */
public class BaseAuthenticatedActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (TextUtils.isEmpty(Preferences.getAppToken(this))) {
            startActivity(new Intent(this, WelcomeActivity.class));
            finish();
        }
    }
}
