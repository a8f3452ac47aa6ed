package com.quatezo.switcher.android.app;

import static com.quatezo.switcher.android.AppTestSupport.latestDialogMessage;
import static com.quatezo.switcher.android.AppTestSupport.waitForStartedActivity;
import static com.quatezo.switcher.android.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quatezo.switcher.android.AppTestSupport;
import com.quatezo.switcher.android.R;
import com.quatezo.switcher.android.content.Preferences;
import com.quatezo.switcher.android.network.handler.BaseNetworkHandler;
import com.quatezo.switcher.android.network.handler.ConnectDeviceHandler;
import com.quatezo.switcher.android.network.response.BaseResponse;
import com.quatezo.switcher.android.service.SwitchManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.ServerStandIn;
import standin.SwitchStandIn;

@RunWith(RobolectricTestRunner.class)
public class ConnectDeviceTest {

    /**
     * Robolectric's application context; its resources supply the ports and strings, so the tests
     * follow the app's own configuration.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final Resources mRes = mContext.getResources();
    private ServerStandIn mServer;

    @Before
    public void startServer() throws Exception {
        // A new server for each test, so accounts and switches created in one test do not carry
        // over to the next.
        mServer = AppTestSupport.startServer(mContext);
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    /** Wi-Fi "HomeNet" whose gateway (where SmartConfig goes) is this machine. */
    private void connectWifi() {
        WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        // The shadow WifiManager returns whatever connection info is set here; the connect screen
        // shows this SSID, as checked in the second test.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007F;
        shadowOf(wifi).setDhcpInfo(dhcp);
    }

    private FutureTask<Void> startSwitch() {
        SwitchStandIn device = new SwitchStandIn(mRes.getInteger(R.integer.connect_device_first_config_local_port),
                mRes.getInteger(R.integer.connect_device_first_config_notify_listener_port),
                mRes.getInteger(R.integer.connect_device_udp_port),
                mRes.getString(R.string.connect_device_first_config_ack_string));
        // FutureTask lets get(timeout) both wait for the device and rethrow its failure as
        // ExecutionException; the null return only satisfies the Void result type.
        FutureTask<Void> task = new FutureTask<>(() -> {
            device.runOnce();
            return null;
        });
        // A separate thread keeps the test thread free to drive the activity while the device
        // runs.
        new Thread(task).start();
        return task;
    }

