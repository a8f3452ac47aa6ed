package com.quatezo.switcher.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quatezo.switcher.android.content.Preferences;
import com.quatezo.switcher.android.network.CwcRequestHandler;
import com.quatezo.switcher.android.service.SwitchManager;

import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import standin.ServerStandIn;

/**
 * Shared by the tests: waiting for the app's background network threads, the server stand-in at
 * the app's server_domain, and an account with a registered switch.
 */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /** Runs the main looper until the condition holds; network answers arrive from other threads. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The threads of CwcRequestHandler: each runs its requests and ends after a one-shot request. */
    public static long requestThreads() {
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(f -> f.getClassName().startsWith(CwcRequestHandler.class.getName()))).count();
    }

    /** Waits for the activity to start another screen and returns its intent. */
    public static Intent waitForStartedActivity(Activity activity) {
        Intent[] started = new Intent[1];
        waitUntil("a screen to open", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    public static ServerStandIn startServer(Context context) throws IOException {
        String domain = context.getString(R.string.server_domain);
        return ServerStandIn.start(Integer.parseInt(domain.substring(domain.indexOf(':') + 1)));
    }

    /** The message of the newest dialog, or null when none showed. */
    public static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /**
     * Creates the account on the server, registers a switch to it as the switch does, and stores
     * both as a login does. Returns the switch id.
     */
    public static String loginWithSwitch(Context context, String pid, String password) throws IOException {
        JsonObject account = post(context, "account/create",
                "{\"account_pid\":\"" + pid + "\",\"password\":\"" + password + "\"}");
        JsonObject registered = post(context, "switch/register",
                "{\"accountPid\":\"" + pid + "\",\"password\":\"" + password + "\"}");
        String switchId = registered.get("switchId").getAsString();
        Preferences.setAccountPid(context, pid);
        Preferences.setAccountPassword(context, password);
        Preferences.setAccountId(context, account.get("accountId").getAsString());
        Preferences.setAppToken(context, account.get("token").getAsString());
        SwitchManager.getInstance().setSwitchesTokens(context, new String[] {switchId});
        return switchId;
    }

    /** Sends a request to the server stand-in the way the switch and the app's POSTs do. */
    public static JsonObject post(Context context, String path, String json) throws IOException {
        String root = context.getString(R.string.server_root, context.getString(R.string.server_domain));
        HttpURLConnection connection = (HttpURLConnection) new URL(root + path).openConnection();
        if (json != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
