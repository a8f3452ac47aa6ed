package com.quatezo.switcher.android.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.quatezo.switcher.android.network.response.ResponseEvent;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;

@SuppressWarnings("unused")
public class Event implements Parcelable, Cloneable  {

	/*
	 * DATA
	 */
	private Long	mEventId;		// id of the event, may be null
	private Date 	mStart;			// start time
	private long 	mDuration;		// event duration, in msec.
	private Date 	mEnd;			// end time
	
	
	///////////////////////////////////////////////////////////////////////////
	//
	// constants
	//
	///////////////////////////////////////////////////////////////////////////

	/** Bit that indicates that the event ID field is null */
	private static final int FLAG_EVENT_ID_NULL = 0x01;
	
	/**
	 * Indicates an infinite duration.
	 */
	public static final long INFINITE_EVENT_DURATION = -1;

	///////////////////////////////////////////////////////////////////////////
	//
	// ctor, initialization
	//
	///////////////////////////////////////////////////////////////////////////
	/**
	 * Create a new event, from start date for a duration period [msec] (relative to start date).
	 */
	public Event(Date start, long duration)
	{
		this(start,duration,null);
	}
	public Event(long start, long duration)
	{
		this(start,duration,null);
	}
	/**
	 * Construct a new Event object with a eventId (e.g. for returned result)
	 * @param start in msec timezone-independent [UTC time]
	 * @param duration in msec
	 * @param eventId the id if this event
	 */
	public Event(long start, long duration, Long eventId)
	{
		this(new Date(start),duration,eventId);
	}
	/**
	 * Initialize a new Event based on an existing previous Event.
	 * Note that the event id is preserved.
	 * @param prev initialize members with data from given event
	 */
	public Event(Event prev)
	{
		// The Date instances are shared with prev, not copied, so changing one of them in place
		// affects both events.
		mStart 		= prev.mStart;
		mDuration 	= prev.mDuration;
		mEnd 		= prev.mEnd;
		mEventId 	= prev.mEventId;
	}
	public Event(ResponseEvent response) {
		this(response.time, response.duration, Long.valueOf(response.eventId));
	}
	/**
	 * Construct a Event 
	 * @param eventId the id of this event
	 */
	public Event(Date start, long durationMSec, Long eventId)
	{
		mStart 		= start;
		mDuration 	= durationMSec;
		calcEndTime();
		mEventId 	= eventId;
	}
	
	private void calcEndTime()
	{
		// A duration equal to INFINITE_EVENT_DURATION leaves mEnd null. Otherwise end = start +
		// duration, e.g. start 1000 and duration 60000 give end 61000. mStart must be non-null
		// here.
		mEnd = mDuration == INFINITE_EVENT_DURATION ? null : new Date(mStart.getTime() + mDuration);
	}
	private void calcDuration()
	{
		// The inverse of calcEndTime: a null end marks the event as infinite. mStart must be
		// non-null.
		mDuration = mEnd == null ? INFINITE_EVENT_DURATION: mEnd.getTime() - mStart.getTime();
	}

	///////////////////////////////////////////////////////////////////////////
	//
	// getters and setters
	//
	///////////////////////////////////////////////////////////////////////////

    public Date getStartTime()
   	{
   		return mStart;
   	}
    public void setStartTime(Date time)
    {
    	// The duration is kept and the end moves with the start.
    	mStart = time;
    	calcEndTime();
    }
    public Date getEndTime()
	{
		return mEnd;
	}
	public void setEndTime(Date time)
	{
		// The start is kept and the duration is recomputed from the new end.
		mEnd = time;
		calcDuration();
	}
	public Object getDurationMinutes()
	{
		// Integer division truncates, e.g. 90000 ms gives 1. The result is a boxed Long.
		return mDuration != INFINITE_EVENT_DURATION ? mDuration / 60000 : INFINITE_EVENT_DURATION;
	}
	
	public long getDurationSeconds() {
		return mDuration != INFINITE_EVENT_DURATION ? mDuration / 1000 : INFINITE_EVENT_DURATION;
	}
	
	public long getDurationMillis() {
		return mDuration != INFINITE_EVENT_DURATION ? mDuration : INFINITE_EVENT_DURATION;
	}
	
