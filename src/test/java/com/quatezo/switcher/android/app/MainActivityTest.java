/*
 * Checks MainActivity's routing and navigation under Robolectric. With a token and a switch it
 * opens five action-bar tabs that stay in step with the pager, and Back closes an open settings
 * pane before it finishes the activity. With a token but no switch it opens BuyOrContinueActivity
 * once, and with an empty token it opens WelcomeActivity and finishes. Only the first test starts
 * a server; the others fill Preferences and SwitchManager directly.
 */
package com.quatezo.switcher.android.app;

import static com.quatezo.switcher.android.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.quatezo.switcher.android.AppTestSupport;
import com.quatezo.switcher.android.R;
import com.quatezo.switcher.android.content.Preferences;
import com.quatezo.switcher.android.service.SwitchManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> mController;
    private MainActivity mMain;

    @After
    public void tearDown() {
        // No null check is needed because every test assigns mController, either through open or
        // through create.
        mController.pause().stop().destroy();
    }

    private void open() {
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mMain = mController.get();
    }

    private View page(int page, int id) {
        return mMain.mSectionsPagerAdapter.getFragment(page).getView().findViewById(id);
    }

    private boolean shown(int page, int id) {
        return page(page, id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void tabsAndPagerStayInStepAndBackGoesToThePageFirst() throws Exception {
        standin.ServerStandIn server = AppTestSupport.startServer(mContext);
        try {
            AppTestSupport.loginWithSwitch(mContext, "main", "pw");
            open();
            // Logged in with a switch, the activity opens without sending the user elsewhere.
            assertNull(shadowOf(mMain).getNextStartedActivity());
            var bar = mMain.getActionBar();
            int[] titles = {R.string.home, R.string.history, R.string.schedule, R.string.stop_menu, R.string.settings};
            int[] icons = {R.drawable.home_state, R.drawable.history_state, R.drawable.schedule_state,
                    R.drawable.stop_menu_state, R.drawable.settings_state};
            assertEquals(5, bar.getTabCount());
            for (int i = 0; i < 5; i++) {
                // Tab texts are the page titles in upper case.
                assertEquals(mContext.getString(titles[i]).toUpperCase(), bar.getTabAt(i).getText().toString());
                assertEquals(icons[i], shadowOf(bar.getTabAt(i).getIcon()).getCreatedFromResId());
            }

            waitUntil("the home page", () -> shown(0, R.id.content));
            ViewPager pager = (ViewPager) mMain.findViewById(R.id.pager);
            pager.setCurrentItem(1);
            // Paging the ViewPager moves the action bar's selection, and selecting a tab at 427
            // moves the pager back the other way.
            assertEquals(1, bar.getSelectedNavigationIndex());
            waitUntil("the selected history page to load", () -> shown(1, R.id.noHistoryText));
            bar.selectTab(bar.getTabAt(4));
            assertEquals(4, pager.getCurrentItem());

            page(4, R.id.about).performClick();
            assertTrue(shown(4, R.id.aboutContainer));
            // The first Back only closes the about pane; the second one finishes the activity.
            mMain.onBackPressed();
            assertTrue(shown(4, R.id.mainSettingsContainer) && !shown(4, R.id.aboutContainer));
            assertTrue(!mMain.isFinishing());
            mMain.onBackPressed();
            assertTrue(mMain.isFinishing());
        } finally {
            server.stop();
        }
    }

    @Test
    public void withoutSwitchBuyOrContinueOpensOnceAndTabsShowEmptyStates() {
        Preferences.setAppToken(mContext, "token");
        SwitchManager.getInstance().setSpontaneousEvent(null);
        // A token with no event and no history counts as having no switch.
        SwitchManager.getInstance().setHistory(null);
        open();
        Intent started = shadowOf(mMain).getNextStartedActivity();
        assertEquals(BuyOrContinueActivity.class.getName(), started.getComponent().getClassName());

        // Pausing and stopping stands for MainActivity being covered by the activity it started.
        mController.pause().stop();
        BuyOrContinueActivity buy = Robolectric.buildActivity(BuyOrContinueActivity.class, started).setup().get();
        buy.findViewById(R.id.buyButton).performClick();
        Intent shop = shadowOf(buy).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        // The buy button opens the purchase URL with ACTION_VIEW.
        assertEquals(Uri.parse(mContext.getString(R.string.buy_switch_url)), shop.getData());
        buy.findViewById(R.id.continueButton).performClick();
        assertTrue(buy.isFinishing());
        mController.restart().resume();
        // On return the redirect is not repeated, so it happens only once.
        assertNull(shadowOf(mMain).getNextStartedActivity());

        waitUntil("the home page", () -> shown(0, R.id.content));
        assertEquals(mContext.getString(R.string.homeNoLastUsageText),
                ((TextView) page(0, R.id.lastUsageTextView)).getText().toString());
        assertEquals("00:00:00", ((TextView) page(0, R.id.timerTextView)).getText().toString());
        mMain.getActionBar().selectTab(mMain.getActionBar().getTabAt(1));
        assertTrue(shown(1, R.id.noHistoryText));
        mMain.getActionBar().selectTab(mMain.getActionBar().getTabAt(2));
        assertTrue(shown(2, R.id.noSchedulesText));
    }

    @Test
    public void withoutAppTokenOpensWelcomeAndFinishes() {
        Preferences.setAppToken(mContext, "");
        // Only create is run, so the redirect and finish must already happen in onCreate.
        mController = Robolectric.buildActivity(MainActivity.class).create();
        Intent started = shadowOf(mController.get()).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(mController.get().isFinishing());
    }
}
