package com.quatezo.switcher.android.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.quatezo.switcher.android.network.response.ResponseSchedule;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

//this class refers to Date objects - they are timezone-agnostic.
public class Schedule extends Event
{
    private boolean mIsEveryDay = false;
    private boolean mIsEveryWeek = false;
    private boolean mIsEnabled = true;
    /**
     * Indexed by Calendar day constant minus 1, so Calendar.SUNDAY (1) maps to index 0.
     */
    private boolean[] mDays = new boolean[7];

	static final long MSEC_PER_MINUTES 				= 60000;
	static final long MSEC_PER_HOUR 					= 3600000;
	
	// days flags
	private static final int SUNDAY 		= 1;
	private static final int MONDAY 		= 2;
	private static final int TUESDAY 		= 4;
	private static final int WEDNESDAY 		= 8;
	private static final int THURSDAY 		= 16;
	private static final int FRIDAY 		= 32;
	private static final int SATURDAY 		= 64;
	
	// enabled only on the week day of the given timestamp (default timezone)
	public Schedule(Date timestamp, long duration)
	{
		// A daysFlag of 0 enables no day, so afterwards only the timestamp's local weekday is
		// enabled.
		this(timestamp, duration, false, false, 0, true, null);
        Calendar c = Calendar.getInstance();
        c.setTime(timestamp);
        final int day = c.get(Calendar.DAY_OF_WEEK);
        setEnabledForDay(day, true);
	}

	public Schedule(ResponseSchedule response) {
		this(new Date(response.time),
				response.duration,
				response.isEveryDay,
				response.isEveryWeek,
				response.daysFlag, response.isEnabled,
				Long.valueOf(response.eventId));
	}

	public boolean isEveryDay() {
		return mIsEveryDay;
	}

	public boolean isEveryWeek() {
		return mIsEveryWeek;
	}

	public void setIsEveryWeek(boolean repeatWeekly) {
		mIsEveryWeek = repeatWeekly;
	}

	public boolean isEnabled() {
		return mIsEnabled;
	}

	public Schedule(Schedule other)
	{
		super(other);
		mIsEveryDay = other.mIsEveryDay;
		mIsEveryWeek = other.mIsEveryWeek;
		mIsEnabled = other.mIsEnabled;
		// The days array is copied so that the two schedules can change their days independently.
		mDays = Arrays.copyOf(other.mDays, other.mDays.length);
	}
	/*
	 * duration = in msec
	 * daysFlag = UTC bitmap of week days (bit0=sunday ... bit6=saturday),
	 *            converted here to local week days
	 */
	public Schedule(Date time, long duration,
			boolean isEveryDay,
			boolean isEveryWeek,
			int daysFlag,
			boolean isEnabled,
			Long eventId)
	{
		super(time, duration, eventId);
		mIsEveryDay = isEveryDay;
		mIsEveryWeek = isEveryWeek;
		mIsEnabled = isEnabled;

		// set days flags. we need to adjust day of week if day-diff between local and UTC != 0
		int utcDiff = getDaysDifferenceWithUTC(getStartTime());
	    // When UTC is a day behind local, rotate left and wrap Saturday to Sunday. For example,
	    // UTC Monday 0x02 becomes local Tuesday 0x04. The 0x80 bit left by the shift is never
	    // tested below.
	    if(utcDiff == -1) {
	    	final boolean isSaturday = (daysFlag & 0x40) != 0;
	    	daysFlag = (daysFlag << 1) | (isSaturday ? (byte)1 : 0);
	    } else if(utcDiff == 1) {
	    	final boolean isSunday = (daysFlag & 0x01) != 0;
	    	daysFlag = (daysFlag >> 1) | (isSunday ? (byte)0x40 : 0);
	    }

	    if ((daysFlag & SUNDAY) > 0)
	    {
	    	setEnabledForDay(Calendar.SUNDAY, true);
	    }
	    if ((daysFlag & MONDAY) > 0)
	    {
	    	setEnabledForDay(Calendar.MONDAY, true);
	    }
	    if ((daysFlag & TUESDAY) > 0)
	    {
	    	setEnabledForDay(Calendar.TUESDAY, true);
	    }
	    if ((daysFlag & WEDNESDAY) > 0)
	    {
	    	setEnabledForDay(Calendar.WEDNESDAY, true);
	    }
	    if ((daysFlag & THURSDAY) > 0)
	    {
	    	setEnabledForDay(Calendar.THURSDAY, true);
	    }
	    if ((daysFlag & FRIDAY) > 0)
	    {
	    	setEnabledForDay(Calendar.FRIDAY, true);
	    }
	    if ((daysFlag & SATURDAY) > 0)
	    {
	    	setEnabledForDay(Calendar.SATURDAY, true);
	    }
	}

