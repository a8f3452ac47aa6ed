package com.quatezo.switcher.android.service;

import com.quatezo.switcher.android.network.response.GetSpontaneousEventResponse;
import com.quatezo.switcher.android.network.response.GetSwitchStateResponse;

import java.text.DateFormat;
import java.util.Date;

public class SpontaneousEvent
{
	// fields
	private boolean mIsManual;			// is this a manual operation
	private Date mStart;			// start time
	private long mDuration;		// event duration, relative, in msec
	private Date mEnd;			// end time
    private long mTimeDiffLocalServer = 0;

    /**
     * Stays null unless the event was built from a switch state response.
     */
    private SwitchManager.SwitchState mState;
    /**
     * Stays -1 unless the event was built from a switch state response.
     */
    private long mSystemTimeUtc = -1;
	
	private SpontaneousEvent(GetSpontaneousEventResponse response)
	{
		mIsManual 	= response.isManual;
		mStart		= new Date(response.startTime);
		mEnd		= new Date(response.endTime);
		// The duration is derived from the two timestamps. currentDuration is only checked, never
		// stored.
		mDuration	= response.endTime - response.startTime;
	}
	// starts now, for the given duration
	public SpontaneousEvent(boolean buttonPressed, long actionDuration)
	{
		mIsManual 	= buttonPressed;
		mStart		= new Date();
		mDuration	= actionDuration;
		mEnd 		= new Date(mStart.getTime() + mDuration);
	}
	
	public static SpontaneousEvent createInstance(GetSpontaneousEventResponse response)
	{
		// Returns null if any time field is missing, or if currentDuration or endTime is negative.
		return response == null ||
				response.startTime == null || response.currentDuration == null || response.endTime == null ||
					response.currentDuration < 0 || response.endTime < 0 ? 
							null : 
							new SpontaneousEvent(response);
	}

	public static SpontaneousEvent createInstance(GetSwitchStateResponse response)
	{
		// Null as well when the nested event is missing or incomplete.
		return response == null || createInstance(response.spontaneousEvent) == null ?
				null :
					new SpontaneousEvent(response);
	}
	
	/**
	 * Create a Spontaneous event from Server response data to SwitchState request.
	 */
	private SpontaneousEvent(GetSwitchStateResponse response)
	{
		// createInstance has checked response.spontaneousEvent, whose fields the delegate
		// constructor reads directly.
		this(response.spontaneousEvent);
		mState = SwitchManager.SwitchState.str2State(response.state);
		mSystemTimeUtc = response.systemTimeUTC;
		// get the difference between system time and the response server timestamp.
		// we use this difference to calculate the accurate time of relevant events.
		mTimeDiffLocalServer = System.currentTimeMillis() - mSystemTimeUtc;
	}
	
	//
	// getters
	//
	public boolean isManual()
	{
		return mIsManual;
	}
    public Date getStartTime()
   	{
   		return mStart;
   	}
	public Date getEndTime()
	{
		return mEnd;
	}
	public Object getDurationMinutes()
	{
		return mDuration / Schedule.MSEC_PER_MINUTES;
	}
	
	public long getDurationSeconds() {
		return mDuration / 1000;
	}
	
	public long getDurationMillis() {
		return mDuration;
	}
	
	public boolean isSwitchOn()
	{
		return mState == SwitchManager.SwitchState.ON;
	}
	
	/**
	 * Get time left from event, in seconds
	 * @return time left in seconds
	 */
	public long getLeftDuration() {
		return getLeftDurationMillis() / 1000; 
	}
	
	/**
	 * Get time left from event, in milliseconds
	 * @return left on spontaneous event, in ms.
	 */
	public long getLeftDurationMillis() {
		// now on the server clock, as in getElapsedSeconds
		long nowMillis = (new Date()).getTime() - mTimeDiffLocalServer;
		if (mEnd.getTime() <= nowMillis)
			return 0;
		else
			return Math.max(0, mEnd.getTime() - nowMillis);
	}
	
	/**
	 * Get the number of seconds since event started till now
	 * @return number of seconds or 0 if not started
	 */
	public long getElapsedSeconds() {
		if (mStart == null) return 0;
		// Subtracting the offset measures now on the server clock, since mStart comes from the
		// server. A start in the future clamps to 0.
		long deltaMillis = System.currentTimeMillis() - mTimeDiffLocalServer - mStart.getTime();
		return deltaMillis / 1000 >= 0 ? deltaMillis / 1000 : 0;
	}
	
	public boolean isActive()
	{
		Date now = new Date(System.currentTimeMillis() - mTimeDiffLocalServer);
		// The end instant itself still counts as active. mEnd is never null here, because every
		// constructor sets it.
		return mStart == null || mStart.after(now) ? false :
			   mEnd.compareTo(now) >= 0;
	}
	public String toString()
	{
    	return "isManual=" + mIsManual +
    		", from "  	+ (mStart == null ? "null" : DateFormat.getDateTimeInstance().format(mStart)) +
    		" until "   + (mEnd   == null ? "null" : DateFormat.getDateTimeInstance().format(mEnd)  );
    }

	public long getServerTimestamp() {
		return mSystemTimeUtc;
	}

	public SwitchManager.SwitchState getSwitchState() {
		return mState;
	}

}
