package com.quatezo.switcher.android.network.request;

/**
 * Declares no fields, so it adds nothing to a subclass body.
 */
public class BaseRequest {
  // just a marker  class
}