	public boolean isEnabledForDay(int dayNumber) {
		// dayNumber must be a Calendar day constant, from 1 (SUNDAY) to 7 (SATURDAY).
		if (dayNumber < 1 || dayNumber > 7) {
			throw new IllegalArgumentException("day out of bounds: " + dayNumber);
		}
		return mDays[dayNumber - 1];
	}

	// enable or disable the schedule on the given day (Calendar.SUNDAY .. Calendar.SATURDAY)
	public void setEnabledForDay(int dayNumber, boolean enabled) {
		if (dayNumber < 1 || dayNumber > 7) {
			throw new IllegalArgumentException("day out of bounds: " + dayNumber);
		}
		mDays[dayNumber - 1] = enabled;
	}

	public void setIsEnabled(boolean isEnabled)
	{
		mIsEnabled = isEnabled;
	}

	// return 1 if the UTC day is after the local day, 0 for same, -1 if the UTC day is before the local day.
	// we need this since local day is different from UTC day in some timezones.
	private int getDaysDifferenceWithUTC(Date time) {
		// The local side uses the device's default timezone at call time, so the result can change
		// if that timezone changes.
		Calendar calLocal = Calendar.getInstance();
	    Calendar calUTC = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
	    calLocal.setTimeInMillis(getStartTime().getTime());
	    calUTC.setTimeInMillis(getStartTime().getTime());

	    final int daysDiff = calUTC.get(Calendar.DAY_OF_WEEK) - calLocal.get(Calendar.DAY_OF_WEEK);

	    // take care of sunday-monday and saturday-friday scenarios
	    return daysDiff < -1 ? 1 : (daysDiff > 1 ? -1 : daysDiff);
	}

	/**
	 * Get UTC bitmap of week days, from Sunday to Saturday.
	 * This may be different from this object's days
	 * @return int bitmap containing each day as a bit:
	 *   bit0=sunday, bit1=monday, ... bit6=saturday
	 */
	public int getUtcDaysFlag() {
		int retval = 0;
		if (isEnabledForDay(Calendar.SUNDAY)) retval |= 1;
		if (isEnabledForDay(Calendar.MONDAY)) retval |= 2;
		if (isEnabledForDay(Calendar.TUESDAY)) retval |= 4;
		if (isEnabledForDay(Calendar.WEDNESDAY)) retval |= 8;
		if (isEnabledForDay(Calendar.THURSDAY)) retval |= 16;
		if (isEnabledForDay(Calendar.FRIDAY)) retval |= 32;
		if (isEnabledForDay(Calendar.SATURDAY)) retval |= 64;

		// take care of sunday-monday scenario
		int utcDiff = getDaysDifferenceWithUTC(getStartTime());
		// This reverses the rotation in the constructor so the local days map back to UTC
		// weekdays.
		if (utcDiff == 1) {	// UTC is a day after local: shift left
			retval = (retval << 1 | (((retval & 0x40) != 0) ? 1 : 0)) & 0x7F;
		} else if (utcDiff == -1) {	// UTC is a day before local: shift right
			retval = retval >> 1 | (((retval & 1) != 0) ? 64 : 0);
		}

		return retval;
	}

	// equality test
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if(!(o instanceof Schedule)) return false;
		Schedule other = (Schedule)o;
		return
				super.equals(other) &&
				(mIsEveryDay 	== other.mIsEveryDay) &&
				(mIsEveryWeek 	== other.mIsEveryWeek) &&
				(mIsEnabled 	== other.mIsEnabled) &&
				(Arrays.equals(mDays, other.mDays));
	}
	public int hashCode() {
		return super.hashCode() + Arrays.deepHashCode(
				new Object[] {mIsEveryDay, mIsEveryWeek, mIsEnabled, mDays});
	}

	///////////////////////////////////////////////////////////////////////////
	//
	// Parcelable methods
	//
	///////////////////////////////////////////////////////////////////////////
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The Event fields go first. The order must match Schedule(Parcel).
		super.writeToParcel(dest, flags);;
		dest.writeInt(mIsEveryDay ? 1 : 0);
		dest.writeInt(mIsEveryWeek ? 1 : 0);
		dest.writeInt(mIsEnabled ? 1 : 0);
		dest.writeBooleanArray(mDays);
	}

	private Schedule(Parcel in) {
		super(in);
		mIsEveryDay = in.readInt() == 1;
		mIsEveryWeek = in.readInt() == 1;
		mIsEnabled = in.readInt() == 1;
		// Field initializers run after super(in), so mDays is already a 7-slot array here. It is
		// filled in place, and readBooleanArray needs the written length to match.
		in.readBooleanArray(mDays);
	}

	public static final Parcelable.Creator<Schedule> CREATOR = new Parcelable.Creator<Schedule>() {
		@Override
		public Schedule createFromParcel(Parcel in) {
			return new Schedule(in);
		}

		@Override
		public Schedule[] newArray(int size) {
			return new Schedule[size];
		}
	};
}
