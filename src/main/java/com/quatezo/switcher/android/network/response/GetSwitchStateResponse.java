/*
 * Switch state response holding the server's UTC system time, a state string and an optional
 * nested spontaneous event.
 */
package com.quatezo.switcher.android.network.response;

public class GetSwitchStateResponse extends BaseResponse {

  public long systemTimeUTC;

  public String state;

  public GetSpontaneousEventResponse spontaneousEvent;

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(super.toString());
    sb.append(", system time utc: ");
    sb.append(systemTimeUTC);
    sb.append(", state=");
    sb.append(state == null ? "null" : state);
    // The nested event's own text, including its error fields, is appended only when one is
    // present, so a missing event leaves no trace in the output.
    if (spontaneousEvent != null) {
      sb.append("[SpontaneousEvent: " + spontaneousEvent.toString() + " ]");
    }
    return sb.toString();
  }
}
