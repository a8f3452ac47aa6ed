/*
 * Login result holding a token read from the token key, an account id, and an app id read from
 * itemId, on top of the base error fields.
 */
package com.quatezo.switcher.android.network.response;

import com.google.gson.annotations.SerializedName;

public class LoginResponse extends BaseResponse {

  @SerializedName("token")
  public String tokenId;

  public String accountId;

  @SerializedName("itemId")
  public String appId;

  @Override
  public String toString() {
    return super.toString() + ", tokenId=" + ((tokenId == null) ? "null" : tokenId) + ", appId=" +
        ((appId == null) ? "null" : appId) + ", accountId=" +
        ((accountId == null) ? "null" : accountId);
  }
}
