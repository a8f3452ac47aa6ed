/*
 * Response that adds an optional maximum duration, null when absent, to the base error fields.
 */
package com.quatezo.switcher.android.network.response;

public class GetAppSettingsResponse extends BaseResponse {

  public Long maxDuration;

  @Override
  public String toString() {
    return super.toString() + ", maxDuration=" + ((maxDuration == null) ? "null" : maxDuration);
  }
}
