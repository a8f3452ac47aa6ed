/*
 * Response listing switch identifiers as strings; toString joins them with commas, without
 * brackets, and prints nothing when null.
 */
package com.quatezo.switcher.android.network.response;

import android.text.TextUtils;

public class GetSwitchListResponse extends BaseResponse {

  public String[] switches;

  @Override
  public String toString() {
    return super.toString() + ", switches=" + ((switches == null) ? "" : TextUtils.join(",", switches)) +
        "";
  }
}
