/*
 * Tests the stop-menu page's automatic shutdown duration and the settings page's panes, logout and
 * forget-switch actions against the server from AppTestSupport.startServer. login starts the
 * server and logs in before each test, keeping the token for direct settings queries, and stop
 * destroys the activity if one was opened. openPage opens MainActivity on a chosen pager page, and
 * pick drives the TimePickerDialog that tapping the duration shows.
 */
package com.quatezo.switcher.android.app;

import static com.quatezo.switcher.android.AppTestSupport.latestDialogMessage;
import static com.quatezo.switcher.android.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import com.quatezo.switcher.android.AppTestSupport;
import com.quatezo.switcher.android.R;
import com.quatezo.switcher.android.content.Preferences;
import com.quatezo.switcher.android.service.SwitchManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;

import standin.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class StopMenuAndSettingsTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private ServerStandIn mServer;
    private ActivityController<MainActivity> mController;
    private String mToken;

    @Before
    public void login() throws Exception {
        mServer = AppTestSupport.startServer(mContext);
        AppTestSupport.loginWithSwitch(mContext, "frank", "Pw12");
        // Read after the login so the direct settings queries use the same session as the app.
        mToken = Preferences.getAppToken(mContext);
    }

    @After
    public void stop() {
        if (mController != null) {
            mController.pause().stop().destroy();
        }
        mServer.stop();
    }

    private MainActivity openPage(int page) {
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mController.get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(page);
        // Selecting a page does not create its fragment at once, so the wait is needed before
        // views on that page are used.
        waitUntil("page " + page, () -> main.mSectionsPagerAdapter.getFragment(page) != null);
        return main;
    }

    private long serverDuration() throws Exception {
        // Reads the server's maxDuration in milliseconds.
        return AppTestSupport.post(mContext, "settings?token=" + mToken + "&param=maxDuration", null)
                .get("maxDuration").getAsLong();
    }

    /** Taps the duration and sets the given time in the picker, as a user does. */
    private void pick(MainActivity main, int hours, int minutes, int expectedHours, int expectedMinutes) {
        main.findViewById(R.id.automaticShutdownDuration).performClick();
        DialogFragment[] fragment = new DialogFragment[1];
        // The one-element array lets the lambda hand the fragment it found back out. The wait also
        // needs the dialog itself to exist, which happens after the fragment is added.
        waitUntil("the time picker", () -> (fragment[0] = (DialogFragment)
                main.getFragmentManager().findFragmentByTag("timePicker")) != null && fragment[0].getDialog() != null);
        TimePickerDialog picker = (TimePickerDialog) fragment[0].getDialog();
        assertTrue(picker.isShowing());
        assertTrue(shadowOf(picker).getIs24HourView());
        // The picker opens on the current duration in 24-hour form, so the expected hour and
        // minute are checked before the new time is set.
        assertEquals(expectedHours, shadowOf(picker).getHourOfDay());
        assertEquals(expectedMinutes, shadowOf(picker).getMinute());
        picker.updateTime(hours, minutes);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static void clickDialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
    }

    @Test
    public void stopMenuShowsTheServerDurationAndSendsAPickedOne() throws Exception {
        // 9000000 ms is 2.5 h, which the page should show as "02:30".
        AppTestSupport.post(mContext, "settings/maxDuration?token=" + mToken + "&value=9000000", null);
        // The duration held in SwitchManager is zeroed, so the shown value reflects the server's
        // answer.
        SwitchManager.getInstance().setAutomaticShutdownDuration(0);
        MainActivity main = openPage(3);
        TextView duration = main.findViewById(R.id.automaticShutdownDuration);
        waitUntil("the server's 2:30", () -> "02:30".equals(duration.getText().toString()));
        // The Home tab's load stores the switch state, so the switch counts as online.
        waitUntil("the switch online", () -> SwitchManager.getInstance().isSwitchOnline());

        // The minimum hour is accepted, minutes included.
        pick(main, 1, 15, 2, 30);
        waitUntil("01:15 shown", () -> "01:15".equals(duration.getText().toString()));
        // 1 h 15 min is 75 × 60000 = 4500000 ms.
        assertEquals(4500000L, serverDuration());
    }

    @Test
    public void tooShortDurationWarnsAndSendsNothing() throws Exception {
        SwitchManager.getInstance().setAutomaticShutdownDuration(0);
        MainActivity main = openPage(3);
        TextView duration = main.findViewById(R.id.automaticShutdownDuration);
        // With nothing set, the server's duration shows as 03:00.
        waitUntil("the server's 3:00", () -> "03:00".equals(duration.getText().toString()));
        waitUntil("the switch online", () -> SwitchManager.getInstance().isSwitchOnline());

        // 0:59 is under an hour and must bring up the warning instead of being sent.
        pick(main, 0, 59, 3, 0);
        assertEquals(mContext.getString(R.string.automatic_shutdown_too_short_warning_message), latestDialogMessage());
        // The looper is run so any send would have happened before the checks below.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("03:00", duration.getText().toString());
        assertEquals(10800000L, SwitchManager.getInstance().getAutomaticShutdownDuration());
        // 10800000 ms is 3 h, unchanged both locally and on the server.
        assertEquals(10800000L, serverDuration());
    }

    @Test
    public void aboutAndLegalShowTheirPaneAndBackReturnsToTheList() throws Exception {
        MainActivity main = openPage(4);
        View list = main.findViewById(R.id.mainSettingsContainer);
        View about = main.findViewById(R.id.aboutContainer);
        View legal = main.findViewById(R.id.legalContainer);

        main.findViewById(R.id.about).performClick();
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, about.getVisibility());
        assertEquals(View.GONE, legal.getVisibility());
        PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
        assertEquals("Version 1.0", ((TextView) main.findViewById(R.id.aboutVersion)).getText().toString());
        // The expected date uses the activity's locale date format, matching how the page formats
        // lastUpdateTime.
        assertEquals(mContext.getString(R.string.app_updated,
                        DateFormat.getDateFormat(main).format(new Date(info.lastUpdateTime))),
                ((TextView) main.findViewById(R.id.aboutUpdated)).getText().toString());
        main.onBackPressed();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, about.getVisibility());
        assertFalse(main.isFinishing());

        main.findViewById(R.id.legal).performClick();
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.GONE, about.getVisibility());
        assertEquals(View.VISIBLE, legal.getVisibility());
        main.onBackPressed();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, legal.getVisibility());
        assertFalse(main.isFinishing());

        // From the list, Back leaves the main screen.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void forgetSwitchButtonAsksThenLogsOut() {
        MainActivity main = openPage(4);

        main.findViewById(R.id.forgetSwitch).performClick();
        assertEquals(mContext.getString(R.string.confirm_logout_msg), latestDialogMessage());
        // Cancelling starts no activity and keeps the token.
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(mToken, Preferences.getAppToken(mContext));

        main.findViewById(R.id.forgetSwitch).performClick();
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        shadowOf(Looper.getMainLooper()).idle();
        Intent welcome = shadowOf(main).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Only the two flags are masked, so other flags on the intent do not affect the check.
        assertEquals(flags, welcome.getFlags() & flags);
        assertTrue(main.isFinishing());
        assertEquals("", Preferences.getAccountPId(mContext));
        assertEquals("", Preferences.getAccountPassword(mContext));
        assertEquals("", Preferences.getAccountId(mContext));
        assertEquals("", Preferences.getAppToken(mContext));
        // Logging out clears every account preference and leaves no switch tokens.
        assertEquals(0, SwitchManager.getInstance().getSwitchesTokens(mContext).length);
    }

    @Test
    public void forgetSwitchMenuItemRemovesTheSwitchOnTheServerAndLocally() throws Exception {
        MainActivity main = openPage(4);
        // The options menu is built again so the settings page's forget-switch item can appear.
        main.invalidateOptionsMenu();
        waitUntil("the settings menu", () -> shadowOf(main).getOptionsMenu() != null
                && shadowOf(main).getOptionsMenu().findItem(R.id.action_forget_switch) != null);
        assertNotNull(shadowOf(main).getOptionsMenu().findItem(R.id.action_forget_switch));

        assertTrue(shadowOf(main).clickMenuItem(R.id.action_forget_switch));
        assertEquals(mContext.getString(R.string.confirm_forget_switch_msg), latestDialogMessage());
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);

        waitUntil("the switch token forgotten",
                () -> SwitchManager.getInstance().getActiveSwitchToken(mContext) == null);
        assertEquals(0, AppTestSupport.post(mContext, "switches?token=" + mToken, null)
                .getAsJsonArray("switches").size());
        // Forgetting the switch removes it on the server and locally but keeps the app token and
        // leaves the activity open.
        assertEquals(mToken, Preferences.getAppToken(mContext));
        assertFalse(main.isFinishing());
    }
}
