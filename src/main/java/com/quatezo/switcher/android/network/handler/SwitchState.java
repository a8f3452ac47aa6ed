package com.quatezo.switcher.android.network.handler;

import android.content.Context;

import com.quatezo.switcher.android.R;

/**
 * Contains just helper methods converting switch states to and from the server's string representation.
 */
public class SwitchState {

	/**
	 * The string value representing the "ON" switch state.
	 */
	private static String mSwitchStateOnString;

	/**
	 * The string value representing the "OFF" switch state.
	 */
	private static String mSwitchStateOffString;
	/**
	 * Converts a switch state to string, so that it can be sent to server in server's API.
	 * @param context the context
	 * @param state the state to convert
	 * @return the string value.
	 */
	public static String stateBool2String(Context context , boolean state) {
		init(context);
		return state ? mSwitchStateOnString :  mSwitchStateOffString;
	}
	
	/**
	 * Converts the given string received from server to a switch state
	 * @param context the context
	 * @param stateString the server sent state string
	 * @return the switch state.
	 */
	public static boolean stateString2Bool(Context context , String stateString)
	{
		init(context);
		return stateString.equals(mSwitchStateOnString);
	}
	
	
	/**
	 * Initializes the state's string representation
	 * @param context
	 */
	private static void init(Context context)
	{
		if(mSwitchStateOnString == null)
		{
			mSwitchStateOnString = context.getString(R.string.server_switch_state_on);
		}
		
		if(mSwitchStateOffString == null)
		{
			mSwitchStateOffString = context.getString(R.string.server_switch_state_off);
		}
	}
}
