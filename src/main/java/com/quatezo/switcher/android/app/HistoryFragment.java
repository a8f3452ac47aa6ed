/*
 * Draws the switch usage history as a vertical timeline grouped by local calendar day, with a
 * placeholder entry for each day in a gap between days that have usage. Selecting the page asks
 * SwitchManager to fetch the history with this fragment as listener. Success, cancellation and
 * errors all reread the history cached in SwitchManager on the UI thread and rebuild the layout
 * from scratch. refreshContentView walks the events from last to first. It adds a header each time
 * the day changes, then schedule rows beneath it, and ends with a bottom timeline piece. Days come
 * from the default zone's raw offset, so daylight saving time is not applied.
 */
package com.quatezo.switcher.android.app;

import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quatezo.switcher.android.R;
import com.quatezo.switcher.android.network.handler.BaseNetworkHandler;
import com.quatezo.switcher.android.network.handler.NetworkHandlerListenerQuietWrapper;
import com.quatezo.switcher.android.network.response.BaseResponse;
import com.quatezo.switcher.android.service.Event;
import com.quatezo.switcher.android.service.SwitchManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.TimeZone;

public class HistoryFragment extends BaseFragment implements BaseNetworkHandler.NetworkHandlerListener {
    private static final String TAG = "HistoryFragment";

    /**
     * Width in dip of the duration bar for an event that reaches DURATION_FULL_VALUE seconds (one
     * hour) or is infinite.
     */
    private static final float DURATION_FULL_WIDTH_IN_DIP = 100;
    private static final int DURATION_FULL_VALUE = 3600;
    private static final DateFormat DAY_FORMAT = new SimpleDateFormat("dd/MM", Locale.US);
    private static final DateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm", Locale.US);