	/**
	 * Get time left from event, in seconds
	 * @return time left in seconds, or -1 if duration is infinite, or 0 if event already ended
	 */
	public long getLeftDuration() {
		long durationMillis = getLeftDurationMillis();
		return durationMillis != INFINITE_EVENT_DURATION ? durationMillis / 1000 : INFINITE_EVENT_DURATION;
	}
	
	/**
	 * Get time left from event, in milliseconds
	 * @return time left in milliseconds, or -1 if duration is infinite, or 0 if event is not running
	 */
	public long getLeftDurationMillis() {
		if (mDuration == INFINITE_EVENT_DURATION)
			return INFINITE_EVENT_DURATION;
		long nowMillis = (new Date()).getTime();
		// Returns 0 both before the start and once the end is reached. mEnd is non-null here
		// because the duration is finite.
		if (mStart.getTime() > nowMillis || mEnd.getTime() <= nowMillis)
			return 0;
		else
			return mEnd.getTime() - nowMillis;
	}
	
	/**
	 * Get the number of seconds since event started till now
	 * @return number of seconds or 0 if not started
	 */
	public long getElapsedSeconds() {
		if (mStart == null) return 0;
		long deltaMillis = (new Date()).getTime() - mStart.getTime();
		// A start in the future gives a negative delta, which is clamped to 0.
		return deltaMillis / 1000 >= 0 ? deltaMillis / 1000 : 0;
	}
	
	/** @return get the eventId of this event, may be null */
	public Long getEventId() {
		return mEventId;
	}
	
	public boolean isActive()
	{
		Date now = new Date();
		// An event is inactive if it has no start or has not started yet. An infinite event is
		// active once started. Otherwise the end instant itself still counts as active.
		return mStart == null || mStart.after(now) ? false :
			   mDuration == -1    ? true : mEnd.compareTo(now) >= 0;
	}
	public String toString()
	{
    	return 
    		"from "  	+ (mStart == null ? "null" : DateFormat.getDateTimeInstance().format(mStart)) + 
    		" until "   + (mEnd   == null ? "null" : DateFormat.getDateTimeInstance().format(mEnd)  );
    }

	public boolean isInfinite() {
		return mDuration == INFINITE_EVENT_DURATION;
	}
	// equality test
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if(!(o instanceof Event)) return false;
		Event other = (Event)o;
		return
				((mEventId 	== null ? other.mEventId 	== null : mEventId.equals(other.mEventId)) &&
				 (mStart 	== null ? other.mStart 		== null : mStart.equals(other.mStart)) &&
				 (mDuration	== other.mDuration) &&
				 (mEnd 		== null ? other.mEnd 		== null : mEnd.equals(other.mEnd)));		
	}
	public int hashCode() {
		// Hashes the same four fields that equals compares.
		return Arrays.hashCode(new Object[] {mEventId, mStart, mDuration, mEnd});
	}

	
	///////////////////////////////////////////////////////////////////////////
	//
	// Parcelable methods
	//
	///////////////////////////////////////////////////////////////////////////
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The leading int tells the reader whether an id long follows. mEnd is never written; the
		// reader rebuilds it from the start and duration. The write order must match
		// Event(Parcel).
		if (mEventId == null) {
			dest.writeInt(FLAG_EVENT_ID_NULL);
		} else {
			dest.writeInt(0);
			dest.writeLong(mEventId);
		}
		// mStart must be non-null, or this throws.
		dest.writeLong(mStart.getTime());
		dest.writeLong(mDuration);
	}
	
	protected Event(Parcel in) {
		int flags = in.readInt();
		// Reads in exactly the order writeToParcel wrote, leaving mEventId null when the flag bit
		// is set.
		if ((flags & FLAG_EVENT_ID_NULL) == 0) {
			mEventId = in.readLong();
		}
		mStart = new Date(in.readLong());
		mDuration = in.readLong();
		calcEndTime();
	}

	public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
		@Override
		public Event createFromParcel(Parcel in) {
			return new Event(in);
		}

		@Override
		public Event[] newArray(int size) {
			return new Event[size];
		}
	};
}
