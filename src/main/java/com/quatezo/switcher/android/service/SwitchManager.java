package com.quatezo.switcher.android.service;

import android.content.Context;

import com.quatezo.switcher.android.R;
import com.quatezo.switcher.android.content.Preferences;
import com.quatezo.switcher.android.network.handler.BaseNetworkHandler;
import com.quatezo.switcher.android.network.handler.GetAppSettingsHandler;
import com.quatezo.switcher.android.network.handler.GetHistoryHandler;
import com.quatezo.switcher.android.network.handler.GetSchedulesHandler;
import com.quatezo.switcher.android.network.handler.GetSpontaneousEventHandler;
import com.quatezo.switcher.android.network.handler.GetSwitchStateHandler;
import com.quatezo.switcher.android.network.handler.SetMaxDurationHandler;
import com.quatezo.switcher.android.network.handler.SetSpontaneousEventHandler;
import com.quatezo.switcher.android.network.handler.SetSwitchStateHandler;
import com.quatezo.switcher.android.network.handler.UpdateSchedulesHandler;
import com.quatezo.switcher.android.network.response.ResponseEvent;
import com.quatezo.switcher.android.network.response.ResponseSchedule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SwitchManager {

    /**
     * This enum is used to store switch state. It provides a method for a fast mapping of String
     * values into enum constants.
     */
    public enum SwitchState {
        ON,
        OFF,
        OFFLINE,
        UNKNOWN;

        /**
         * This method is used to convert a {@link String} value into the matching {@link SwitchState}
         * enum constant.
         *
         * @param strState is the server response to represent the switch state
         * @return a {@link SwitchState} enum constant
         */
        public static SwitchState str2State(String strState) {
            if ("on".equals(strState))
                return ON;
            if ("off".equals(strState))
                return OFF;
            if ("offline".equals(strState))
                return OFFLINE;
            // Matching is case-sensitive: null, "ON" or any other text maps to UNKNOWN.
            return UNKNOWN;
        }
    }

    private SwitchState mSwitchState;
    private SpontaneousEvent mSpontaneousEvent;
    private List<Event> mHistory;
    private List<Schedule> mSchedules;
    private long mAutomaticShutdownDuration;

    /**
     * Created eagerly when the class loads. Switch state, schedules, history and duration live
     * only in memory, while tokens go through Preferences on every call.
     */
    private static SwitchManager mInstance = new SwitchManager();

    private SwitchManager() {
        mHistory = new LinkedList<>();
        mSchedules = new LinkedList<>();
        // Default of 3 hours (10,800,000 ms), kept until a server value is stored.
        mAutomaticShutdownDuration = TimeUnit.HOURS.toMillis(3);
    }

    public static SwitchManager getInstance() {
        return mInstance;
    }

    public String[] getSwitchesTokens(Context context) {
        return Preferences.getSwitchesTokens(context);
    }

    /**
     * We will always consider as active the last switch inside the token array
     *
     * @param context the context of the caller
     * @return the switch device token.
     */
    public String getActiveSwitchToken(Context context) {
        String[] tokens = getSwitchesTokens(context);
        if (tokens == null || tokens.length == 0)
            return null;

        // setActiveSwitchToken appends, so the most recently added token is the active one.
        return tokens[tokens.length - 1];
    }

    public void setActiveSwitchToken(Context context, String token) {
        List<String> tokens = new ArrayList<>(Arrays.asList(getSwitchesTokens(context)));
        tokens.add(token);
        // The token is appended without removing an equal earlier entry, so the same token can
        // appear twice.
        setSwitchesTokens(context, (String[]) tokens.toArray(new String[0]));
    }

    public boolean removeActiveSwitchToken(Context context, String token) {
        String[] tokens = getSwitchesTokens(context);
        int length = tokens.length;
        String temp;
        for (int i = 0; i < length; i++) {
            temp = tokens[i];
            // Null entries are skipped, so equals is never called on null.
            if (temp == null)
                continue;

            if (temp.equals(token)) {
                // Only the first matching token is removed, so any later duplicate stays, and the
                // array shrinks by exactly one.
                String[] newTokens = new String[length - 1];
                int remaining = 0;

                if (i > 0) {
                    remaining = i;
                    System.arraycopy(tokens, 0, newTokens, 0, i);
                }

                // Count of tokens after the match. For length 5 and i = 1, newTokens has 4 slots:
                // 1 comes from the front and 3 are copied from index 2 on. When the last token
                // matches, left is 0 and nothing is copied.
                int left = newTokens.length - i;
                if (left > 0) {
                    System.arraycopy(tokens, i + 1, newTokens, remaining, left);
                }

                setSwitchesTokens(context, newTokens);
                return true;
            }
        }

        return false;
    }

    /**
     * Store an array of switch tokens in the preferences.
     * The last switch in position will be the active
     */
    public void setSwitchesTokens(Context context, String[] tokens) {
        Preferences.setSwitchesTokens(context, tokens);
    }

    ///// SPONTANEOUS EVENT

    /**
     * * Send SpontaneousEvent to the server. It can be the ON/OFF state.
     *
     * @param context the context of the caller
     */
    public void setSpontaneousEventToServer(Context context,
                                            BaseNetworkHandler.NetworkHandlerListener listener,
                                            SpontaneousEvent event) {
        new SetSpontaneousEventHandler(context, listener, event)
                .performRequest();
    }

    /**
     * Update SpontaneousEvent by retrieving new status from the server.
     *
     * @param context the context of the caller
     */
    public void fetchSpontaneousEventFromServer(Context context,
                                                BaseNetworkHandler.NetworkHandlerListener listener) {
        new GetSpontaneousEventHandler(context, listener).performRequest();
    }

    /**
     * Set SpontaneousEvent after received the server response
     */
    public void setSpontaneousEvent(SpontaneousEvent spontaneousEvent) {
        // set switch state
        if (spontaneousEvent != null)
            mSwitchState = spontaneousEvent.getSwitchState();

        // A zero duration or an offline switch clears the event, so getSpontaneousEvent returns
        // null both when the switch is off and when it is unreachable. A null argument leaves
        // mSwitchState as it was.
        if (spontaneousEvent == null || spontaneousEvent.getDurationMillis() == 0 ||
                mSwitchState == SwitchState.OFFLINE) {
            mSpontaneousEvent = null;
        } else {
            mSpontaneousEvent = spontaneousEvent;
        }
    }

    /**
     * @return SpontaneousEvent if switch ON, null otherwise.
     */
    public SpontaneousEvent getSpontaneousEvent() {
        return mSpontaneousEvent;
    }

    // SCHEDULES

    /**
     * Send a schedule insertion request to the server
     *
     * @param schedule  the schedule object to be added
     */
    public void addScheduleToServer(Context context,
                                    BaseNetworkHandler.NetworkHandlerListener listener,
                                    Schedule schedule) {
        // The same handler serves insertion, update and deletion. The argument position that is
        // non-null marks this call as an insertion.
        new UpdateSchedulesHandler(context, listener, schedule, null, null)
                .performRequest();
    }

    /**
     * Send a schedule update request to the server.
     *
     * @param schedule the schedule object to be changed
     */
    public void updateScheduleToServer(Context context,
                                       BaseNetworkHandler.NetworkHandlerListener listener,
                                       Schedule schedule) {
        // Only the second schedule argument is set, marking an update.
        new UpdateSchedulesHandler(context, listener, null, schedule, null)
                .performRequest();
    }

    /**
     * Send a schedule deletion request to the server.
     *
     * @param schedules the schedules object to be removed
     */
    public void deleteSchedulesOnServer(Context context,
                                        BaseNetworkHandler.NetworkHandlerListener listener,
                                        List<Schedule> schedules) {
        // Only the list argument is set, marking a deletion.
        new UpdateSchedulesHandler(context, listener, null, null, schedules)
                .performRequest();
    }

    /**
     * Update Schedule list by retrieving new status from the server.
     *
     * @param context the context of the caller
     */
    public void fetchSchedulesFromServer(Context context,
                                         BaseNetworkHandler.NetworkHandlerListener listener) {
        new GetSchedulesHandler(context, listener).performRequest();
    }

    public List<Schedule> getSchedules() {
        return mSchedules;
    }

    /**
     * Set Schedule list after received the server response
     */
    public void setSchedules(ResponseSchedule[] responseSchedules) {
        List<Schedule> schedules = new LinkedList<Schedule>();

        if (responseSchedules != null) {
            for (int i = 0; i < responseSchedules.length; i++)
                schedules.add(new Schedule(responseSchedules[i]));
        }

        // A new list replaces the old one rather than being filled in place, so a list returned
        // earlier by getSchedules keeps its old contents. Null input gives an empty list.
        mSchedules = schedules;
    }

    // HISTORY

    public void fetchHistoryFromServer(Context context, BaseNetworkHandler.NetworkHandlerListener listener) {
        new GetHistoryHandler(context, listener).performRequest();
    }

    public List<Event> getHistory() {
        return mHistory;
    }

    public Event getLastUsageEvent() {
        if (mHistory == null || mHistory.isEmpty())
            return null;

        // Returns the last element in the order the server response listed them.
        return mHistory.get(mHistory.size() - 1);
    }

    public void setHistory(ResponseEvent[] responseEvents) {

        List<Event> events = new LinkedList<Event>();

        if (responseEvents != null) {
            for (int i = 0; i < responseEvents.length; i++)
                events.add(new Event(responseEvents[i]));
        }

        // Replaced rather than filled in place, as with schedules. Null input gives an empty list,
        // and getLastUsageEvent then returns null.
        mHistory = events;
    }

    // AUTOMATIC SHUTDOWN DURATION

    public void fetchAutomaticShutdownDuration(Context context,
                                               BaseNetworkHandler.NetworkHandlerListener listener) {
        new GetAppSettingsHandler(context, listener,
                context.getString(R.string.server_app_settings_param_max_duration))
                .performRequest();
    }

    public void updateAutomaticShutdownDurationToServer(Context context,
                                                        BaseNetworkHandler.NetworkHandlerListener listener,
                                                        long durationMillis) {
        // When the value equals the cached duration no request is made, and the listener is not
        // used by this call.
        if (mAutomaticShutdownDuration != durationMillis)
            new SetMaxDurationHandler(context, listener, durationMillis)
                    .performRequest();
    }

    public void setAutomaticShutdownDuration(long duration) {
        mAutomaticShutdownDuration = duration;
    }

    public long getAutomaticShutdownDuration() {
        return mAutomaticShutdownDuration;
    }

    // OTHERS

    public void fetchSwitchStateFromServer(Context context,
                                           BaseNetworkHandler.NetworkHandlerListener listener) {
        new GetSwitchStateHandler(context, listener).performRequest();
    }

    public void toggleSwitchStateToServer(Context context,
                                          BaseNetworkHandler.NetworkHandlerListener listener) {
        // The toggle direction comes from whether a spontaneous event is held, not from
        // mSwitchState: with no event the request turns the switch on.
        boolean setOn = mSpontaneousEvent == null;
        new SetSwitchStateHandler(context, listener, setOn).performRequest();
    }

    /**
     * Set the switch state after received the server response
     *
     * @param setOn true to turn the switch on, false to turn it off
     */
    public void setSwitchState(boolean setOn) {
        if (setOn)
            mSpontaneousEvent = new SpontaneousEvent(true, getAutomaticShutdownDuration());
        else
            mSpontaneousEvent = null;
    }

    /**
     * @return true if the switch is on by a manual event, false otherwise.
     */
    public boolean isSwitchManualOn() {
        if (mSpontaneousEvent == null)
            return false;

        return mSpontaneousEvent.isManual();
    }

    /**
     * @return true if switch is online, false if it is offline.
     */
    public boolean isSwitchOnline() {
        // OFFLINE and UNKNOWN both count as not online, as does a null state before any event has
        // been set.
        return mSwitchState == SwitchState.OFF || mSwitchState == SwitchState.ON;
    }
}