    private ProgressBar mProgress;
    private List<Event> mHistory;
    private LinearLayout mContent;
    private LayoutInflater mInflater;
    private TextView mNoHistoryText;
    /**
     * Becomes true after the first successful fetch. From then on loadData passes the quiet
     * wrapper instead of this fragment.
     */
    private boolean mInitialized = false;
    private String mUnlimitedDurationText;
    private float mDurationFullWidthInPixels;
        /**
         * Raw offset of the default time zone in milliseconds, captured once in onCreate and used
         * by getDay and fillNoUsageDays.
         */
        private int timezoneOffset = 0;


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnlimitedDurationText = getString(R.string.history_unlimited_duration);
        // The conversion reads display metrics through getActivity(), so it runs here with the
        // fragment attached and the result is cached.
        mDurationFullWidthInPixels = dipToPixels(DURATION_FULL_WIDTH_IN_DIP);
        timezoneOffset = TimeZone.getDefault().getRawOffset();
    }


    public float dipToPixels(float dip){
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                getActivity().getResources().getDisplayMetrics());
    }

    @Override
    public void onPageSelected() {
        super.onPageSelected();
        // Fetches again every time the page becomes selected, not only on first display.
        loadData();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_history, container, false);
        // The inflater is kept because refreshContentView builds every header and row later,
        // outside onCreateView.
        mInflater = inflater;
        mProgress = (ProgressBar) v.findViewById(R.id.progress);
        mContent = (LinearLayout) v.findViewById(R.id.content);
        mNoHistoryText = (TextView) v.findViewById(R.id.noHistoryText);
        return v;
    }


    @Override
    public void onBeforeRequest(BaseNetworkHandler<?> networkHandler) {
        // Hides the list and the empty text and shows the progress bar while the request runs.
        setContentVisible(false);
    }

    @Override
    public void onSuccessfulResponse(BaseResponse response) {
        // The flag is set before the refresh so later loads already take the quiet path.
        mInitialized = true;
        refreshHistoryFromCache();
        super.onSuccessfulResponse(response);
    }

    @Override
    public void onCancelRequest() {
        super.onCancelRequest();
        refreshHistoryFromCache();
    }

    @Override
    public void onError(String errorTitle, String errorDescription) {
        super.onError(errorTitle, errorDescription);
        refreshHistoryFromCache();
    }

    private void loadData() {
        // Without an active switch no request is made. The view is rebuilt from whatever mHistory
        // holds, which shows the no-history text when that is null or empty.
        if (getActiveSwitchToken() == null) {
            Log.d(TAG, "No active switch, load data skipped");
            refreshContentView();
            return;
        }

        if (mInitialized) {
            SwitchManager.getInstance().fetchHistoryFromServer(getActivity(),
                    new NetworkHandlerListenerQuietWrapper(this));
        } else {
            SwitchManager.getInstance().fetchHistoryFromServer(getActivity(), this);
        }
    }

    private void refreshHistoryFromCache() {
        // getActivity() must be non-null here. The rebuild touches views, so it is posted to the
        // UI thread whatever thread the callback came from.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mHistory = SwitchManager.getInstance().getHistory();
                refreshContentView();
            }
        });
    }

    protected void refreshContentView() {
        // Views from the previous build are discarded, so calling this repeatedly does not
        // duplicate rows.
        mContent.removeAllViews();
        if (!isHistoryEmpty()) {
            long currentDay;
            long previousDay = -1;
            ViewGroup daySchedulesContainerLayout = null;
            // Starts past the last element so previous() yields the events from the end of the
            // list backwards.
            ListIterator<Event> eventsIterator = mHistory.listIterator(mHistory.size());
            ViewGroup dayItemLayout = null;
            boolean firstDay =true;
            Event currentEvent;
            while(eventsIterator.hasPrevious()) {
                currentEvent = eventsIterator.previous();
                currentDay = getDay(currentEvent.getStartTime());
                // With events on days 13, 13 and 10, the first two share one header. At day 10 the
                // day-13 item is added, fillNoUsageDays draws 12 and 11, and a header for 10
                // starts.
                if (previousDay != currentDay) {
                    // Flush the previous day's item and the days without usage since then
                    // before startNewDay adds the next header, otherwise items would land under
                    // the wrong header.
                    if (dayItemLayout != null) {
                        mContent.addView(dayItemLayout);
                        fillNoUsageDays(currentDay, previousDay);
                    }

                    // Only the first header gets the top timeline image and hides the line segment
                    // above it. Every later header, including no-usage days, uses the middle
                    // image.
                    startNewDay(currentEvent.getStartTime(), firstDay);
                    dayItemLayout = (ViewGroup)mInflater.inflate(R.layout.history_day_item, mContent, false);
                    daySchedulesContainerLayout = (ViewGroup)dayItemLayout
                            .findViewById(R.id.schedulesContainer);
                    previousDay = currentDay;
                    firstDay = false;
                }
                addSchedule(daySchedulesContainerLayout, currentEvent);

            }
            // The loop only flushes an item when the day changes, so the last day's item is added
            // here.
            if (dayItemLayout != null) {
                mContent.addView(dayItemLayout);
            }
            // The closing timeline piece is added only when there is history to close.
            addBottomTimeline();
        }
        // Runs even when the history is empty, so the no-history text replaces the progress bar.
        setContentVisible(true);
    }

    private boolean isHistoryEmpty() {
        return (mHistory == null || mHistory.isEmpty());
    }

    /*
     * Adds a "no usage" entry for every day strictly between the two given days.
     */
    private void fillNoUsageDays(long fromDay, long toDay) {
        // Walks from the day just before toDay down to the day just after fromDay, matching the
        // newest-first order. For example, fromDay 10 and toDay 13 give i = 1, 0, which draws days
        // 12 and then 11. The arithmetic is long, so the day-to-millisecond product cannot
        // overflow int. The day index is shifted by the raw offset (see getDay), so the header's
        // date is that day's local midnight.
        for (long i = toDay - fromDay -1 -1; i >= 0; --i) {
            startNewDay(new Date((fromDay + i + 1) * 24 * 3600 * 1000 - timezoneOffset), false);
            ViewGroup dayItemLayout = (ViewGroup)mInflater.inflate(R.layout.history_day_item,
                    mContent, false);
            ViewGroup daySchedulesContainerLayout = (ViewGroup)dayItemLayout
                    .findViewById(R.id.schedulesContainer);
            View child = mInflater.inflate(R.layout.history_no_usage_item, mContent, false);
            daySchedulesContainerLayout.addView(child);
            mContent.addView(dayItemLayout);
        }
    }

    private void addBottomTimeline() {
        View view = mInflater.inflate(R.layout.history_bottom, mContent, false);
        mContent.addView(view);
    }

    /**
     * The header goes into mContent at once, so it lands above the day item that the caller adds
     * later.
     */
    private void startNewDay(Date startTime, boolean firstEvent) {
        View view = mInflater.inflate(R.layout.history_start_day_item, mContent, false);
        ImageView upperTimelineImage = (ImageView) view.findViewById(R.id.upperTimelineImage);
        TextView dayText = (TextView) view.findViewById(R.id.dayText);
        ImageView timelineImage = (ImageView) view.findViewById(R.id.timelineImage);

        if (firstEvent) {
            upperTimelineImage.setVisibility(View.GONE);
            timelineImage.setImageResource(R.drawable.timeline_top);
        } else {
            upperTimelineImage.setVisibility(View.VISIBLE);
            timelineImage.setImageResource(R.drawable.timeline_mid);
        }

        // DAY_FORMAT uses the formatter's default zone, while getDay uses the raw offset.
        dayText.setText(DAY_FORMAT.format(startTime));

        mContent.addView(view);
    }

    private void addSchedule(ViewGroup daySchedulesContainerLayout, Event event) {
        final View view = mInflater.inflate(R.layout.history_schedule_item, mContent, false);
        final TextView timeText = (TextView) view.findViewById(R.id.timeText);
        final ImageView durationImage = (ImageView) view.findViewById(R.id.durationImage);
        final TextView durationText = (TextView) view.findViewById(R.id.durationText);
        timeText.setText(TIME_FORMAT.format(event.getStartTime()).replace("AM", "am").replace("PM", "pm"));
        // A 1800-second event gives a fraction of 0.5, so the bar is half of 100 dip converted to
        // pixels and truncated to an int.
        durationImage.getLayoutParams().width = (int)(mDurationFullWidthInPixels * getDurationFraction(event));

        durationText.setText(event.isInfinite() ? mUnlimitedDurationText :
                getString(R.string.history_duration_format, event.getDurationSeconds()/ 60));
        daySchedulesContainerLayout.addView(view);
    }

    private float getDurationFraction(Event event) {
        if (event.isInfinite()) {
            return 1f;
        }
        // The float cast avoids integer division. 5400 seconds gives 1.5, which is capped to 1 so
        // the bar never exceeds its full width.
        float result = (float) event.getDurationSeconds() / DURATION_FULL_VALUE;
        return result > 1? 1 : result;
    }

    private void setContentVisible(boolean isContentVisible) {
        // Three states: loaded and empty shows only the no-history text, loaded with data shows
        // only the list, and loading shows only the progress bar.
        if (isContentVisible) {
            if (isHistoryEmpty()) {
                mProgress.setVisibility(View.GONE);
                mNoHistoryText.setVisibility(View.VISIBLE);
                mContent.setVisibility(View.GONE);
            } else {
                mProgress.setVisibility(View.GONE);
                mNoHistoryText.setVisibility(View.GONE);
                mContent.setVisibility(View.VISIBLE);
            }
        } else {
            mProgress.setVisibility(View.VISIBLE);
            mNoHistoryText.setVisibility(View.GONE);
            mContent.setVisibility(View.GONE);
        }
    }

    private long getDay(Date date) {
        // The offset shifts UTC time to local before dividing by 86,400,000 ms. For example, at
        // UTC+2 (offset 7,200,000), 79,200,000 ms (22:00 UTC on day 0) becomes 86,400,000, which
        // is day 1. All days share this numbering, so only differences between them matter.
        return (date.getTime()+timezoneOffset) / (24 * 3600 * 1000);
    }
}
