package com.quatezo.switcher.android.app;

import static com.quatezo.switcher.android.AppTestSupport.latestDialogMessage;
import static com.quatezo.switcher.android.AppTestSupport.waitForStartedActivity;
import static com.quatezo.switcher.android.AppTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.quatezo.switcher.android.AppTestSupport;
import com.quatezo.switcher.android.R;
import com.quatezo.switcher.android.content.Preferences;
import com.quatezo.switcher.android.service.SwitchManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;

import standin.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private ServerStandIn mServer;

    @Before
    public void startServer() throws Exception {
        mServer = AppTestSupport.startServer(mContext);
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * True builds LoginActivity from a bare intent; false clicks the welcome screen's login button
     * and builds the screen from the intent it started.
     */
    private LoginActivity openLogin(boolean isConnectNewDevice) {
        WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);
        if (isConnectNewDevice) {
            return Robolectric.buildActivity(LoginActivity.class, new Intent(welcome, LoginActivity.class)).setup().get();
        }
        welcome.findViewById(R.id.loginButton).performClick();
        return Robolectric.buildActivity(LoginActivity.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
    }

    private void login(LoginActivity login, String pid, String password) {
        type(login, R.id.accountIdEditText, pid);
        type(login, R.id.passwordEditText, password);
        login.findViewById(R.id.loginButton).performClick();
    }

    @Test
    public void loginFromWelcomeStoresAccountAndSwitchesAndOpensMain() throws Exception {
        String switchId = AppTestSupport.loginWithSwitch(mContext, "alice", "abc123");
        // The account stays on the server, but the app token and switch tokens are cleared, so
        // only the login below can store them again.
        Preferences.setAppToken(mContext, "");
        SwitchManager.getInstance().setSwitchesTokens(mContext, new String[0]);

        LoginActivity login = openLogin(false);
        assertEquals(View.GONE, login.findViewById(R.id.wizardPosition).getVisibility());
        login(login, "alice", "abc123");

        Intent main = waitForStartedActivity(login);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The mask keeps just the two flags, so any other flags on the intent don't affect the
        // check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                main.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertEquals("alice", Preferences.getAccountPId(mContext));
        assertEquals("abc123", Preferences.getAccountPassword(mContext));
        assertFalse(Preferences.getAccountId(mContext).isEmpty());
        // loginWithSwitch stores no app id, so a non-empty one here comes from the login itself.
        assertFalse(Preferences.getAppId(mContext).isEmpty());
        assertFalse(Preferences.getAppToken(mContext).isEmpty());
        assertArrayEquals(new String[] {switchId}, SwitchManager.getInstance().getSwitchesTokens(mContext));
    }

    @Test
    public void wrongPasswordShowsLoginFailedAndOpensNothing() throws Exception {
        AppTestSupport.loginWithSwitch(mContext, "bob", "right1");
        // Cleared so the final assertion can show that neither of the failed logins stored a
        // token.
        Preferences.setAppToken(mContext, "");

        LoginActivity login = openLogin(false);
        login(login, "bob", "wrong1");

        String expected = mContext.getString(R.string.loginFailedUserNotAuthenticatedError);
        waitUntil("the login-failed dialog", () -> expected.equals(latestDialogMessage()));
        // The failed login opened no screen.
        assertNull(shadowOf(login).getNextStartedActivity());

        // Any other failure of the server shows its error code.
        mServer.stop();
        String domain = mContext.getString(R.string.server_domain);
        HttpServer failing = HttpServer.create(new InetSocketAddress(Integer.parseInt(domain.substring(domain.indexOf(':') + 1))), 0);
        failing.createContext("/", ex -> {
            byte[] body = "{\"errorCode\":500}".getBytes();
            // HTTP status 200 with errorCode 500 in the body: the app has to read the failure from
            // the JSON, not from the status.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        failing.start();
        try {
            login(login, "bob", "right1");
            // Example: code 500 is formatted into the general error message, which is then what
            // the dialog must show.
            String failed = mContext.getString(R.string.generalServerResponseErrorMessage, 500);
            waitUntil("the server error dialog", () -> failed.equals(latestDialogMessage()));
        } finally {
            failing.stop(0);
        }
        assertEquals("", Preferences.getAppToken(mContext));
    }

    @Test
    public void loginInsideTheWizardOpensConnectDevice() throws Exception {
        AppTestSupport.loginWithSwitch(mContext, "carol", "pass12");

        // Wizard mode shows the wizard position row, which the welcome path hides.
        LoginActivity login = openLogin(true);
        assertEquals(View.VISIBLE, login.findViewById(R.id.wizardPosition).getVisibility());
        login(login, "carol", "pass12");

        assertEquals(ConnectDeviceActivity.class.getName(), waitForStartedActivity(login).getComponent().getClassName());
    }

    @Test
    public void createAccountStoresItAndOpensConnectDevice() {
        // "dave" with the matching password "Ab12" passes every local check, so the request is
        // sent.
        CreateNewAccountActivity create = Robolectric.setupActivity(CreateNewAccountActivity.class);
        type(create, R.id.accountPidEditText, "dave");
        type(create, R.id.passwordEditText, "Ab12");
        type(create, R.id.confirmPasswordEditText, "Ab12");
        create.findViewById(R.id.createAccountButton).performClick();

        assertEquals(ConnectDeviceActivity.class.getName(), waitForStartedActivity(create).getComponent().getClassName());
        assertEquals("dave", Preferences.getAccountPId(mContext));
        assertEquals("Ab12", Preferences.getAccountPassword(mContext));
        assertFalse(Preferences.getAccountId(mContext).isEmpty());
        assertFalse(Preferences.getAppToken(mContext).isEmpty());
    }

    @Test
    public void createAccountErrorsShowTheirDialogAndSendNothing() throws Exception {
        // Each row holds the account id, the password, its confirmation and the expected dialog
        // message; "abc", "ab_12" and "abcdefgh9" are refused while "Ab12" is accepted.
        String[][] cases = {
                {"", "Ab12", "Ab12", mContext.getString(R.string.create_new_account_empty_account_pid_error)},
                {"erin", "abc", "abc", mContext.getString(R.string.create_new_account_invalid_password_error)},
                {"erin", "ab_12", "ab_12", mContext.getString(R.string.create_new_account_invalid_password_error)},
                {"erin", "abcdefgh9", "abcdefgh9", mContext.getString(R.string.create_new_account_invalid_password_error)},
                {"erin", "Ab12", "Ab13", mContext.getString(R.string.createNewAccountDifferentPasswordsError)},
        };
        CreateNewAccountActivity create = Robolectric.setupActivity(CreateNewAccountActivity.class);
        for (String[] c : cases) {
            type(create, R.id.accountPidEditText, c[0]);
            type(create, R.id.passwordEditText, c[1]);
            type(create, R.id.confirmPasswordEditText, c[2]);
            create.findViewById(R.id.createAccountButton).performClick();
            // Checked with no waiting: the dialog is already shown right after the click, so these
            // checks run on the UI thread before any request.
            assertEquals(c[3], latestDialogMessage());
        }
        // Nothing was sent: the account id is still free on the server.
        assertEquals(0, AppTestSupport.post(mContext, "account/create",
                "{\"account_pid\":\"erin\",\"password\":\"Ab12\"}").get("errorCode").getAsInt());

        // An account id that exists already: the server's error shows.
        type(create, R.id.accountPidEditText, "erin");
        type(create, R.id.passwordEditText, "Ab12");
        type(create, R.id.confirmPasswordEditText, "Ab12");
        create.findViewById(R.id.createAccountButton).performClick();
        String exists = mContext.getString(R.string.generalServerResponseErrorMessage, 409);
        waitUntil("the server error dialog", () -> exists.equals(latestDialogMessage()));
        // The server error opens no screen.
        assertNull(shadowOf(create).getNextStartedActivity());
    }

    @Test
    public void switchTokensAreStoredJoinedAndTheLastIsActive() {
        SwitchManager manager = SwitchManager.getInstance();
        // Fresh preferences hold no tokens, and with none there is no active token.
        assertEquals(0, Preferences.getSwitchesTokens(mContext).length);
        assertNull(manager.getActiveSwitchToken(mContext));

        manager.setSwitchesTokens(mContext, new String[] {"1", "2"});
        // Setting the active token appends it to the stored list, and the last entry is the active
        // one.
        manager.setActiveSwitchToken(mContext, "3");
        assertArrayEquals(new String[] {"1", "2", "3"}, Preferences.getSwitchesTokens(mContext));
        assertEquals("3", manager.getActiveSwitchToken(mContext));

        // Removing a token that is not stored returns false.
        assertFalse(manager.removeActiveSwitchToken(mContext, "9"));
        // Removing from the middle keeps the remaining tokens in their order.
        manager.removeActiveSwitchToken(mContext, "2");
        assertArrayEquals(new String[] {"1", "3"}, Preferences.getSwitchesTokens(mContext));
        manager.removeActiveSwitchToken(mContext, "3");
        // Once "3" is removed, the new last token, "1", becomes the active one.
        assertEquals("1", manager.getActiveSwitchToken(mContext));
    }
}
