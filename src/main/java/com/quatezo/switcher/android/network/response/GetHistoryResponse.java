/*
 * Response listing history events; toString joins them with commas and prints empty brackets when
 * the array is null.
 */
package com.quatezo.switcher.android.network.response;

import android.text.TextUtils;

public class GetHistoryResponse extends BaseResponse {

  public ResponseEvent[] events;

  @Override
  public String toString() {
    return super.toString() + ", events=[" + ((events == null) ? "" : TextUtils.join(",", events)) +
        "]";
  }
}
