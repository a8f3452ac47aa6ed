/*
 * Checks with Robolectric that the welcome screen's login button starts LoginActivity, which then
 * hides its wizard position view, and that the connect-new-device button starts
 * ConnectNewDeviceActivity while the welcome activity stays open.
 */
package com.quatezo.switcher.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.quatezo.switcher.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Test
    public void buttonsOpenLoginAndConnectNewDevice() {
        WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);

        welcome.findViewById(R.id.loginButton).performClick();
        Intent login = shadowOf(welcome).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The intent taken from the click is used to build a real LoginActivity, so the GONE check
        // covers how that activity handles the intent as the welcome screen built it.
        LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        assertEquals(android.view.View.GONE, loginActivity.findViewById(R.id.wizardPosition).getVisibility());

        welcome.findViewById(R.id.connectNewDeviceButton).performClick();
        // getNextStartedActivity takes intents off a queue, so once the login intent has been
        // taken, this one is the connect button's.
        Intent connect = shadowOf(welcome).getNextStartedActivity();
        assertEquals(ConnectNewDeviceActivity.class.getName(), connect.getComponent().getClassName());
        assertFalse(welcome.isFinishing());
    }
}
