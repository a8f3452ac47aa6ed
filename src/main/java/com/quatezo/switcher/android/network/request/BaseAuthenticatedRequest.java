/*
 * Request base that carries the session token handed to its constructor.
 */
package com.quatezo.switcher.android.network.request;

public class BaseAuthenticatedRequest extends BaseRequest {

  protected String token;

  public BaseAuthenticatedRequest(String token) {
    this.token = token;
  }
}
