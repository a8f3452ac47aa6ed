/*
 * Request body for creating an account. The account identifier and password sit at the top level,
 * while the duid and software version are nested first under device_info and then under versions.
 * Callers pass flat arguments, and the constructor builds the private inner objects itself.
 */
package com.quatezo.switcher.android.network.request;

import com.google.gson.annotations.SerializedName;

public class CreateNewAccountRequest extends BaseRequest {

  @SerializedName("account_pid")
  private String accountPid;

  private String password;

  @SerializedName("device_info")
  private DeviceInfo deviceInfo;

  public CreateNewAccountRequest(String accountPid,
                                 String password,
                                 String duid,
                                 String software) {
    this.accountPid = accountPid;
    this.password = password;
    // The two inner levels exist only to give the body its nested shape, device_info holding duid
    // and versions holding software.
    this.deviceInfo = new DeviceInfo(duid, software);
  }

  private static class DeviceInfo {

    private String duid;

    private Versions versions;

    public DeviceInfo(String duid,
                      String software) {
      this.duid = duid;
      this.versions = new Versions(software);
    }

    private static class Versions {

      private String software;

      public Versions(String software) {
        this.software = software;
      }
    }

  }
}
