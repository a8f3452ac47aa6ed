/*
 * Flat request body of four strings, all set once in the constructor. Unlike the
 * BaseAuthenticatedRequest subclasses it has no token, and none of its fields carries a
 * @SerializedName annotation.
 */
package com.quatezo.switcher.android.network.request;

public class SendAccountDetailsToDeviceRequest extends BaseRequest {

  private String accountPid;

  private String password;

  private String serverDomain;

  private String uniqueKey;

  public SendAccountDetailsToDeviceRequest(String accountPid,
                                           String password,
                                           String serverDomain,
                                           String uniqueKey) {
    this.accountPid = accountPid;
    this.password = password;
    this.serverDomain = serverDomain;
    this.uniqueKey = uniqueKey;
  }
}
