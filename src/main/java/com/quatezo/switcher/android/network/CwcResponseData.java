/*
 * Holds the outcome of a parsed response as an error code, an error description, and a Bundle for
 * the parsed values. Constructors and setError set the code and description together, and a new
 * instance starts as ERROR_GENERAL with an empty description. The Bundle is filled in place
 * through its getter.
 */
package com.quatezo.switcher.android.network;

import android.os.Bundle;

/**
 * Basic structure to contain a response data
 */
public class CwcResponseData {

    /*------------------------------------------------------------------------*/

    /*==========================================
	 =               CONSTS
	 =========================================*/

    // General error code
    public static final int ERROR_GENERAL = -1;

    // General errors
    public static final int ERROR_NONE = 0;
    /**
     * Negative codes mark failures, ERROR_NONE (0) marks success, and ERROR_GENERAL (-1) is the
     * default for a new instance.
     */
    public static final int ERROR_PRIVATE = -3;
    public static final int ERROR_INVALID_PARSING_SOURCE = -2;
    /**
     * Set well apart from the small built-in codes -1 to -4, leaving room for other negative
     * codes.
     */
    public static final int ERROR_USER_DEFINED = -1000;
    public static final int ERROR_COMMUNICATION_ERROR = -4;

    /*------------------------------------------------------------------------*/

    /*==========================================
	 =               FIELDS
	 =========================================*/
    int errorCode = ERROR_GENERAL;
    /**
     * Empty rather than null, so readers can use the description without a null check.
     */
    String errorDescription = "";

    // a bundle which will contain the parsed data
    Bundle dataBundle = new Bundle();

    /*------------------------------------------------------------------------*/

/*==========================================
 =               CTOR
 =========================================*/

    public CwcResponseData(int errorCode, String errorDescription) {
        this.errorCode = errorCode;
        this.errorDescription = errorDescription;
    }

    /*------------------------------------------------------------------------*/

    public CwcResponseData(String errorDescription) {
        // A description-only error always carries the general code of -1.
        this.errorCode = ERROR_GENERAL;
        this.errorDescription = errorDescription;
    }

    /*------------------------------------------------------------------------*/

    public CwcResponseData() {
        // An instance with no arguments reads as a general error until setError records a real
        // outcome.
        this(ERROR_GENERAL, "");
    }

    /*------------------------------------------------------------------------*/

    /*==========================================
	 =             GETTER / SETTER
	 =========================================*/

    public int getErrorCode() {
        return errorCode;
    }

    /*------------------------------------------------------------------------*/

    public String getErrorDescription() {
        return errorDescription;
    }

    /*------------------------------------------------------------------------*/

    public Bundle getDataBundle() {
        // Returns the field itself, so whatever a caller puts into it becomes part of this
        // response.
        return dataBundle;
    }

    /*------------------------------------------------------------------------*/

    public void setError(int errorCode, String errorDescription) {
        // The code and description are always replaced together, so they never describe different
        // outcomes.
        this.errorCode = errorCode;
        this.errorDescription = errorDescription;
    }

    /*------------------------------------------------------------------------*/

}
