/*
 * Common part of every response: an error code, where 0 means success and 401 means the user is
 * not authenticated, plus an optional description.
 */
package com.quatezo.switcher.android.network.response;

public class BaseResponse {

  public static final int CODE_SUCCESS = 0;

  public static final int CODE_USER_NOT_AUTHENTICATED = 401;

  public int errorCode;

  public String errorDescription;

  public boolean isSuccess() {
    return (errorCode == CODE_SUCCESS);
  }

  public boolean isUserNotAuthenticated() {
    return (errorCode == CODE_USER_NOT_AUTHENTICATED);
  }

  @Override
  public String toString() {
    // Subclasses prepend this text to their own fields; a missing description prints as null.
    return "error=[" + errorCode + ", " + ((errorDescription == null) ? "null" : errorDescription)
        + "]";
  }
}
