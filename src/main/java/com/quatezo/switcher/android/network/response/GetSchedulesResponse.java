/*
 * Response carrying schedules in an array named events, each a ResponseSchedule; toString prints
 * empty brackets when the array is absent.
 */
package com.quatezo.switcher.android.network.response;

import android.text.TextUtils;

public class GetSchedulesResponse extends BaseResponse {

  public ResponseSchedule[] events;

  @Override
  public String toString() {
    return super.toString() + ", events=[" + ((events == null) ? "" : TextUtils.join(",", events)) +
        "]";
  }
}