    /** True once the app's connect sockets are closed (checked only when the app binds no more). */
    private boolean portsFree() {
        for (int id : new int[] {R.integer.connect_device_udp_port,
                R.integer.connect_device_first_config_notify_listener_port}) {
            // Binding fails with SocketException while another socket still holds the port;
            // try-with-resources closes the probe at once, so the check itself never keeps a port
            // busy.
            try (DatagramSocket ignored = new DatagramSocket(mRes.getInteger(id))) {
                // free
            } catch (SocketException e) {
                // The first busy port ends the check; waitUntil calls again later.
                return false;
            }
        }
        return true;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Types the password and then clicks, as a user would; the attempt starts on the click itself.
     */
    private static void connect(Activity activity, String wifiPassword) {
        ((EditText) activity.findViewById(R.id.wifiPasswordEditText)).setText(wifiPassword);
        activity.findViewById(R.id.connectButton).performClick();
    }

    @Test
    public void wizardStepOneIsHighlightedAndOffersLoginAndCreateAccount() {
        // setupActivity takes the activity through create, start and resume, so its views are laid
        // out and ready to click.
        ConnectNewDeviceActivity step1 = Robolectric.setupActivity(ConnectNewDeviceActivity.class);
        int white = mContext.getColor(android.R.color.white);
        // The current step's label is white and the next step's label is not, which is how step
        // one shows as highlighted.
        assertEquals(white, ((TextView) step1.findViewById(R.id.wizardPosition1)).getCurrentTextColor());
        assertNotEquals(white, ((TextView) step1.findViewById(R.id.wizardPosition2)).getCurrentTextColor());

        step1.findViewById(R.id.loginButton).performClick();
        Intent login = shadowOf(step1).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The default of false makes the assertion fail if the extra is missing altogether.
        assertTrue(login.getBooleanExtra("com.quatezo.switcher.IS_CONNECT_NEW_DEVICE", false));

        // getNextStartedActivity removes the intent it returns, so this call sees only the
        // create-account intent.
        step1.findViewById(R.id.createAccountButton).performClick();
        assertEquals(CreateNewAccountActivity.class.getName(),
                shadowOf(step1).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void connectHandsWifiToTheSwitchStoresItsIdAndOpensPosition() throws Exception {
        // The account is created through the server's API so the token is real; the lines below
        // store it as a logged-in user.
        JsonObject account = AppTestSupport.post(mContext, "account/create",
                "{\"account_pid\":\"frank\",\"password\":\"Fr12\"}");
        String token = account.get("token").getAsString();
        Preferences.setAccountPid(mContext, "frank");
        Preferences.setAccountPassword(mContext, "Fr12");
        Preferences.setAccountId(mContext, account.get("accountId").getAsString());
        Preferences.setAppToken(mContext, token);
        // Starting with no switch tokens means the switch listed later can only be the one
        // connected here.
        SwitchManager.getInstance().setSwitchesTokens(mContext, new String[0]);
        connectWifi();
        FutureTask<Void> device = startSwitch();

        ConnectDeviceActivity connect = Robolectric.setupActivity(ConnectDeviceActivity.class);
        assertEquals("HomeNet", text(connect, R.id.ssidText));
        connect(connect, "wifi-secret");

        // Waits for the screen to start its next activity, then gives the device up to 20 s,
        // rethrowing any failure it hit.
        Intent next = waitForStartedActivity(connect);
        device.get(20, TimeUnit.SECONDS);
        assertEquals(SetDevicePositionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(mContext.getString(R.string.connect_device_switch_found), text(connect, R.id.statusText));
        // Asks the server for the account's switches: there must be exactly one, and its token
        // must be the one SwitchManager made active.
        JsonArray listed = AppTestSupport.post(mContext, "switches?token=" + token, null).getAsJsonArray("switches");
        assertEquals(1, listed.size());
        assertEquals(listed.get(0).getAsString(), SwitchManager.getInstance().getActiveSwitchToken(mContext));
        waitUntil("the connect sockets to close", this::portsFree);
    }

    @Test
    public void leavingCancelsAndFailuresShowTheirDialog() throws Exception {
        connectWifi();

        // Leaving the screen once the switch was found: the try stops at once and shows nothing.
        FutureTask<Void> device = startSwitch();
        // buildActivity keeps the controller so the test can later take the activity through
        // pause, stop and destroy.
        ActivityController<ConnectDeviceActivity> controller =
                Robolectric.buildActivity(ConnectDeviceActivity.class).setup();
        connect(controller.get(), "pw");
        String found = mContext.getString(R.string.connect_device_switch_found);
        // Polls the status text instead of sleeping for a fixed time, so the screen is left only
        // after the switch was found.
        waitUntil("the switch to be found", () -> found.equals(text(controller.get(), R.id.statusText)));
        controller.pause().stop().destroy();
        try {
            // The device's failure is tolerated here, and so is its success; only the app's
            // reaction is checked.
            device.get(20, TimeUnit.SECONDS);
        } catch (ExecutionException expected) {
            // no account is stored, so the switch could not register
        }
        waitUntil("the connect sockets to close", this::portsFree);
        // Idling the main looper runs any late posted dialog first, so the null check below cannot
        // pass only because of timing.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(latestDialogMessage());

        // Nothing answers the Wi-Fi settings: the timeout dialog.
        ConnectDeviceActivity alone = Robolectric.setupActivity(ConnectDeviceActivity.class);
        connect(alone, "pw");
        String timeout = mContext.getString(R.string.connection_udpaddr_timeout);
        waitUntil("the timeout dialog", () -> timeout.equals(latestDialogMessage()));
        assertNull(shadowOf(alone).getNextStartedActivity());
        waitUntil("the connect sockets to close", this::portsFree);

        // No Wi-Fi connection: no network shows, and connecting shows the connect error.
        WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        // Null connection and DHCP info stand for a phone with no Wi-Fi; the screen then shows an
        // empty SSID.
        shadowOf(wifi).setConnectionInfo(null);
        shadowOf(wifi).setDhcpInfo(null);
        ConnectDeviceActivity offline = Robolectric.setupActivity(ConnectDeviceActivity.class);
        assertEquals("", text(offline, R.id.ssidText));
        connect(offline, "pw");
        // No wait is needed here: the error dialog is already showing when the click returns.
        assertEquals(mContext.getString(R.string.connectDeviceInternalError), latestDialogMessage());
        assertNull(shadowOf(offline).getNextStartedActivity());
    }

    @Test
    public void aCancelledHandlerReportsOnlyTheCancelAndCanTryAgain() throws Exception {
        connectWifi();
        // A thread-safe queue keeps the listener calls in order, and poll with a timeout lets the
        // test wait for calls made off the test thread.
        BlockingQueue<String> calls = new LinkedBlockingQueue<>();
        ConnectDeviceHandler handler = new ConnectDeviceHandler(mContext, "pw", new ConnectDeviceHandler.ConnectDeviceHandlerListener() {
            public void onSwitchFound(ConnectDeviceHandler h) { calls.add("found"); }
            public void onSwitchRegistering(ConnectDeviceHandler h) { }
            public void onBeforeRequest(BaseNetworkHandler<?> h) { }
            public void onSuccessfulResponse(BaseResponse response) { calls.add("success"); }
            public void onError(String title, String message) { calls.add("error: " + message); }
            public void onCancelRequest() { calls.add("cancel"); }
        });
        FutureTask<Void> device = startSwitch();
        handler.performRequest();
        assertEquals("found", calls.poll(20, TimeUnit.SECONDS));
        // Cancelling after the switch was found must end the attempt with one cancel report and no
        // error or success.
        handler.cancel();
        try {
            device.get(20, TimeUnit.SECONDS);
        } catch (ExecutionException expected) {
            // no account is stored, so the switch could not register
        }
        waitUntil("the connect sockets to close", this::portsFree);
        // Checked only after the sockets closed, so a late callback would already be in the queue:
        // exactly one cancel and nothing after it.
        assertEquals("cancel", calls.poll());
        assertNull(calls.poll());

        // The same handler instance is reused; now that an account with a switch is logged in, the
        // second run reports found and then success.
        AppTestSupport.loginWithSwitch(mContext, "hank", "Ha12");
        device = startSwitch();
        handler.performRequest();
        assertEquals("found", calls.poll(20, TimeUnit.SECONDS));
        assertEquals("success", calls.poll(20, TimeUnit.SECONDS));
        device.get(20, TimeUnit.SECONDS);
        waitUntil("the connect sockets to close", this::portsFree);
    }

    @Test
    public void positionImageSendsThePositionAndOpensMain() throws Exception {
        // No switch is stored yet, so tapping a position shows the no-switch error dialog.
        SetDevicePositionActivity position = Robolectric.setupActivity(SetDevicePositionActivity.class);
        position.findViewById(R.id.vertical2).performClick();
        assertEquals(mContext.getString(R.string.noDefinedSwitchErrorMessage), latestDialogMessage());

        AppTestSupport.loginWithSwitch(mContext, "gina", "Gi12");
        position.findViewById(R.id.vertical2).performClick();
        Intent main = waitForStartedActivity(position);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Masks just the two flags, so the test holds whatever other flags the intent carries.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                main.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }
}
