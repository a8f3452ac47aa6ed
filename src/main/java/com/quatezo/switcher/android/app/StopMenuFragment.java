/*
 * Shows and edits the automatic shutdown duration held by SwitchManager, which is stored in
 * milliseconds and converted to whole hours and minutes for display and for the time picker. Each
 * time the page is selected, loadData redraws from SwitchManager's cached value when there is no
 * active switch token, or fetches the value from the server. The first fetch uses this fragment as
 * its listener directly, and later fetches go through the quiet wrapper. Successful responses come
 * back through doOnSuccessfulResponse and trigger a redraw. A value picked in the dialog is sent
 * back to the server only if its hour part reaches the configured minimum.
 */
package com.quatezo.switcher.android.app;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.quatezo.switcher.android.R;
import com.quatezo.switcher.android.network.handler.NetworkHandlerListenerQuietWrapper;
import com.quatezo.switcher.android.network.response.BaseResponse;
import com.quatezo.switcher.android.network.response.GetAppSettingsResponse;
import com.quatezo.switcher.android.service.SwitchManager;

import java.util.Calendar;
import java.util.Locale;

public class StopMenuFragment extends BaseFragment implements TimePickerDialog.OnTimeSetListener {

    /**
     * Keeps the initial hours and minutes in its arguments bundle. The listener is held only in a
     * field that create sets, not in the arguments.
     */
    public static class TimePickerFragment extends DialogFragment {

        private static final String ARG_HOURS = "com.quatezo.add_or_update_schedule.time_picker_fragment.HOURS";
        private static final String ARG_MINUTES = "com.quatezo.add_or_update_schedule.time_picker_fragment.MINUTES";

        private TimePickerDialog.OnTimeSetListener mListener;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int hours = getArguments().getInt(ARG_HOURS);
            int minutes = getArguments().getInt(ARG_MINUTES);
            // The last argument asks for a 24-hour picker, so hours up to 23 can be picked without
            // AM/PM.
            return new MyTimePickerDialog(getActivity(), mListener, hours, minutes, true);
        }

        /**
         * Build instances through create so that the arguments and the listener are both set
         * before show.
         */
        public static TimePickerFragment create(int hours, int minutes, TimePickerDialog.OnTimeSetListener listener) {
            Bundle args = new Bundle();
            args.putInt(ARG_HOURS, hours);
            args.putInt(ARG_MINUTES, minutes);
            TimePickerFragment fragment = new TimePickerFragment();
            fragment.setArguments(args);
            fragment.setListener(listener);
            return fragment;
        }

        private void setListener(TimePickerDialog.OnTimeSetListener listener) {
            mListener = listener;
        }
    }

    // Skips TimePickerDialog's default handling when the dialog stops
    public static class MyTimePickerDialog extends TimePickerDialog {
        public MyTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView) {
            super(context, callBack, hourOfDay, minute, is24HourView);
        }

        @Override
        protected void onStop() {
        }
    }

    private static final String TAG = "StopMenuFragment";

    private TextView mAutomaticShutdownDurationTextView;

    // Set to true once the app settings have been fetched successfully
    private boolean mIsAutomaticShutdownDurationInitialized = false;

    /**
     * Only the hour part is checked against this value in onTimeSet. With a value of 2, for
     * example, a pick of 1:59 is rejected and 2:00 is accepted.
     */
    private int mMinDurationInHours;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read in onCreate, when the fragment's resources are available.
        mMinDurationInHours = getResources().getInteger(R.integer.automatic_shutdown_min_duration_in_hours);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_stop_menu, container, false);
        mAutomaticShutdownDurationTextView = (TextView) view.findViewById(R.id.automaticShutdownDuration);

        mAutomaticShutdownDurationTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Integer division truncates, so seconds are dropped. For example, 5400000 ms
                // gives hours = 1 and minutes = (5400000 - 3600000) / 60000 = 30.
                long currentDuration = SwitchManager.getInstance().getAutomaticShutdownDuration();
                int hours = (int) (currentDuration / 3600000L);
                int minutes = (int) ((currentDuration - hours * 3600000L) / 60000L);
                // This fragment is the OnTimeSetListener, so the picked value arrives in
                // onTimeSet.
                TimePickerFragment fragment = TimePickerFragment.create(hours, minutes, StopMenuFragment.this);
                fragment.show(getFragmentManager(), "timePicker");
            }
        });

        // Shows SwitchManager's current value right away, before any fetch has completed.
        refreshContentView();
        return view;
    }

    @Override
    public void onPageSelected() {
        super.onPageSelected();
        // Reloads on every page selection, not only the first one.
        loadData();
    }

    private void loadData() {
        // With no active switch token nothing is fetched, and the view just shows the locally held
        // duration.
        if (getActiveSwitchToken() == null) {
            Log.d(TAG, "No active switch, load data skipped");
            refreshContentView();
        } else {
            // Once initialized, refresh quietly without a loading indicator
            if (inInitialized()) {
                // The quiet wrapper is used only after a GetAppSettingsResponse has set the
                // initialized flag; until then the fragment is passed as its own listener.
                SwitchManager.getInstance().fetchAutomaticShutdownDuration(getActivity(), new NetworkHandlerListenerQuietWrapper(StopMenuFragment.this));
            } else {
                SwitchManager.getInstance().fetchAutomaticShutdownDuration(getActivity(), StopMenuFragment.this);
            }
        }
    }

    private boolean inInitialized() {
        return mIsAutomaticShutdownDurationInitialized;
    }

    private void refreshContentView() {
        refreshAutomaticShutdownView();
    }

    /**
     * The hour and minute split matches the picker's, and the parts are placed into a cleared
     * Calendar, so no other field affects the formatted text. For example, 8100000 ms becomes
     * HOUR_OF_DAY 2 and MINUTE 15, and is formatted with the stop_menu_time_format pattern.
     */
    private void refreshAutomaticShutdownView() {
        long duration = SwitchManager.getInstance().getAutomaticShutdownDuration();
        int hours = (int) (duration / 3600000L);
        int minutes = (int) ((duration - hours * 3600000L) / 60000L);

        Calendar calendar = Calendar.getInstance(Locale.US);
        // clear() resets every field, so the date parts are not taken from the current time.
        calendar.clear();
        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, minutes);
        CharSequence text = DateFormat.format(getString(R.string.stop_menu_time_format), calendar);
        mAutomaticShutdownDurationTextView.setText(text);
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Only hourOfDay is compared with the minimum, as described at mMinDurationInHours.
        if (hourOfDay >= mMinDurationInHours) {
            updateAutomaticShutdownToServer(hourOfDay, minute);
        } else {
            // Warn that the duration is too short
            getBaseActivity().showErrorDialog(getString(R.string.automatic_shutdown_too_short_warning_title),
                    getString(R.string.automatic_shutdown_too_short_warning_message));
        }
    }

    protected void updateAutomaticShutdownToServer(int hours, int minutes) {
        // The long constants keep the multiplication in long. For example, 2 hours 15 minutes
        // gives 7200000 + 900000 = 8100000 ms.
        long duration = hours * 3600000L + minutes * 60000L;
        SwitchManager.getInstance().updateAutomaticShutdownDurationToServer(getActivity(), StopMenuFragment.this, duration);
    }

    @Override
    protected void doOnSuccessfulResponse(BaseResponse response) {
        super.doOnSuccessfulResponse(response);
        // Only a GetAppSettingsResponse sets the initialized flag. Any other successful response
        // just redraws the view.
        if (response instanceof GetAppSettingsResponse) {
            mIsAutomaticShutdownDurationInitialized = true;
        }
        refreshContentView();
    }

}
