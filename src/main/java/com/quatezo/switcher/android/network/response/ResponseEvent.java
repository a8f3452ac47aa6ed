/*
 * Event entry with an id, a time and a duration, all primitive longs that default to zero.
 */
package com.quatezo.switcher.android.network.response;

public class ResponseEvent {

  public long eventId;

  public long time;

  public long duration;

  @Override
  public String toString() {
    return "{" + "id=" + eventId + ", time=" + time + ", duration=" + duration + "}";
  }
}
