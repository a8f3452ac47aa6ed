/*
 * Runs the home page: a TimerView clock and an elapsed-time text for the current spontaneous
 * event, plus a summary of the last usage. loadData asks SwitchManager for the spontaneous event
 * and the history on the UI thread, and while the fragment is resumed a Timer repeats this every
 * mRefreshPeriod. Two initialized flags hold back refreshContentView until both kinds of response
 * have arrived. refreshContentView copies SwitchManager's cached state into fields, redraws the
 * views and restarts a one-second CountDownTimer. Clock interactions arrive through onEvent. A
 * value chosen there is kept in mTempSpontaneousEvent and shown instead of the server value until
 * a refresh, cancel or error clears it.
 */
package com.quatezo.switcher.android.app;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quatezo.switcher.android.R;
import com.quatezo.switcher.android.network.handler.BaseNetworkHandler;
import com.quatezo.switcher.android.network.handler.NetworkHandlerListenerQuietWrapper;
import com.quatezo.switcher.android.network.response.BaseResponse;
import com.quatezo.switcher.android.network.response.GetHistoryResponse;
import com.quatezo.switcher.android.network.response.GetSwitchStateResponse;
import com.quatezo.switcher.android.service.Event;
import com.quatezo.switcher.android.service.SpontaneousEvent;
import com.quatezo.switcher.android.service.SwitchManager;
import com.quatezo.switcher.android.view.TimerView;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class HomeFragment extends BaseFragment implements TimerView.TimerEventListener {

    private static final String TAG = "HomeFragment";
    /**
     * Tick interval of the countdown in milliseconds, and also the least remaining time for which
     * a countdown is started.
     */
    private static final int TIMER_RESOLUTION = 1000;

    public interface HomeFragmentCreateListener {
        public void onViewCreated(View view, Bundle savedInstanceState);
    }

    private Timer mRefreshTimer;
    private View mContent;
    private ProgressBar mProgress;
    private TimerView mClockView;
    private TextView mLastUsageTextView;
    private TextView mDateAndTimeTextView;
    private TextView mTimerTextView;
    private CountDownTimer mCountDownTimer;
    private boolean mSpontaneousEventInitialized = false;
    private boolean mHistoryInitialized = false;
    /**
     * Set from clock events. Because getSpontaneousEvent returns it in preference to
     * mCurrentSpontaneousEvent, the clock shows the chosen value while the server request is
     * pending.
     */
    private SpontaneousEvent mTempSpontaneousEvent;
    private SpontaneousEvent mCurrentSpontaneousEvent = null;
    private Event mLastUsageEvent = null;
    private int mRefreshPeriod = 10000; // 10 seconds
    
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
      
        super.onViewCreated(view, savedInstanceState);
        final Activity activity = getActivity();
        // The hosting activity receives the view only if it implements HomeFragmentCreateListener.
        // Any other activity is left alone.
        if (activity instanceof HomeFragmentCreateListener) {
            final HomeFragmentCreateListener listener = (HomeFragmentCreateListener) activity;
            listener.onViewCreated(view, savedInstanceState);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_home, container, false);
        mContent = v.findViewById(R.id.content);
        mProgress = (ProgressBar) v.findViewById(R.id.progress);
        mLastUsageTextView = (TextView) v.findViewById(R.id.lastUsageTextView);
        mDateAndTimeTextView = (TextView) v.findViewById(R.id.dateAndTimeTextView);
        mClockView = (TimerView) v.findViewById(R.id.clockView);
        mTimerTextView = (TextView) v.findViewById(R.id.timerTextView);
        // Runs while the view is created, before any data is loaded.
        refreshEnabledState();
        return v;
    }

    private void refreshContentView() {

        // Reads the values SwitchManager has cached. It sends no request, so it shows whatever the
        // last fetch stored.
        mCurrentSpontaneousEvent = SwitchManager.getInstance().getSpontaneousEvent();
        mLastUsageEvent = SwitchManager.getInstance().getLastUsageEvent();
        refreshLastUsageViews();
        refreshTimer();
        // The countdown is restarted on every refresh because the event may have changed.
        startTimer();
        setContentVisible(true);
    }

    @Override
    public void onPageSelected() {
        super.onPageSelected();
        mClockView.registerEventListener(this);
        // Reuses cached data only once both fetches have succeeded at least once, so an
        // uninitialized page keeps its current state.
        if (isInitialized()) {
            refreshContentView();
        }
        // Deselecting stopped the polling; a page that is not resumed yet starts it in onResume.
        if (isResumed() && mRefreshTimer == null) {
            startRefreshTimer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Polling stops whenever the fragment is paused. onResume reloads and restarts it.
        stopRefreshTimer();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A non-quiet load, so the listeners are passed unwrapped.
        loadData(false);
        startRefreshTimer();
    }


    /**
     * A one-shot task that schedules the next one when it runs, so runs are mRefreshPeriod apart.
     * It runs on the Timer thread; loadData moves the requests onto the UI thread. A task that
     * runs after stopRefreshTimer has replaced or cleared its timer does nothing.
     */
    private synchronized void startRefreshTimer() {
        if (mRefreshTimer == null) {
            mRefreshTimer = new Timer();
        }
        final Timer timer = mRefreshTimer;
        mRefreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (HomeFragment.this) {
                    if (timer != mRefreshTimer) {
                        return;
                    }
                    // Clearing this flag makes isInitialized false until the next state response
                    // arrives, so refreshContentView waits for fresh state.
                    mSpontaneousEventInitialized = false;
                    loadData(true);
                    startRefreshTimer();
                }
            }
        }, mRefreshPeriod);
    }

    private synchronized void stopRefreshTimer() {
        if (mRefreshTimer != null) {
            mRefreshTimer.cancel();
            mRefreshTimer = null;
        }
    }

    private void loadData(final boolean quietLoad) {


        // Both fetches run inside this runnable because the refresh task calls loadData from the
        // Timer thread.
        final Runnable loadData = new Runnable() {

            @Override
            public void run() {

                // Without an active switch nothing is requested. The views are redrawn from cache,
                // which shows the no-usage text and a zeroed clock when nothing is cached.
                if (getActiveSwitchToken() == null) {
                    Log.d(TAG, "No active switch, load data skipped");
                    refreshContentView();
                    return;
                }

                if (mSpontaneousEventInitialized) {
                    SwitchManager.getInstance().fetchSpontaneousEventFromServer(getActivity(),
                            quietLoad ?
                                    new NetworkHandlerListenerQuietWrapper(new LoaderNetworkHandler())
                                    : new LoaderNetworkHandler());
                } else {
                    SwitchManager.getInstance().fetchSpontaneousEventFromServer(getActivity(),
                            quietLoad ?
                                    new NetworkHandlerListenerQuietWrapper(new LoaderNetworkHandler())
                                    : new LoaderNetworkHandler());
                }

                // Once history has loaded, later history fetches are always wrapped, even when
                // quietLoad is false. Before that, quietLoad decides.
                if (mHistoryInitialized) {
                    SwitchManager.getInstance().fetchHistoryFromServer(getActivity(),
                            new NetworkHandlerListenerQuietWrapper(new LoaderNetworkHandler()));
                } else {
                    SwitchManager.getInstance().fetchHistoryFromServer(getActivity(),
                            quietLoad ?
                                    new NetworkHandlerListenerQuietWrapper(new LoaderNetworkHandler())
                                    : new LoaderNetworkHandler());
                }
            }
        };
        // getActivity() must be non-null. A refresh task that fires after the fragment is detached
        // would fail here.
        super.getActivity().runOnUiThread(loadData);
    }

    @Override
    public void onPageDeselected() {
        super.onPageDeselected();
        mClockView.unregisterEventListener(this);
        stopCountDown();
        // Leaving the page stops both the second-by-second countdown and the periodic polling, and
        // the clock stops sending events here.
        stopRefreshTimer();
    }

    @Override
    public void onDestroy() {
        // The timer is cancelled first so no pending task starts a load while the fragment is
        // being destroyed.
        stopRefreshTimer();
        super.onDestroy();
        mClockView.unregisterEventListener(this);
        stopCountDown();
    }

    @Override
    public void onEvent(TimerView.TimerEvent event) {
        switch (event.getType()) {
            // Type 1 is forwarded to the activity if it listens, and then the local countdown
            // stops.
            case 1:
                final Activity activity = getActivity();
                if (activity instanceof TimerView.TimerEventListener) {
                    ((TimerView.TimerEventListener) activity).onEvent(event); // forward to the hosting activity
                }
                stopCountDown();
                break;
            case 2:

                // Only stores the chosen seconds as a pending event, without touching the views or
                // the server.
                setTempSpontaneousEvent(event.getSeconds());
                break;
            // Stores the choice, shows its elapsed time at once, and sends it to the server with
            // this fragment as listener.
            case 3:
                setTempSpontaneousEvent(event.getSeconds());
                updateTimerView();
                SwitchManager.getInstance()
                        .setSpontaneousEventToServer(getActivity(), this, mTempSpontaneousEvent);
                break;
            case 4:
                // Types 4 and 5 first clear the pending value and redraw from cache. Type 5 then
                // asks the server to toggle the switch.
                onCancelRequest();
                updateTimerView();
                break;
            case 5:
                onCancelRequest();
                updateTimerView();
                SwitchManager.getInstance().toggleSwitchStateToServer(getActivity(), this);
                break;
            default:
                // Any type other than 1 to 5 is rejected with an exception instead of being
                // ignored.
                throw new IllegalArgumentException("Unknown TimerEvent.type=" + event.getType());
        }
    }

    private void setContentVisible(boolean isContentVisible) {
        if (isContentVisible) {
            mContent.setVisibility(View.VISIBLE);
            mProgress.setVisibility(View.GONE);
        } else {
            mContent.setVisibility(View.GONE);
            mProgress.setVisibility(View.VISIBLE);
        }
    }

    private void refreshEnabledState() {
    }

    /**
     * Forwards results to the fragment. onBeforeRequest switches to the progress bar, which stays
     * up until a refresh calls setContentVisible(true).
     */
    private class LoaderNetworkHandler implements BaseNetworkHandler.NetworkHandlerListener {
        @Override
        public void onBeforeRequest(BaseNetworkHandler<?> networkHandler) {
            setContentVisible(false);
        }
        @Override
        public void onSuccessfulResponse(BaseResponse response) {
            HomeFragment.this.onSuccessfulResponse(response);
        }

        @Override
        public void onError(String errorTitle, String errorDescription) {
            HomeFragment.this.onError(errorTitle, errorDescription);
        }
        @Override
        public void onCancelRequest() {
            HomeFragment.this.onCancelRequest();
        }
    }

    @Override
    protected void doOnSuccessfulResponse(BaseResponse response) {
        super.doOnSuccessfulResponse(response);
        // Marks which of the two fetches has completed. Any other response type, such as the reply
        // to a set or toggle request, starts a full non-quiet reload, but only once both flags are
        // set.
        if (response instanceof GetSwitchStateResponse) {
            mSpontaneousEventInitialized = true;
        } else if (response instanceof GetHistoryResponse) {
            mHistoryInitialized = true;
        } else if (isInitialized()){
            loadData(false);
        }
        // The pending value is dropped only when the page is fully initialized, so before that the
        // clock keeps showing the user's choice.
        if (isInitialized()) {
            mTempSpontaneousEvent = null;
            refreshContentView();
        }
    }
    @Override
    public void onCancelRequest() {
        super.onCancelRequest();
        // Called from onEvent and from the loader as well as on request cancellation, so it always
        // drops the pending value and redraws.
        mTempSpontaneousEvent = null;
        refreshContentView();
    }

    @Override
    public void onError(String errorTitle, String errorDescription) {
        super.onError(errorTitle, errorDescription);
        // The redraw is posted to the UI thread, so the views are updated there whichever thread
        // reported the error.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTempSpontaneousEvent = null;
                refreshContentView();
            }
        });

    }


    private void setTempSpontaneousEvent(int seconds) {
        // The seconds are converted to milliseconds in int arithmetic, so 90 seconds becomes
        // 90000.
        mTempSpontaneousEvent = new SpontaneousEvent(false, seconds * 1000);
    }

    private SpontaneousEvent getSpontaneousEvent() {
        return mTempSpontaneousEvent != null ?
                mTempSpontaneousEvent : mCurrentSpontaneousEvent;
    }

    private void startTimer() {
        // Any running countdown is cancelled first, so at most one countdown instance drives
        // refreshTimer.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
        SpontaneousEvent spontaneousEvent = getSpontaneousEvent();
        if (spontaneousEvent != null) {
            long leftMillis = spontaneousEvent.getLeftDurationMillis();
            // With 4500 ms left, the countdown calls onTick about once a second and onFinish once
            // at the end. Under 1000 ms no countdown is started and the clock is drawn only once.
            if (leftMillis >= TIMER_RESOLUTION) {
                mCountDownTimer = new CountDownTimer(leftMillis, TIMER_RESOLUTION) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                        refreshTimer();
                    }

                    @Override
                    public void onFinish() {
                        refreshTimer();
                    }
                }.start();
            }
        }

    }

    private Event getLastUsageEvent() {
        return mLastUsageEvent;
    }

    private void refreshLastUsageViews() {

        // Without a last usage the date line is hidden and only the no-usage text is shown.
        Event lastUsuageEvent = getLastUsageEvent();
        if (lastUsuageEvent != null ) {

            mLastUsageTextView.setText(Html.fromHtml(
                    getString(R.string.homeLastUsageText, formatRelativeDate(lastUsuageEvent.getStartTime().getTime())))
            );
            CharSequence startTimeString = DateFormat.format(
                    getString(R.string.home_last_usage_start_time_format), lastUsuageEvent.getStartTime());
            // The duration is rounded to the nearest minute: 90 seconds gives 1.5, which rounds to
            // 2.
            int durationMinutes = Math.round(((float) lastUsuageEvent.getDurationSeconds()) / 60);
            mDateAndTimeTextView.setText(Html.fromHtml(
                    getResources().getString(R.string.homeDateAndTimeText,
                    startTimeString, durationMinutes)));
            mDateAndTimeTextView.setVisibility(View.VISIBLE);
        } else {
            mLastUsageTextView.setText(Html.fromHtml(
                    getString(R.string.homeNoLastUsageText))
            );
            mDateAndTimeTextView.setVisibility(View.GONE);
        }
    }

    private CharSequence formatRelativeDate(long when) {
        CharSequence result;
        // Checks today first, then yesterday, and only otherwise falls back to a formatted date.
        if (DateUtils.isToday(when)) {
            result = getString(R.string.today);
        } else if (isYesterday(when)) {
            result = getString(R.string.yesterday);
        } else {
            result = DateFormat.format(getString(R.string.home_last_usage_date_format), when);
        }
        return result;
    }

    private boolean isYesterday(long when) {
        Time date = new Time();
        // The year, month and day of the given time are saved before the same Time object is
        // reused for yesterday.
        date.set(when);
        int year = date.year;
        int month = date.month;
        int day = date.monthDay;

        Calendar yesterday = Calendar.getInstance();
        // Calendar.add moves across month and year boundaries, so on March 1 this gives the last
        // day of February.
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        date.set(yesterday.getTimeInMillis());

        return (year == date.year) && (month == date.month)
                && (day == date.monthDay);
    }

    protected void refreshTimer() {
        updateTimerView();

        SpontaneousEvent spontaneousEvent = getSpontaneousEvent();
        if (spontaneousEvent != null) {
            // A manual event shows a zero clock with the switch on, whatever duration it holds.
            if (spontaneousEvent.isManual()) {
                mClockView.setTime(0f);
                mClockView.setSwitchState(true);
            } else {
                mClockView.setTime(spontaneousEvent.getLeftDuration());
                mClockView.setSwitchState(spontaneousEvent.isSwitchOn());
            }
        } else {
            // With no event the clock shows zero and the switch off.
            mClockView.setTime(0f);
            mClockView.setSwitchState(false);
        }
    }

    private void stopCountDown() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
    }

    private void updateTimerView() {
        SpontaneousEvent spontaneousEvent = getSpontaneousEvent();
        if (spontaneousEvent != null) {
            long timeSeconds = spontaneousEvent.getElapsedSeconds();
            // Splits the elapsed seconds into parts: 3725 gives 1 hour, leaving 125, which gives 2
            // minutes and 5 seconds.
            int hours = (int) (timeSeconds / 3600);
            timeSeconds -= (hours * 3600);
            int minutes = (int) (timeSeconds / 60);
            timeSeconds -= (minutes * 60);
            int seconds = (int) timeSeconds;
            mTimerTextView.setText(getResources().getString(R.string.homeTimerText, hours, minutes, seconds));
        } else {
            mTimerTextView.setText(getResources().getString(R.string.homeTimerText, 0, 0, 0));
        }
    }

    private boolean isInitialized() {
        // True only after both a switch state response and a history response have been handled
        // since the flags were last cleared.
        return mSpontaneousEventInitialized && mHistoryInitialized;
    }
}
