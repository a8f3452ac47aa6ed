/*
 * Describes a spontaneous event: whether it was manual, plus nullable start, end and current
 * duration values. isManual is a primitive, so it reads false rather than null when no value is
 * set.
 */
package com.quatezo.switcher.android.network.response;

public class GetSpontaneousEventResponse extends BaseResponse {

  public boolean isManual;

  public Long startTime;

  public Long endTime;

  public Long currentDuration;

  @Override
  public String toString() {
    return super.toString() + ", isManual=" + isManual + ", startTime=" +
        ((startTime == null) ? "null" : startTime) + ", endTime=" +
        ((endTime == null) ? "null" : endTime) + ", currentDuration=" +
        ((currentDuration == null) ? "null" : currentDuration);
  }
}
