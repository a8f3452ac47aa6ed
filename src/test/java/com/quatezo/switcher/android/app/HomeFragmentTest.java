/*
 * Runs MainActivity's home page under Robolectric against the server from
 * AppTestSupport.startServer, checking the clock drawing, the timer and usage texts, slider drags,
 * center taps, the periodic reload, and TimerView, Event and SpontaneousEvent on their own. setUp
 * logs in with a switch, and tearDown lets pending answers land before it destroys the activity
 * and stops the server. openHome fills mController, mHome and mClock, which the touch, text and
 * drawing helpers read. The server helper queries the switch over HTTP with the stored token, so
 * assertions see what the app really sent rather than what it shows.
 */
package com.quatezo.switcher.android.app;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static com.quatezo.switcher.android.AppTestSupport.latestDialogMessage;
import static com.quatezo.switcher.android.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.quatezo.switcher.android.AppTestSupport;
import com.quatezo.switcher.android.R;
import com.quatezo.switcher.android.content.Preferences;
import com.quatezo.switcher.android.graphics.BitmapUtils;
import com.quatezo.switcher.android.network.response.GetSpontaneousEventResponse;
import com.quatezo.switcher.android.network.response.GetSwitchStateResponse;
import com.quatezo.switcher.android.network.response.ResponseEvent;
import com.quatezo.switcher.android.service.Event;
import com.quatezo.switcher.android.service.SpontaneousEvent;
import com.quatezo.switcher.android.service.SwitchManager;
import com.quatezo.switcher.android.view.TimerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Legacy graphics are needed because drawn reads the shadow canvas description, and assertions
 * match resource substrings such as "drawable/on " in it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class HomeFragmentTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Started fresh for each test; the reload test also locks on this object to hold the server's
     * answers back.
     */
    private standin.ServerStandIn mServer;
    private ActivityController<MainActivity> mController;
    /**
     * Switch id from the login, appended to every server() query together with the app token.
     */
    private String mSwitchId;
    private View mHome;
    private TimerView mClock;
    /**
     * Written only by the listener the TimerView test registers, so in the other tests touch
     * returns a value that is ignored.
     */
    private int mType, mSeconds;

    @Before
    public void setUp() throws Exception {
        // DateUtils.isToday reads Robolectric's clock; the server and the app's dates use the real one.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        mServer = AppTestSupport.startServer(mContext);
        mSwitchId = AppTestSupport.loginWithSwitch(mContext, "home", "pw");
    }

    @After
    public void tearDown() throws Exception {
        if (mController != null) {
            for (int i = 0; i < 15; i++) { // lets answers still on their way land first
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            mController.pause().stop().destroy();
        }
        mServer.stop();
    }

    private JsonObject server(String path) {
        try {
            // Uses "&" when the path already carries a query, else "?": "state" becomes
            // "switch/state?token=…&switchId=…", and
            // "spontaneousEvent/set?isManual=false&duration=3000000" gains "&token=…".
            return AppTestSupport.post(mContext, "switch/" + path + (path.contains("?") ? "&" : "?") + "token="
                    + Preferences.getAppToken(mContext) + "&switchId=" + mSwitchId, null);
        } catch (java.io.IOException e) {
            // The checked IOException becomes an AssertionError, so tests and waitUntil lambdas
            // can call server() directly.
            throw new AssertionError(e);
        }
    }

    private String state() {
        return server("state").get("state").getAsString();
    }

    /** Legacy graphics describe each drawn bitmap by its resource. */
    private static String drawn(View v) {
        // The bitmap matches the view's size, so drawn needs a laid-out view; Bitmap.createBitmap
        // rejects a zero width or height.
        Canvas c = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
        v.draw(c);
        return shadowOf(c).getDescription();
    }

    /** Touches the ring at the angle (degrees clockwise from 12 o'clock), or the center for -1, as loadBitmaps lays out. */
    private int touch(int action, double angle) {
        // Mirrors the clock's layout: the slider is scaled to 10/62 of the smaller side, the clock
        // face gets the smaller side less the slider's width, and the ring is 1/13 of the face.
        // For 288×211: size 34, slider 34, clock min(254,177)=177, ring 13.
        int w = mClock.getWidth(), h = mClock.getHeight(), size = (int) (Math.min(w, h) * (10F / 62F));
        int slider = BitmapUtils.loadScaledBitmap(mContext, R.drawable.slider, size, size).getWidth();
        int clock = Math.min(w - slider, h - slider), ring = (int) (clock * (1F / 13F));
        // The radius reaches the middle of the ring with integer halves: 177/2 − 13/2 = 88 − 6 =
        // 82. r is 0 for angle −1, so that touch lands on the center.
        float radius = clock / 2 - ring / 2, r = angle < 0 ? 0 : radius;
        // x adds the sine and y subtracts the cosine because screen y grows downward, so 0° is 12
        // o'clock and 90° is 3 o'clock. For the 288×211 clock the center is (55+82+6, 17+82+6) =
        // (143,105), and 90° lands at (225,105).
        MotionEvent event = MotionEvent.obtain(0, 0, action,
                (w - clock) / 2 + radius + ring / 2 + (float) (r * Math.sin(Math.toRadians(angle))),
                (h - clock) / 2 + radius + ring / 2 - (float) (r * Math.cos(Math.toRadians(angle))), 0);
        mClock.dispatchTouchEvent(event);
        event.recycle();
        // The listener runs during dispatch, so mSeconds already holds this touch's value when it
        // is returned.
        return mSeconds;
    }

    private void drag(int... angles) {
        for (int angle : angles) {
            // Only angle 0 becomes the down, so every drag must start at 0 and never return to it.
            // Steps stay small because TimerView ignores a move far from where the slider is.
            touch(angle == 0 ? ACTION_DOWN : ACTION_MOVE, angle);
        }
        touch(ACTION_UP, angles[angles.length - 1]);
    }

    /**
     * A down and an up on the center with no move, which the home page treats as a toggle.
     */
    private void tapCenter() {
        touch(ACTION_DOWN, -1);
        touch(ACTION_UP, -1);
    }

    private String text(int id) {
        return ((TextView) mHome.findViewById(id)).getText().toString();
    }

    private boolean contentShown() {
        return mHome.findViewById(R.id.content).getVisibility() == View.VISIBLE;
    }

    private void openHome() {
        // setup() runs create, start and resume, so the pager's fragments exist when
        // getFragment(0) is read.
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mHome = mController.get().mSectionsPagerAdapter.getFragment(0).getView();
        waitUntil("the home page to load", this::contentShown);
        mClock = (TimerView) mHome.findViewById(R.id.clockView);
        // The clock's bitmaps appear later than the content, and touch and drawn need them loaded
        // and laid out.
        waitUntil("the clock's bitmaps", () -> drawn(mClock).contains("clock_empty"));
    }

    private void showsAfterReload(String image, String minutes) {
        // The trailing space after the image name keeps "on" from matching a longer drawable name.
        // Both the image and the minutes must match, so a half-applied reload does not pass.
        waitUntil("the reload", () -> drawn(mClock).contains("drawable/" + image + " ")
                && text(R.id.dateAndTimeTextView).endsWith(" " + minutes + " min"));
    }

    @Test
    public void showsStateTimerAndLastUsageAndReloadsQuietly() throws Exception {
        // A non-manual 3000000 ms event is set before the page opens, so the first load shows it
        // as 50 min.
        server("spontaneousEvent/set?isManual=false&duration=3000000");
        long start = server("state").getAsJsonObject("spontaneousEvent").get("startTime").getAsLong();
        openHome();
        // The real clock must pass a second so the elapsed time is at least 1 s; idleFor then runs
        // the looper's timer tick that redraws the text.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(1, java.util.concurrent.TimeUnit.SECONDS); // a tick
        // Seconds 01–59 pass; 00 would mean the tick had not shown any elapsed time.
        assertTrue(text(R.id.timerTextView).matches("00:00:(0[1-9]|[1-5]\\d)"));
        String clock = drawn(mClock);
        assertTrue(clock.contains("drawable/on "));
        assertEquals(4, clock.split("drawable/clock_all ").length - 1); // three quarters and part of the fourth
        assertEquals("Last usage: today", text(R.id.lastUsageTextView));
        assertEquals("Started " + new SimpleDateFormat("HH:mm").format(new Date(start)) + " for 50 min",
                text(R.id.dateAndTimeTextView));

        // Changed only on the server, so only the periodic reload can bring "off" to the page.
        server("state/set?state=off");
        synchronized (mServer) { // the stand-in answers under this lock: the reload's requests wait here
            // Scans a thread dump for a thread waiting on mServer's monitor; finding one means a
            // reload request is in flight and held. While it is held, running the looper must
            // leave the content visible.
            waitUntil("the 10 s reload to ask", () -> java.util.Arrays.stream(ManagementFactory.getThreadMXBean()
                    .dumpAllThreads(false, false)).anyMatch(t -> t.getLockInfo() != null
                    && t.getLockInfo().getIdentityHashCode() == System.identityHashCode(mServer)));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("reloads do not hide the content", contentShown());
        }
        // Leaving the synchronized block releases the held answer, after which the page shows off,
        // 0 min, a single clock_all draw and a zeroed timer.
        showsAfterReload("off", "0");
        assertEquals(1, drawn(mClock).split("drawable/clock_all ").length - 1);
        assertEquals("00:00:00", text(R.id.timerTextView));
    }

    @Test
    public void draggingTheSliderSetsATimedEventOnTheServer() {
        openHome();
        // A quarter turn in 10° steps from the top ends at 90°.
        drag(0, 10, 20, 30, 40, 50, 60, 70, 80, 90);
        waitUntil("the switch to run", () -> "on".equals(state()));
        var event = server("state").getAsJsonObject("spontaneousEvent");
        // 90° at 10 s per degree is 900 s, which is 900000 ms between start and end.
        assertEquals(900000, event.get("endTime").getAsLong() - event.get("startTime").getAsLong());
        // A slider drag creates a timed event, so it is sent with isManual false.
        assertTrue(!event.get("isManual").getAsBoolean());
        showsAfterReload("on", "15");
    }

    @Test
    public void tappingTheImageTogglesTheSwitchOnTheServer() {
        openHome();
        tapCenter();
        waitUntil("the switch on", () -> "on".equals(state()));
        // Unlike a drag, a tap sends a manual event.
        assertTrue(server("state").getAsJsonObject("spontaneousEvent").get("isManual").getAsBoolean());
        showsAfterReload("on", "180");
        tapCenter();
        waitUntil("the switch off", () -> "off".equals(state()));
        showsAfterReload("off", "0");
    }

    @Test
    public void offlineSwitchShowsTheErrorAndSendsNothing() {
        openHome();
        // Gson reads the single quotes leniently. The zero-length event carries the "offline"
        // state into SwitchManager without changing anything on the server, which stays off.
        String offline = "{'state':'offline','spontaneousEvent':{'startTime':1,'endTime':1,'currentDuration':0}}";
        SwitchManager.getInstance().setSpontaneousEvent(
                SpontaneousEvent.createInstance(new Gson().fromJson(offline, GetSwitchStateResponse.class)));
        String expected = mContext.getString(R.string.switchOfflineErrorMessage);
        // A 30° drag would ask for 300 s, but the offline state must stop it with a dialog.
        drag(0, 10, 30);
        waitUntil("the offline error", () -> expected.equals(latestDialogMessage()));
        // Both dialogs carry the same message, so the first instance is kept to tell when a new
        // dialog has appeared.
        var first = ShadowAlertDialog.getLatestAlertDialog();
        tapCenter();
        waitUntil("the second offline error", () -> ShadowAlertDialog.getLatestAlertDialog() != first);
        assertEquals(expected, latestDialogMessage());
        assertEquals("off", state());

        // Once the page is deselected the clock no longer reports to it.
        var second = ShadowAlertDialog.getLatestAlertDialog();
        ((ViewPager) mController.get().findViewById(R.id.pager)).setCurrentItem(1);
        tapCenter();
        shadowOf(Looper.getMainLooper()).idle();
        // Seeing the same instance as before proves the tap raised no new dialog.
        assertTrue(second == ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("off", state());
    }

    @Test
    public void theReloadRunsAgainAfterSwipingBackToHome() {
        openHome();
        ViewPager pager = (ViewPager) mController.get().findViewById(R.id.pager);
        // Leaving and reselecting the page must restart the reload, which then picks up the
        // server-side change to "on".
        pager.setCurrentItem(1);
        pager.setCurrentItem(0);
        server("state/set?state=on");
        showsAfterReload("on", "180");
    }

    private void reselectHomeWith(long time, long duration) {
        ViewPager pager = (ViewPager) mController.get().findViewById(R.id.pager);
        pager.setCurrentItem(1);
        View history = mController.get().mSectionsPagerAdapter.getFragment(1).getView();
        // The history page loads when it is selected; waiting lets its own answer land before the
        // history is overwritten below.
        waitUntil("the history page", () -> history.findViewById(R.id.progress).getVisibility() == View.GONE);
        // Its reloads show no progress: wait for the request's own thread to end, so its answer lands first.
        waitUntil("the history request", () -> AppTestSupport.requestThreads() == 0);
        ResponseEvent event = new ResponseEvent();
        event.time = time;
        event.duration = duration;
        // Set after the history request has ended, so that answer cannot replace it. A time of 0
        // clears the history, and selecting home then reads whichever history is set.
        SwitchManager.getInstance().setHistory(time == 0 ? null : new ResponseEvent[] {event});
        pager.setCurrentItem(0);
    }

    @Test
    public void lastUsageShowsYesterdayOrADateWithRoundedMinutesOrNoUsage() {
        openHome();
        // Exactly one day ago, so the last usage reads "yesterday".
        long day = 86400000, time = System.currentTimeMillis() - day;
        String started = "Started " + new SimpleDateFormat("HH:mm").format(new Date(time));
        // 89000 ms is 1.48 min and shows as 1 min; the next call uses 90000 ms, 1.5 min, which
        // shows as 2, so halves round up.
        reselectHomeWith(time, 89000);
        assertEquals("Last usage: yesterday", text(R.id.lastUsageTextView));
        assertEquals(started + " for 1 min", text(R.id.dateAndTimeTextView));
        // Three days back is neither today nor yesterday, so the date is shown as dd/MM/yyyy.
        reselectHomeWith(time - 2 * day, 90000);
        assertEquals("Last usage: " + new SimpleDateFormat("dd/MM/yyyy").format(new Date(time - 2 * day)),
                text(R.id.lastUsageTextView));
        assertEquals(started + " for 2 min", text(R.id.dateAndTimeTextView));
        reselectHomeWith(0, 0);
        assertEquals(mContext.getString(R.string.homeNoLastUsageText), text(R.id.lastUsageTextView));
        // With no history the no-usage text appears and the start-and-duration line is hidden.
        assertEquals(View.GONE, mHome.findViewById(R.id.dateAndTimeTextView).getVisibility());
    }

    @Test
    public void timerViewTurnsAnglesIntoSecondsSnapsAtTheEndsAndNeverWrapsPastTheTop() {
        // A standalone TimerView with no activity, so the test sets its size itself and registers
        // its own listener.
        mClock = new TimerView(mContext);
        mClock.setTime(900); // before the layout
        int exactly = View.MeasureSpec.EXACTLY;
        mClock.measure(View.MeasureSpec.makeMeasureSpec(288, exactly), View.MeasureSpec.makeMeasureSpec(211, exactly));
        mClock.layout(0, 0, 288, 211);
        waitUntil("the clock's bitmaps", () -> drawn(mClock).contains("clock_empty"));
        // A quarter turn puts the slider at 3 o'clock: clock 177 at (55,17), radius 82, slider 34.
        assertTrue(drawn(mClock).matches("(?s).*drawable/slider [^\\n]* at \\(208,88\\) .*"));
        mClock.setTime(0);
        mClock.registerEventListener(e -> {
            mType = e.getType();
            mSeconds = e.getSeconds();
        });

        touch(ACTION_DOWN, 0);
        // Type 1 is reported on the down, with the slider still at 0.
        assertEquals(1, mType);
        assertEquals(0, touch(ACTION_MOVE, 350)); // not backwards over the top
        assertEquals(0, touch(ACTION_MOVE, 100)); // nor far from an end at once
        // A small step forward is accepted, moving the slider to about 150 s.
        touch(ACTION_MOVE, 15);
        assertEquals(900, touch(ACTION_MOVE, 90)); // one turn is an hour
        assertEquals(0, touch(ACTION_MOVE, 300)); // a jump back goes to the start
        // 4° would be 40 s, but near the top the value snaps to the start and stays 0.
        assertEquals(0, touch(ACTION_MOVE, 4));
        for (int angle = 15; angle < 360; angle += 15) {
            // The condition always holds for angles that are not multiples of 90, so only 90, 180
            // and 270 are checked, giving 900, 1800 and 2700 s. The other steps just carry the
            // slider forward in small moves.
            assertTrue(touch(ACTION_MOVE, angle) == angle * 10 || angle % 90 != 0);
        }
        // 357° is near the end, so the value snaps to the full 3600 s.
        assertEquals(3600, touch(ACTION_MOVE, 357));
        assertEquals(3600, touch(ACTION_MOVE, 200));
        assertEquals(3600, touch(ACTION_MOVE, 10)); // not forwards over the top
        assertEquals(3600, touch(ACTION_UP, 10));
        // Type 3 is reported on the up, which keeps the last value.
        assertEquals(3, mType);

        mClock.setTime(1800);
        touch(ACTION_DOWN, 180);
        mClock.setTime(600); // ignored while dragging
        // The up at 180° reports 1800, the value set before the drag began.
        assertEquals(1800, touch(ACTION_UP, 180));
        mClock.setTime(5000);
        // setTime above an hour is held at 3600, and a down at the top reports that end rather
        // than 0.
        assertEquals(3600, touch(ACTION_DOWN, 0));
        touch(ACTION_UP, 0);
        mClock.setTime(30);
        // A down reports the current value, 30 s, rather than the angle touched.
        assertEquals(30, touch(ACTION_DOWN, 0));
        touch(MotionEvent.ACTION_CANCEL, 0); // a parent took the gesture
        assertEquals(4, mType);
        mClock.setTime(900);
        // After the cancel (type 4), setTime takes effect again and the next down reports 900.
        assertEquals(900, touch(ACTION_DOWN, 90));
    }

    @Test
    public void eventsComputeEndLeftAndElapsedTimeAndIncompleteResponsesGiveNull() {
        long now = System.currentTimeMillis();
        // An event that started 10 s ago and runs 60 s ends 50 s from now. Left and elapsed values
        // are checked within a few seconds because the clock keeps running.
        Event event = new Event(now - 10000, 60000);
        assertEquals(now + 50000, event.getEndTime().getTime());
        assertTrue(event.isActive() && event.getLeftDuration() <= 50 && event.getLeftDuration() >= 45
                && event.getElapsedSeconds() >= 10 && event.getElapsedSeconds() <= 15);
        event.setEndTime(new Date(now + 20000));
        // setEndTime recomputes the duration: now+20000 − (now−10000) = 30000 ms.
        assertEquals(30000, event.getDurationMillis());
        event.setStartTime(new Date(now + 60000));
        // setStartTime keeps the 30000 ms duration and moves the end to now+60000+30000.
        assertEquals(now + 90000, event.getEndTime().getTime());
        assertTrue(!event.isActive() && event.getLeftDurationMillis() == 0 && event.getElapsedSeconds() == 0);
        event.setStartTime(new Date(now - 60000));
        // Started 60 s ago with 30 s to run, it has ended, so nothing is left.
        assertEquals(0, event.getLeftDuration());
        event.setEndTime(null);
        // A null end makes the event infinite: it is active and reports −1 for left and total
        // duration.
        assertTrue(event.isInfinite() && event.isActive() && event.getLeftDuration() == -1
                && event.getDurationSeconds() == -1);
        assertNull(new Event(now, Event.INFINITE_EVENT_DURATION).getEndTime());

        Gson gson = new Gson();
        String all = "{'isManual':true,'startTime':1000,'endTime':61000,'currentDuration':5}";
        // 61000 − 1000 ms gives 60 s.
        assertEquals(60, SpontaneousEvent.createInstance(gson.fromJson(all, GetSpontaneousEventResponse.class))
                .getDurationSeconds());
        for (String bad : new String[] {"'startTime'", "'endTime'", "'currentDuration'", ":5", ":61000"}) {
            // Each entry either renames a key to 'x', dropping that field, or negates a value, for
            // example ":5" to ":-5" and ":61000" to ":-61000". Every such response must give null.
            String json = all.replace(bad, bad.startsWith(":") ? ":-" + bad.substring(1) : "'x'");
            assertNull(json, SpontaneousEvent.createInstance(gson.fromJson(json, GetSpontaneousEventResponse.class)));
        }
        assertNull("no nested event", SpontaneousEvent.createInstance(gson.fromJson("{'state':'off'}", GetSwitchStateResponse.class)));
        long server = now - 60000; // the server's clock runs a minute behind
        SpontaneousEvent fromServer = SpontaneousEvent.createInstance(gson.fromJson("{'state':'on','systemTimeUTC':"
                + server + ",'spontaneousEvent':{'startTime':" + (server - 10000) + ",'endTime':" + server
                + ",'currentDuration':0}}", GetSwitchStateResponse.class));
        // Elapsed time is counted against the server's systemTimeUTC, so it stays about 10 s even
        // though the local clock is a minute ahead.
        assertTrue(fromServer.isSwitchOn() && fromServer.getElapsedSeconds() >= 10 && fromServer.getElapsedSeconds() <= 15);
    }
}
