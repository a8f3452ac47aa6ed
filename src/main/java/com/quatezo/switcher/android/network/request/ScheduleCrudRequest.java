/*
 * Builds one batched request that adds, updates or deletes a switch's schedules. Each
 * ScheduleDetails entry comes from one of three factories, which stamp the status new, updated or
 * deleted. The add and update factories copy every field from a Schedule, while delete carries
 * only the event id. The outer request holds the entries as an array, next to the token and switch
 * id inherited from BaseSwitchRequest.
 */
package com.quatezo.switcher.android.network.request;

import com.quatezo.switcher.android.service.Schedule;

import java.util.Collections;
import java.util.List;

public class ScheduleCrudRequest extends BaseSwitchRequest {

  /**
   * Equals 604,800,000 ms; the product fits in an int, so it is computed as an int and widened to
   * long without overflow.
   */
  static long MSEC_PER_WEEK = 7 * 24 * 60 * 60 * 1000;

  public static class ScheduleDetails {

    /**
     * Each constant maps to the lowercase string that the constructor stores in status through
     * getValue.
     */
    public enum Status {
      NEW("new"), UPDATED("updated"), DELETED("deleted");

      private String mVal;

      Status(String val) {
        mVal = val;
      }

      String getValue() {
        return mVal;
      }
    }

    /**
     * Start time as a decimal string of milliseconds, moved forward so it is not in the past; null
     * for deletions.
     */
    private String time;

    private String duration;

    private Boolean isEveryDay;

    private Boolean isEveryWeek;

    private Integer daysFlag;

    private Boolean isEnabled;

    private Long eventId;

    private String status;

    /**
     * Null arguments stay null in the entry, except status, whose getValue is called
     * unconditionally, so status must not be null.
     */
    private ScheduleDetails(Long startTimeMsec,
                            Long durationMsec,
                            Boolean isEveryDay,
                            Boolean isEveryWeek,
                            Integer utcDaysFlag,
                            Boolean isEnabled,
                            Long eventId,
                            Status status) {
      long currentTimeMsec = System.currentTimeMillis();
      Long utcDateScheduleMsec = startTimeMsec;
      // Rolls a past start forward by whole weeks until it is no earlier than now, keeping its
      // offset within the week. Example: a start 10 days ago becomes 3 days ago after one step and
      // 4 days ahead after two, where the loop stops.
      while ((utcDateScheduleMsec != null) && (utcDateScheduleMsec < currentTimeMsec)) {
        utcDateScheduleMsec += MSEC_PER_WEEK;
      }
      // Time and duration are sent as strings, while the flags and event id keep their boxed
      // types.
      this.time = utcDateScheduleMsec == null ? null : Long.toString(utcDateScheduleMsec);
      this.duration = durationMsec != null ? Long.toString(durationMsec) : null;
      this.isEveryDay = isEveryDay;
      this.isEveryWeek = isEveryWeek;
      this.daysFlag = utcDaysFlag;
      this.isEnabled = isEnabled;
      this.eventId = eventId;
      this.status = status.getValue();
    }

    /**
     * Copies every field of the schedule and passes getStartTime().getTime() as the start in
     * milliseconds; schedule must be non-null.
     */
    public ScheduleDetails(Schedule schedule,
                           Status status) {
      this(schedule.getStartTime().getTime(), schedule.getDurationMillis(), schedule.isEveryDay(),
          schedule.isEveryWeek(), schedule.getUtcDaysFlag(), schedule.isEnabled(),
          schedule.getEventId(), status);
    }

    public static ScheduleDetails createScheduleDetailsToAdd(Schedule scheduleToAdd) {
      return new ScheduleDetails(scheduleToAdd, Status.NEW);
    }

    public static ScheduleDetails createScheduleDetailsToUpdate(Schedule scheduleToUpdate) {
      return new ScheduleDetails(scheduleToUpdate, Status.UPDATED);
    }

    /**
     * A deletion needs only the event id, so every other field is null and time skips the week
     * loop.
     */
    public static ScheduleDetails createScheduleDetailsToDelete(long eventId) {
      return new ScheduleDetails(null, null, null, null, null, null, eventId, Status.DELETED);
    }
  }

  private ScheduleDetails[] schedules;

  public ScheduleCrudRequest(String token,
                             String switchId,
                             List<ScheduleDetails> schedules) {
    super(token, switchId);
    // Copies the list into an array; an empty list gives an empty array.
    this.schedules = schedules.toArray(new ScheduleDetails[0]);
  }

  public ScheduleCrudRequest(String token,
                             String switchId,
                             ScheduleDetails singleSchedule) {
    // Wraps the single entry in a singleton list, so both constructors share the copy and this one
    // yields a one-element array.
    this(token, switchId, Collections.singletonList(singleSchedule));
  }

}
