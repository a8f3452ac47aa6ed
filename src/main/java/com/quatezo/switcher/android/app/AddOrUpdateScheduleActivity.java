/*
 * Holds the schedule being edited plus two calendars, one per time text, and each text's own
 * TimeClickListener writes the picked hour and minute straight into its calendar. onCreate builds
 * the day checkboxes from the locale's short day names and fills the array that save later reads
 * back, so save depends on onCreate having run. save folds the end calendar's hour and minute onto
 * the start's date and writes times, days and the every-week flag into the same Schedule object
 * before returning it.
 */
package com.quatezo.switcher.android.app;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.TimePicker;

import com.quatezo.switcher.android.R;
import com.quatezo.switcher.android.service.Schedule;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;

/**
 * Edits a schedule, or a new one: start and end time, the week days and every-week. Save returns
 * RESULT_OK with the schedule as the EXTRA_SCHEDULE extra; a new schedule has no event id.
 */
public class AddOrUpdateScheduleActivity extends Activity {

    /**
     * The same key carries the schedule into this screen and back out in the result intent.
     */
    public static final String EXTRA_SCHEDULE = "com.quatezo.switch.add_or_update_schedule.SCHEDULE";

    private static final long MSEC_PER_HOUR = 3600000L;
    /**
     * 24 × 3,600,000 = 86,400,000 ms, added in save to push the end onto the next day.
     */
    private static final long MSEC_PER_DAY = 24 * MSEC_PER_HOUR;

    private Schedule mSchedule;
    private Calendar mStart = Calendar.getInstance();
    /**
     * Only the hour and minute of mEnd are used when saving; its date is ignored.
     */
    private Calendar mEnd = Calendar.getInstance();
    private TextView mStartTimeText;
    private TextView mEndTimeText;
    /**
     * Indexed by day - 1, because Calendar.SUNDAY is 1 and Calendar.SATURDAY is 7.
     */
    private CheckBox[] mDayCheckBoxes = new CheckBox[7];

    /**
     * @param schedule the schedule to edit, or null for a new one
     */
    public static Intent getStartMeIntent(Context context, Schedule schedule) {
        Intent intent = new Intent(context, AddOrUpdateScheduleActivity.class);
        // With no extra, onCreate reads null and builds a new schedule.
        if (schedule != null) {
            intent.putExtra(EXTRA_SCHEDULE, schedule);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_or_update_schedule);

        mSchedule = getIntent().getParcelableExtra(EXTRA_SCHEDULE);
        if (mSchedule == null) {
            // A new schedule starts at the next full hour and lasts one hour.
            long nextHour = (System.currentTimeMillis() / MSEC_PER_HOUR + 1) * MSEC_PER_HOUR;
            // Integer division floors to the current hour: 10,500,000 ms gives 2, so the start is
            // 3 × 3,600,000 = 10,800,000 ms; a time exactly on the hour still moves a full hour
            // ahead.
            mSchedule = new Schedule(new Date(nextHour), MSEC_PER_HOUR);
        }
        mStart.setTime(mSchedule.getStartTime());
        // The end is the start plus the duration, so it may fall on a later date; save uses only
        // its hour and minute.
        mEnd.setTimeInMillis(mSchedule.getStartTime().getTime() + mSchedule.getDurationMillis());

        mStartTimeText = (TextView) findViewById(R.id.startTimeText);
        mEndTimeText = (TextView) findViewById(R.id.endTimeText);
        mStartTimeText.setOnClickListener(new TimeClickListener(mStart));
        mEndTimeText.setOnClickListener(new TimeClickListener(mEnd));
        // Must come after both text views are found, since it writes to each.
        refreshTimes();

        // The array is indexed by the Calendar day constants 1 to 7, which matches the loop below.
        String[] shortWeekdays = new DateFormatSymbols().getShortWeekdays();
        ViewGroup daysContainer = (ViewGroup) findViewById(R.id.daysContainer);
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
            CheckBox dayCheckBox = new CheckBox(this);
            dayCheckBox.setText(shortWeekdays[day]);
            dayCheckBox.setChecked(mSchedule.isEnabledForDay(day));
            daysContainer.addView(dayCheckBox);
            mDayCheckBoxes[day - 1] = dayCheckBox;
        }

        // Final so the save listener can read the box when Save is pressed rather than when it
        // changes.
        final CheckBox everyWeekCheckBox = (CheckBox) findViewById(R.id.everyWeekCheckBox);
        everyWeekCheckBox.setChecked(mSchedule.isEveryWeek());

        Button saveButton = (Button) findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save(everyWeekCheckBox.isChecked());
            }
        });
    }

    private void refreshTimes() {
        // A fixed 24-hour pattern, whatever the device's 12- or 24-hour setting.
        mStartTimeText.setText(DateFormat.format("HH:mm", mStart));
        mEndTimeText.setText(DateFormat.format("HH:mm", mEnd));
    }

    /**
     * The end keeps the start's date, or the next day when its time is not after the start's.
     */
    private void save(boolean isEveryWeek) {
        // The clone carries the start's date, seconds and milliseconds, so only the hour and
        // minute come from mEnd.
        Calendar end = (Calendar) mStart.clone();
        end.set(Calendar.HOUR_OF_DAY, mEnd.get(Calendar.HOUR_OF_DAY));
        end.set(Calendar.MINUTE, mEnd.get(Calendar.MINUTE));
        // Example: start 22:00 and end 01:30 give 01:30 on the start's date, which is not after
        // the start, so a day is added for 3.5 hours; equal times give a full 24 hours.
        if (!end.after(mStart)) {
            end.setTimeInMillis(end.getTimeInMillis() + MSEC_PER_DAY);
        }
        mSchedule.setStartTime(mStart.getTime());
        mSchedule.setEndTime(end.getTime());
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
            mSchedule.setEnabledForDay(day, mDayCheckBoxes[day - 1].isChecked());
        }
        mSchedule.setIsEveryWeek(isEveryWeek);

        // The result holds the same mSchedule object that was read from the incoming extra or
        // built in onCreate, now with the edits.
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_SCHEDULE, mSchedule));
        finish();
    }

    /**
     * Opens the time picker for one of the two times and shows the picked time.
     */
    private class TimeClickListener implements View.OnClickListener, TimePickerDialog.OnTimeSetListener {

        /**
         * This is the activity's own mStart or mEnd object, so onTimeSet changes that field
         * directly.
         */
        private final Calendar mTime;

        TimeClickListener(Calendar time) {
            mTime = time;
        }

        @Override
        public void onClick(View v) {
            // The picker opens at the calendar's current hour and minute and calls back onTimeSet
            // on this listener.
            StopMenuFragment.TimePickerFragment.create(mTime.get(Calendar.HOUR_OF_DAY),
                    mTime.get(Calendar.MINUTE), this).show(getFragmentManager(), "timePicker");
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            mTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
            mTime.set(Calendar.MINUTE, minute);
            // Redraws both texts, though only one of the two times changed.
            refreshTimes();
        }
    }
}
