/*
 * Authenticated request base that adds a switch identifier next to the token passed up to its
 * parent.
 */
package com.quatezo.switcher.android.network.request;

public class BaseSwitchRequest extends BaseAuthenticatedRequest {

  protected String switchId;

  public BaseSwitchRequest(String token,
                           String switchId) {
    super(token);
    this.switchId = switchId;
  }
}
