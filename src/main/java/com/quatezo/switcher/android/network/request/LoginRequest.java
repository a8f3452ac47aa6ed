/*
 * Login request body holding account credentials, an app identifier and a device_info block. Its
 * versions object carries the software and OS strings. The constructor takes every value flat and
 * builds DeviceInfo and Versions itself, so only these private classes fix the nesting.
 */
package com.quatezo.switcher.android.network.request;

import com.google.gson.annotations.SerializedName;

public class LoginRequest extends BaseRequest {

  @SerializedName("account_pid")
  private String accountPid;

  private String password;

  /**
   * Sent under the key item_id, even though the field is named appId.
   */
  @SerializedName("item_id")
  private String appId;

  @SerializedName("device_info")
  private DeviceInfo deviceInfo;

  public LoginRequest(String accountPid,
                      String password,
                      String appId,
                      String software,
                      String os) {
    this.accountPid = accountPid;
    this.password = password;
    this.appId = appId;
    this.deviceInfo = new DeviceInfo(software, os);
  }

  /**
   * Unlike the account-creation body, this device_info has no duid, only the versions block.
   */
  private static class DeviceInfo {

    private Versions versions;

    public DeviceInfo(String software,
                      String os) {
      this.versions = new Versions(software, os);
    }

    private static class Versions {

      private String software;

      private String os;

      public Versions(String software,
                      String os) {
        this.software = software;
        this.os = os;
      }
    }

  }
}
