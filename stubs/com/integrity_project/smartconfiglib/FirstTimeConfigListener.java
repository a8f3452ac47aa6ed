// Stand-in for the listener interface of a device vendor's SmartConfig library (not served by
// any registry), used so the app's code can compile and run here.
package com.integrity_project.smartconfiglib;

public interface FirstTimeConfigListener {

	enum FtcEvent { FTC_SUCCESS, FTC_ERROR, FTC_TIMEOUT }

	void onFirstTimeConfigEvent(FtcEvent event, Exception ex);
}
