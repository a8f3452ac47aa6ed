package com.quatezo.switcher.android.app;

import static com.quatezo.switcher.android.AppTestSupport.latestDialogMessage;
import static com.quatezo.switcher.android.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quatezo.switcher.android.AppTestSupport;
import com.quatezo.switcher.android.R;
import com.quatezo.switcher.android.content.Preferences;
import com.quatezo.switcher.android.network.request.ScheduleCrudRequest;
import com.quatezo.switcher.android.network.request.ScheduleCrudRequest.ScheduleDetails;
import com.quatezo.switcher.android.network.response.GetSwitchStateResponse;
import com.quatezo.switcher.android.network.response.ResponseEvent;
import com.quatezo.switcher.android.network.response.ResponseSchedule;
import com.quatezo.switcher.android.service.Schedule;
import com.quatezo.switcher.android.service.SpontaneousEvent;
import com.quatezo.switcher.android.service.SwitchManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import standin.ServerStandIn;

/** The History and Schedules tabs of the main screen against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HistoryAndSchedulesTest {

    /**
     * Millisecond units; MIN is 60000, so HOUR is 3600000 and WEEK is 604800000.
     */
    private static final long MIN = 60000L, HOUR = 60 * MIN, DAY = 24 * HOUR, WEEK = 7 * DAY;
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Taken when the test object is made, so stopServer can undo the zone changes made by days().
     */
    private final TimeZone mZone = TimeZone.getDefault();
    private ServerStandIn mServer;
    private String mToken, mSwitchId;
    private ActivityController<MainActivity> mController;
    private MainActivity mMain;
    private ListView mList;

    @Before
    public void startServer() throws Exception {
        mServer = AppTestSupport.startServer(mContext);
        // loginWithSwitch returns the switch id; the token it stored is read back from Preferences
        // for direct server calls.
        mSwitchId = AppTestSupport.loginWithSwitch(mContext, "jack", "pw1234");
        mToken = Preferences.getAppToken(mContext);
        // Offline at the start, so openPage's wait shows that a fresh state fetch brought the
        // switch online.
        setOffline();
        // Null clears the cached history, so a test never sees events left by an earlier test.
        SwitchManager.getInstance().setHistory(null);
    }

    @After
    public void stopServer() {
        // Null when the test never opened the main screen, as in the pure Schedule tests.
        if (mController != null) {
            mController.pause().stop().destroy();
        }
        mServer.stop();
        TimeZone.setDefault(mZone);
    }

    private static void setOffline() {
        // Gson's fromJson accepts this lenient JSON with unquoted keys and single-quoted strings.
        SwitchManager.getInstance().setSpontaneousEvent(SpontaneousEvent.createInstance(new Gson().fromJson(
                "{state:'offline',spontaneousEvent:{startTime:0,endTime:0,currentDuration:0}}", GetSwitchStateResponse.class)));
    }

    private void addOnServer(long time, long minutes) throws Exception {
        // status 'new' has the server create the schedule; minutes are sent as milliseconds;
        // daysFlag 127 sets all seven day bits, which the list later shows as Sun to Sat.
        AppTestSupport.post(mContext, "switch/schedules/update", "{token:'" + mToken + "',switchId:'" + mSwitchId
                + "',schedules:[{status:'new',isEnabled:true,time:" + time + ",duration:" + minutes * MIN + ",daysFlag:127}]}");
    }

    /** The local time hour:minute on the day of the given time. */
    private static long at(long day, int hour, int minute) {
        // Calendar.getInstance uses the default time zone, so hour and minute are local.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(day);
        // set() zeroes the seconds but keeps the milliseconds taken from day; the division below
        // drops them, e.g. 18:00:00.437 becomes 18:00:00.000.
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), hour, minute, 0);
        return c.getTimeInMillis() / 1000 * 1000;
    }

    private JsonObject onServer(int index) throws Exception {
        JsonArray all = AppTestSupport.post(mContext, "switch/schedules?token=" + mToken + "&switchId=" + mSwitchId, null)
                .getAsJsonArray("events");
        // Null past the end lets a test assert that a deleted schedule is gone.
        return index < all.size() ? all.get(index).getAsJsonObject() : null;
    }

    /** The main screen on the given page, once the Home tab found the switch online. */
    private BaseFragment openPage(int page) {
        // The controller is kept in the field so @After can destroy the activity.
        mMain = (mController = Robolectric.buildActivity(MainActivity.class).setup()).get();
        waitUntil("the switch state", () -> SwitchManager.getInstance().isSwitchOnline());
        mMain.mViewPager.setCurrentItem(page);
        BaseFragment fragment = (BaseFragment) mMain.mSectionsPagerAdapter.getFragment(page);
        // The page's progress view turning GONE marks the end of its load.
        waitUntil("the page to load", () -> fragment.getView().findViewById(R.id.progress).getVisibility() == View.GONE);
        return fragment;
    }

    private void openSchedules(int rows) {
        mList = openPage(2).getView().findViewById(R.id.schedulesList);
        assertEquals(rows, mList.getCount());
    }

    /** The page top down: day headers, items "time duration bar-width", "No usage", "bottom". */
    private static String rows(View page) {
        ViewGroup content = page.findViewById(R.id.content);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            // Children holding a dayText are day headers, schedulesContainer holds that day's
            // items, and any other child is written as "bottom" with no separator.
            if (child.findViewById(R.id.dayText) != null) {
                rows.append(((TextView) child.findViewById(R.id.dayText)).getText()).append(", ");
            } else if (child.getId() == R.id.schedulesContainer) {
                for (int j = 0; j < ((ViewGroup) child).getChildCount(); j++) {
                    View item = ((ViewGroup) child).getChildAt(j);
                    // A plain TextView item is the "No usage" line; other items give time,
                    // duration text and the duration bar's layout width.
                    rows.append(item instanceof TextView ? ((TextView) item).getText()
                            : ((TextView) item.findViewById(R.id.timeText)).getText() + " "
                            + ((TextView) item.findViewById(R.id.durationText)).getText() + " "
                            + item.findViewById(R.id.durationImage).getLayoutParams().width).append(", ");
                }
            } else {
                rows.append("bottom");
            }
        }
        return rows.toString();
    }

    @Test
    public void historyTabShowsTheServersEventsNewestFirst() throws Exception {
        String ids = "token=" + mToken + "&switchId=" + mSwitchId;
        // The second event ends the first one, which so lasts less than a minute.
        AppTestSupport.post(mContext, "switch/spontaneousEvent/set?" + ids + "&isManual=false&duration=1200000", null);
        AppTestSupport.post(mContext, "switch/spontaneousEvent/set?" + ids + "&isManual=true&duration=2700000", null);
        View page = openPage(1).getView();
        String day = new SimpleDateFormat("dd/MM", Locale.US).format(new Date());
        // Newest first: the 45-minute event with bar width 75, then the first event cut to 0 min
        // with width 0, both under today's header.
        assertTrue(rows(page), rows(page).matches(day + ", \\d\\d:\\d\\d 45 min 75, \\d\\d:\\d\\d 0 min 0, bottom"));
    }

    /**
     * An event at the given hour of a March 2024 day in local time; negative minutes give duration
     * -1, which the page shows as "unlimited".
     */
    private static ResponseEvent event(int day, int hour, long minutes) {
        Calendar c = Calendar.getInstance();
        c.set(2024, Calendar.MARCH, day, hour, 0, 0);
        ResponseEvent e = new ResponseEvent();
        e.time = c.getTimeInMillis();
        e.duration = minutes < 0 ? -1 : minutes * MIN;
        return e;
    }

    @Test
    public void daysAreGroupedWithNoUsageDaysBetweenAndAnEmptyHistoryShowsItsText() throws Exception {
        BaseFragment history = openPage(1);
        View page = history.getView();

        // The app's cache, oldest first as the server lists them; a cancelled load shows the cache.
        SwitchManager.getInstance().setHistory(new ResponseEvent[] {
                event(10, 10, 90), event(13, 8, -1), event(15, 9, 30), event(15, 12, 5)});
        history.onCancelRequest();
        waitUntil("the history", () -> rows(page).length() > 6);
        // Newest day first; the 14th, 12th and 11th have no events and each get a "No usage" line,
        // and within the 15th 12:00 comes before 09:00.
        assertEquals("15/03, 12:00 5 min 8, 09:00 30 min 50, 14/03, No usage, 13/03, 08:00 unlimited 100, "
                + "12/03, No usage, 11/03, No usage, 10/03, 10:00 90 min 100, bottom", rows(page));

        // An empty array, unlike the null cache, is a loaded history with no events: the
        // no-history text shows and the content hides.
        SwitchManager.getInstance().setHistory(new ResponseEvent[0]);
        history.onCancelRequest();
        waitUntil("the empty history", () -> page.findViewById(R.id.noHistoryText).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, page.findViewById(R.id.content).getVisibility());
    }

    private View row(int position) {
        // A ListView creates its child rows only after measure and layout; a fixed 480 by 800 size
        // makes the rows exist, and the position is a visible child index.
        mList.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
        mList.layout(0, 0, 480, 800);
        return mList.getChildAt(position);
    }

    private String rowText(int position) {
        View row = row(position);
        return ((TextView) row.findViewById(R.id.durationText)).getText() + " " + ((TextView) row.findViewById(R.id.dayText)).getText();
    }

    private AddOrUpdateScheduleActivity openEditor(Intent intent) {
        assertEquals(AddOrUpdateScheduleActivity.class.getName(), intent.getComponent().getClassName());
        // The editor gets the intent the main screen started, so it opens for adding or for
        // editing as that intent says.
        return Robolectric.buildActivity(AddOrUpdateScheduleActivity.class, intent).setup().get();
    }

    private static void pickTime(Activity editor, int id, int hour, int minute) {
        editor.findViewById(id).performClick();
        // Idling lets the click's dialog appear, so getLatestDialog returns the time picker.
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Setting the time and pressing the positive button hands the time to the editor as a user
        // would.
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Clicks the day boxes (Sunday first) so that exactly the given Calendar days are checked. */
    private static void setDays(Activity editor, Integer... days) {
        ViewGroup container = editor.findViewById(R.id.daysContainer);
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
            // Calendar.SUNDAY is 1, so child day - 1 takes the boxes in Sunday-first order.
            CheckBox box = (CheckBox) container.getChildAt(day - 1);
            // Only boxes whose state differs are clicked, so the result does not depend on which
            // days start checked.
            if (box.isChecked() != Arrays.asList(days).contains(day)) {
                box.performClick();
            }
        }
    }

    private void returnResult(Intent request, Activity editor) {
        // Robolectric does not pass results between activities by itself, so the editor's result
        // code and intent go to the main screen for this request; idling then runs the work it
        // posts.
        shadowOf(mMain).receiveResult(request, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addActionOpensTheEditorOnlyWhileOnlineAndTheNewScheduleIsSentAndListed() throws Exception {
        openSchedules(0);
        // The page opened online; going offline now makes the add action show the offline error
        // and start nothing.
        setOffline();
        shadowOf(mMain).clickMenuItem(R.id.action_add_schedule);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(mContext.getString(R.string.switchOfflineErrorMessage), latestDialogMessage());
        assertNull(shadowOf(mMain).getNextStartedActivity());

        // Fetching the state from the server brings the switch online again before the second try.
        SwitchManager.getInstance().fetchSpontaneousEventFromServer(mMain, null);
        waitUntil("the switch state", () -> SwitchManager.getInstance().isSwitchOnline());
        shadowOf(mMain).clickMenuItem(R.id.action_add_schedule);
        Intent request = shadowOf(mMain).getNextStartedActivity();
        AddOrUpdateScheduleActivity editor = openEditor(request);
        // 07:30 to 08:15 is 45 minutes, the 2700000 ms checked below.
        pickTime(editor, R.id.startTimeText, 7, 30);
        pickTime(editor, R.id.endTimeText, 8, 15);
        setDays(editor, Calendar.MONDAY, Calendar.WEDNESDAY);
        ((CheckBox) editor.findViewById(R.id.everyWeekCheckBox)).setChecked(true);
        editor.findViewById(R.id.saveButton).performClick();
        returnResult(request, editor);

        waitUntil("the listed schedule", () -> mList.getCount() == 1);
        assertEquals("45 min Mon, Wed", rowText(0));
        JsonObject sent = onServer(0);
        assertEquals("2700000 true", sent.get("duration") + " " + sent.get("isEveryWeek"));
        // The editor keeps the next full hour's date; a past start is sent whole weeks later.
        assertEquals(0, (sent.get("time").getAsLong() - at((System.currentTimeMillis() / HOUR + 1) * HOUR, 7, 30)) % WEEK);
    }

    @Test
    public void tapOnARowEditsThatScheduleAndBackSendsNothing() throws Exception {
        // 18:00 two days ahead lies in the future, so it is stored and sent back unchanged.
        long start = at(System.currentTimeMillis() + 2 * DAY, 18, 0);
        addOnServer(start, 60);
        // eventId is kept as its JSON text so it can be compared with the text sent later.
        String eventId = onServer(0).get("eventId").toString();
        openSchedules(1);

        mList.performItemClick(row(0), 0, 0);
        Intent request = shadowOf(mMain).getNextStartedActivity();
        AddOrUpdateScheduleActivity editor = openEditor(request);
        assertEquals("18:00", ((TextView) editor.findViewById(R.id.startTimeText)).getText().toString());
        pickTime(editor, R.id.endTimeText, 22, 0);
        // Back after a change gives RESULT_CANCELED, and the server keeps the 60-minute duration.
        editor.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        returnResult(request, editor);
        assertEquals(60 * MIN, onServer(0).get("duration").getAsLong());

        mList.performItemClick(row(0), 0, 0);
        request = shadowOf(mMain).getNextStartedActivity();
        editor = openEditor(request);
        // 18:00 to 20:30 is 150 minutes, shown as "150 min Mon".
        pickTime(editor, R.id.endTimeText, 20, 30);
        setDays(editor, Calendar.MONDAY);
        editor.findViewById(R.id.saveButton).performClick();
        returnResult(request, editor);

        waitUntil("the edited schedule", () -> "150 min Mon".equals(rowText(0)));
        JsonObject sent = onServer(0);
        // Same eventId and start time: the edit updated the existing schedule instead of adding
        // one.
        assertEquals(eventId + " " + start, sent.get("eventId") + " " + sent.get("time"));
    }

    @Test
    public void theRowsSwitchSendsTheEnabledChange() throws Exception {
        addOnServer(System.currentTimeMillis() + DAY, 30);
        openSchedules(1);
        // Clicking the switch toggles enabled; the wait watches SwitchManager's list, then the
        // server must show it disabled with its duration unchanged.
        row(0).findViewById(R.id.statusSwitch).performClick();
        waitUntil("the disabled schedule", () -> !SwitchManager.getInstance().getSchedules().get(0).isEnabled());
        assertEquals("false 1800000", onServer(0).get("isEnabled") + " " + onServer(0).get("duration"));
    }

    @Test
    public void longPressSelectsRowsAndDeleteRemovesThemOnTheServer() throws Exception {
        // Three schedules of 10, 20 and 30 minutes.
        for (int minutes = 10; minutes <= 30; minutes += 10) {
            addOnServer(System.currentTimeMillis() + DAY, minutes);
        }
        openSchedules(3);
        // performLongPress is not public, so it is called by reflection; it starts the list's
        // multi-choice action mode with row 0 selected, and the click that follows adds row 2.
        ReflectionHelpers.callInstanceMethod(mList, "performLongPress", ClassParameter.from(View.class, row(0)),
                ClassParameter.from(int.class, 0), ClassParameter.from(long.class, 0L));
        mList.performItemClick(row(2), 2, 2);
        // The action mode is read from the ListView's private field so its delete item can be run.
        ActionMode mode = ReflectionHelpers.getField(mList, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(R.id.action_delete, 0);

        waitUntil("one row left", () -> mList.getCount() == 1);
        // Only the middle, 20-minute row is left, on every day because it was added with daysFlag
        // 127.
        assertEquals("20 min Sun, Mon, Tue, Wed, Thu, Fri, Sat", rowText(0));
        assertEquals(20 * MIN, onServer(0).get("duration").getAsLong());
        assertNull(onServer(1));
    }

    /** The local days, e.g. "S-T----" for Sunday and Tuesday, and the UTC flags sent back. */
    private static String days(String zone, String utcTime, int utcDaysFlag) {
        // Changes the process-wide default zone; stopServer restores it.
        TimeZone.setDefault(TimeZone.getTimeZone(zone));
        ResponseSchedule response = new ResponseSchedule();
        response.time = Instant.parse(utcTime).toEpochMilli();
        response.daysFlag = utcDaysFlag;
        Schedule schedule = new Schedule(response);
        StringBuilder days = new StringBuilder();
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
            // One letter for each enabled day from Sunday (1) to Saturday (7), '-' for the others.
            days.append(schedule.isEnabledForDay(day) ? "SMTWTFS".charAt(day - 1) : '-');
        }
        // The hex flags come from the schedule's conversion back to UTC, so each case checks the
        // round trip as well.
        return days + " " + Integer.toHexString(schedule.getUtcDaysFlag());
    }

    @Test
    public void weekDaysMoveToTheLocalDayAndBackAcrossTheUtcDayBoundary() {
        // 2024-03-02 is a Saturday. UTC Saturday 20:00 is Sunday 06:00 at UTC+10: Saturday wraps to Sunday.
        assertEquals("S-T---- 42", days("GMT+10:00", "2024-03-02T20:00:00Z", 0x42));
        // UTC Sunday 04:00 is Saturday 18:00 at UTC-10: Sunday wraps to Saturday.
        assertEquals("--T---S 9", days("GMT-10:00", "2024-03-03T04:00:00Z", 0x09));
        // UTC Saturday 01:00 is Saturday 11:00 at UTC+10: both stay on the same day and the flags
        // come back unchanged.
        assertEquals("S-----S 41", days("GMT+10:00", "2024-03-02T01:00:00Z", 0x41));
    }

    private static JsonObject sent(ScheduleDetails details) {
        // Serializes a whole request with Gson and returns its first schedules entry, which is
        // exactly what would be sent.
        String json = new Gson().toJson(new ScheduleCrudRequest("t", "1", details));
        return new Gson().fromJson(json, JsonObject.class).getAsJsonArray("schedules").get(0).getAsJsonObject();
    }

    @Test
    public void aPastStartIsSentRolledForwardByWholeWeeks() {
        long now = System.currentTimeMillis();
        Schedule past = new Schedule(new Date(now - 10 * DAY), HOUR);
        // 10 days ago plus two weeks is 4 days ahead: the smallest whole-week shift that puts the
        // start in the future.
        assertEquals(now - 10 * DAY + 2 * WEEK, sent(ScheduleDetails.createScheduleDetailsToAdd(past)).get("time").getAsLong());
        Schedule future = new Schedule(new Date(now + HOUR), HOUR);
        assertEquals(now + HOUR, sent(ScheduleDetails.createScheduleDetailsToUpdate(future)).get("time").getAsLong());
        // A copy made with the copy constructor must have the same equals and hashCode as the
        // original.
        assertTrue("a copy is found in a hash set", new java.util.HashSet<>(java.util.List.of(future)).contains(new Schedule(future)));
        // A delete entry carries only the eventId and its status.
        assertEquals("{\"eventId\":5,\"status\":\"deleted\"}", sent(ScheduleDetails.createScheduleDetailsToDelete(5)).toString());
    }
}
