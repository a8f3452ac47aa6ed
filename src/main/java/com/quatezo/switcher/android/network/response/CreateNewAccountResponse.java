/*
 * Account-creation result that adds a token read from the token key, an account id and an app id
 * to the base error fields. Its toString prints null for any absent value.
 */
package com.quatezo.switcher.android.network.response;

import com.google.gson.annotations.SerializedName;

public class CreateNewAccountResponse extends BaseResponse {

  @SerializedName("token")
  public String tokenId;

  public String accountId;

  @SerializedName("appId")
  public String appId;

  @Override
  public String toString() {
    return super.toString() + ", tokenId=" + ((tokenId == null) ? "null" : tokenId) +
        ", accountId=" + ((accountId == null) ? "null" : accountId) +
        ", appId=" + ((appId == null) ? "null" : appId);
  }
}
