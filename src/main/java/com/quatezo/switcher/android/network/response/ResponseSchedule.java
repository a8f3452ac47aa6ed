/*
 * Schedule entry that extends an event with day and week repeat flags, a days flag and an enabled
 * flag.
 */
package com.quatezo.switcher.android.network.response;

public class ResponseSchedule extends ResponseEvent {

  public boolean isEveryDay;

  public boolean isEveryWeek;

  public int daysFlag;

  public boolean isEnabled;

  @Override
  public String toString() {
    // Prints the parent's block first and then a second block that repeats id, time and duration,
    // followed by the schedule fields under short labels.
    return new StringBuilder(super.toString()).append("{id=").append(eventId).append(", time=")
        .append(time).append(", duration=").append(duration).append(", IED=").append(isEveryDay)
        .append(", IEW=").append(isEveryWeek).append(", enabled=").append(isEnabled).append
            (", daysFlag=").append(daysFlag).append("}").toString();
  }
}
